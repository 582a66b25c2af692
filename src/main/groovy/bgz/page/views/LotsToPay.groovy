/*
 * Builds a paged list of lot documents whose payment is 'topay', for users with the 'payment'
 * role. doProcess runs the query and adds the two payment actions under the same role check. It
 * then sets the action bar before the collection.
 */
package bgz.page.views

import kz.flabs.appenv.AppEnv
import kz.nextbase.script._Session
import kz.nextbase.script._WebFormData
import kz.nextbase.script.actions._Action
import kz.nextbase.script.events._DoScript

class LotsToPay extends _DoScript{

	private static final String formula = "form = 'lot' and payment = 'topay'"

	public LotsToPay(){}

	public void doProcess(_Session session, _WebFormData formData, String lang){

		try{
			
			def emp = session.getCurrentAppUser()
			int page = Math.abs(formData.getNumberValueSilently("page", 0))
			def db = session.getCurrentDatabase()
			
			def documents = null
			// Without the 'payment' role, no query runs, the collection stays null and the action
			// bar gets no actions.
			if(emp.hasRole('payment')){
				documents = db.getCollectionOfDocuments(formula, page, false)
			}
			
			def actionBar = session.createActionBar()
			
			if(emp.hasRole('payment')){
				actionBar.addAction(new _Action(getLocalizedWord("Оплата", lang), getLocalizedWord("Оплата", lang), ViewUtil.ACTION_PAYMENT))
				actionBar.addAction(new _Action(getLocalizedWord("В оплаченные", lang), getLocalizedWord("В оплаченные", lang), ViewUtil.ACTION_TOPAY))
			}
			
			setContent(actionBar)
			setContent(documents)
			
		}catch(Exception e){
			// Failures are logged and printed, not passed to the caller.
			AppEnv.logger.errorLogEntry(e)
			println e
		}
	}
}
