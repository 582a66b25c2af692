/*
 * Scheduled hook that prints its tag, then hands the session and language to a new
 * SchedulerMailingNew.
 */
package bgz.handler.operator.mailing

import kz.nextbase.script._Session
import kz.nextbase.script.events._DoScheduledHandler

class _SchedulerMailingNew extends _DoScheduledHandler {

    private static String TAG = "_SchedulerMailingNew"

    @Override
    int doHandler(_Session session, String lang) {
        println("run: $TAG")
        new SchedulerMailingNew().doHandler(session, null, lang)
        // Returns 0 once the delegated run finishes.
        return 0
    }
}
