/*
 * Lists lot documents whose status is failed and whose payment is not paid, one page at a time,
 * together with role-based actions. The request's page number drives the database query. The add,
 * delete and payment actions are each added only when the user holds the matching role.
 */
package bgz.page.views

import kz.flabs.appenv.AppEnv
import kz.nextbase.script._Session
import kz.nextbase.script._WebFormData
import kz.nextbase.script.actions._Action
import kz.nextbase.script.actions._ActionType
import kz.nextbase.script.events._DoScript

class LotsFailed extends _DoScript {

	private final static String formula = "form = 'lot' and status = 'failed' and payment != 'paid'"

	@Override
	void doProcess(_Session session, _WebFormData formData, String language) {
		try {
			def emp = session.getCurrentAppUser()
			int page = Math.abs(formData.getNumberValueSilently("page", 0))
			def db = session.getCurrentDatabase()
			def documents = db.getCollectionOfDocuments(formula, page, false)
			def actionBar = session.createActionBar()
			// Adding is allowed only for lotEditor users who lack onlyCloseLot.
			if(!emp.hasRole("onlyCloseLot") && emp.hasRole("lotEditor")) {
				def addNew = new _Action(getLocalizedWord("Добавить", language), getLocalizedWord("Добавить", language), ViewUtil.ACTION_NEW_DOCUMENT)
				addNew.setURL("Provider?type=document&id=lot&key=")
				actionBar.addAction(addNew)
			}
			if(emp.hasRole("delete"))  actionBar.addAction(new _Action(getLocalizedWord("Удалить", language), getLocalizedWord("Удалить", language), _ActionType.DELETE_DOCUMENT))
			if(emp.hasRole("payment"))  actionBar.addAction(new _Action(getLocalizedWord("Оплата", language), getLocalizedWord("Оплата", language), ViewUtil.ACTION_PAYMENT))
			setContent(actionBar)
			setContent(documents)
		} catch(Exception e) {
			AppEnv.logger.errorLogEntry(e)
			println(e)
		}
	}

}
