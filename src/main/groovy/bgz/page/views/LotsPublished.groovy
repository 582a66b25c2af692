/*
 * Builds a paged list of lot documents whose status is 'announced' and whose payment is not
 * 'paid', with an action bar whose buttons depend on the current user's roles. doProcess reads the
 * requested page, runs the fixed formula against the current database, then sets the action bar
 * and the document collection as content, in that order.
 */
package bgz.page.views

import kz.flabs.appenv.AppEnv
import kz.nextbase.script._Session
import kz.nextbase.script._WebFormData
import kz.nextbase.script.actions._Action
import kz.nextbase.script.actions._ActionType
import kz.nextbase.script.events._DoScript

class LotsPublished extends _DoScript{

	private static final String formula = "form = 'lot' and status = 'announced' and payment != 'paid'"
	
	public LotsPublished(){}

	public void doProcess(_Session session, _WebFormData formData, String lang){

		try{
			
			def emp = session.getCurrentAppUser()
			// Math.abs turns a negative page into a positive one, so -3 asks for page 3; the 0
			// passed in is the fallback value.
			int page = Math.abs(formData.getNumberValueSilently("page", 0))
			def db = session.getCurrentDatabase()
			
			def documents = db.getCollectionOfDocuments(formula, page, false)
									
			def actionBar = session.createActionBar()
				
			// A user with 'onlyCloseLot' gets no add button, even if they also hold 'lotEditor'.
			if(!emp.hasRole('onlyCloseLot') && emp.hasRole('lotEditor')){
				def addNew = new _Action(getLocalizedWord("Добавить", lang), getLocalizedWord("Добавить", lang), ViewUtil.ACTION_NEW_DOCUMENT)
				addNew.setURL("Provider?type=document&id=lot&key=")
				actionBar.addAction(addNew)
			}
			if(emp.hasRole('delete')){
				actionBar.addAction(new _Action(getLocalizedWord("Удалить", lang), getLocalizedWord("Удалить", lang), _ActionType.DELETE_DOCUMENT))
			}
			setContent(actionBar)
			setContent(documents)
			
		}catch(Exception e){
			// Any failure is logged and printed but not rethrown, so the view may end up with only
			// part of its content or none.
			AppEnv.logger.errorLogEntry(e)
			println e
		}
	}
}
