/*
 * Scheduled job that logs its tag and runs TerminateContract's handler, always reporting zero.
 */
package bgz.handler.operator.client

import kz.nextbase.script._Session
import kz.nextbase.script.events._DoScheduledHandler

class TerminateContractScheduler extends _DoScheduledHandler {
    private static String TAG = "TerminateContractScheduler"
    @Override
    int doHandler(_Session session, String lang) {
        System.out.println("run: ${TAG}")
        // The scheduled signature carries no form data, so null is passed.
        new TerminateContract().doHandler(session,null ,lang)
        return 0
    }
}
