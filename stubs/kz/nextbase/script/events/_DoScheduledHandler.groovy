/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.nextbase.script.events

import kz.nextbase.script._Session

abstract class _DoScheduledHandler {
    abstract int doHandler(_Session session, String lang)
}
