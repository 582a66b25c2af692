/*
 * Scheduled hook that prints its tag, then passes the session and language to a new
 * SchedulerMailingResult.
 */
package bgz.handler.operator.mailing

import kz.nextbase.script._Session
import kz.nextbase.script.events._DoScheduledHandler

class _SchedulerMailingResult extends _DoScheduledHandler {

    private static String TAG = "_SchedulerMailingResult"

    @Override
    int doHandler(_Session session, String lang) {
        println("run: $TAG")
        // A new delegate is built on every run, with null as its second argument.
        new SchedulerMailingResult().doHandler(session, null, lang)
        return 0
    }
}
