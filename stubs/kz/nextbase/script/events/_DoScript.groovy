/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.nextbase.script.events

import kz.nextbase.script._Session
import kz.nextbase.script._WebFormData

abstract class _DoScript {
    abstract void doProcess(_Session session, _WebFormData formData, String lang)
}
