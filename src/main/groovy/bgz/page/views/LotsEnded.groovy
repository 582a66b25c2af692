/*
 * Builds a paged list of lot documents whose status is ended and whose payment is not paid, with
 * an action bar that depends on the current user's roles. The page number from the request is used
 * to query the current database. Add, delete and payment buttons are then added according to role.
 * The action bar is set as content before the collection.
 */
package bgz.page.views

import kz.flabs.appenv.AppEnv
import kz.nextbase.script._Session
import kz.nextbase.script._WebFormData
import kz.nextbase.script.actions._Action
import kz.nextbase.script.actions._ActionType
import kz.nextbase.script.events._DoScript

class LotsEnded extends _DoScript {

	private final static String formula = "form = 'lot' and status = 'ended' and payment != 'paid'"

	@Override
	void doProcess(_Session session, _WebFormData formData, String language) {
		try {
			def emp = session.getCurrentAppUser()
			// Math.abs turns a negative page value into a positive one, so page=-3 is read as page
			// 3.
			int page = Math.abs(formData.getNumberValueSilently("page", 0))
			def db = session.getCurrentDatabase()
			def documents = db.getCollectionOfDocuments(formula, page, false)
			def actionBar = session.createActionBar()
			// Users holding onlyCloseLot get no add button, even if they are also lotEditor.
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
