/*
 * Defines a handler whose doHandler takes the session, form data and language and does no work.
 */
package bgz.handler.operator.mailing.notify

import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

class ContractTerminated extends _DoHandler {

	@Override
    void doHandler(_Session session, Map<String, String[]> formData, String lang) {
    }
}
