/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.nextbase.script.events

import kz.nextbase.script._Document
import kz.nextbase.script._Session
import kz.nextbase.script._WebFormData

abstract class _FormQuerySave {
    abstract void doQuerySave(_Session ses, _Document doc, _WebFormData webFormData, String lang)
}
