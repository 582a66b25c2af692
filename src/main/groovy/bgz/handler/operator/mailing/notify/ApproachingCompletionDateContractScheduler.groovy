/*
 * Scheduled entry point that prints its tag, creates a fresh ApproachingCompletionDateContract,
 * calls its doHandler with the session and language, and always returns 0.
 */
package bgz.handler.operator.mailing.notify

import kz.nextbase.script._Session
import kz.nextbase.script.events._DoScheduledHandler

class ApproachingCompletionDateContractScheduler extends _DoScheduledHandler{
    private static String TAG = "ApproachingCompletionDateContractScheduler"

    int doHandler(_Session session, String lang){
        println ("run: ${TAG}")
        new ApproachingCompletionDateContract().doHandler(session, lang)
        return 0
    }
}
