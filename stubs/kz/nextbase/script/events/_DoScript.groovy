/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.nextbase.script.events

import kz.nextbase.script._Session
import kz.nextbase.script._WebFormData

/** A page: what it sets with setContent becomes its XML content. */
abstract class _DoScript {
    List content = []

    abstract void doProcess(_Session session, _WebFormData formData, String lang)

    void setContent(Object part) {
        content.add(part)
    }

    /** The word in the user's language; the stand-in has no dictionary, so the word itself. */
    String getLocalizedWord(String word, String lang) {
        return word
    }

    String toXML() {
        return '<content>' + content.findAll { it != null }*.toXML().join('') + '</content>'
    }
}
