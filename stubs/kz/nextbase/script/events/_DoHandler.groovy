/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.nextbase.script.events

import kz.nextbase.script._Session

abstract class _DoHandler {
    abstract void doHandler(_Session session, Map<String, String[]> formData, String lang)
}
