/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.nextbase.script.events

import kz.nextbase.script._Document
import kz.nextbase.script._Session
import kz.nextbase.script._WebFormData

/** Runs before a form's document is saved; stopSave() keeps it from being saved. */
abstract class _FormQuerySave {
    String message
    boolean saveStopped

    abstract void doQuerySave(_Session ses, _Document doc, _WebFormData webFormData, String lang)

    void localizedMsgBox(String text) {
        message = text
    }

    void stopSave() {
        saveStopped = true
    }
}
