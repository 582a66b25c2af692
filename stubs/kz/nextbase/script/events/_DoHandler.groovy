/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.nextbase.script.events

import kz.nextbase.script._Session

/** A handler that a user starts; what it shows with msgBox is kept in messages, named. */
abstract class _DoHandler {
    List<String> messages = []

    abstract void doHandler(_Session session, Map<String, String[]> formData, String lang)

    void msgBox(String text, String name = 'msg') {
        messages.add(name + ': ' + text)
    }
}
