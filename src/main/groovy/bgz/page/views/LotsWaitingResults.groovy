/*
 * Builds the page of lots awaiting results by querying lot documents that are announced, unpaid
 * and past their end date, then adding an action bar whose buttons depend on the user's roles. The
 * action bar is set as content before the document collection. Any exception is logged and printed
 * instead of being rethrown.
 */
package bgz.page.views

import kz.flabs.appenv.AppEnv
import kz.nextbase.script._Session
import kz.nextbase.script._WebFormData
import kz.nextbase.script.actions._Action
import kz.nextbase.script.actions._ActionType
import kz.nextbase.script.events._DoScript

class LotsWaitingResults extends _DoScript {

    public void doProcess(_Session session, _WebFormData formData, String lang) {
        try {
            // announced, unpaid lots whose end date has already passed
            def formula = "form = 'lot' and status = 'announced' and enddate#datetime < '${String.format("%tF", new Date())}' and payment != 'paid'"

            def emp = session.getCurrentAppUser()
            // Takes the absolute value, so a request with page -3 is served as page 3.
            int page = Math.abs(formData.getNumberValueSilently("page", 0))
            def db = session.getCurrentDatabase()

            def documents = db.getCollectionOfDocuments(formula, page, false)

            def actionBar = session.createActionBar()
            // A user holding both lotEditor and onlyCloseLot gets no Add button.
            if(!emp.hasRole("onlyCloseLot") && emp.hasRole("lotEditor")){
                def addNew = new _Action(
                        getLocalizedWord("Добавить", lang),
                        getLocalizedWord("Добавить", lang),
                        ViewUtil.ACTION_NEW_DOCUMENT)
                addNew.setURL("Provider?type=document&id=lot&key=")
                actionBar.addAction(addNew)
            }
            // The delete role alone is enough for the Delete button, whatever other roles the user
            // holds.
            if(emp.hasRole("delete")){
                actionBar.addAction(new _Action(getLocalizedWord("Удалить", lang), getLocalizedWord("Удалить", lang), _ActionType.DELETE_DOCUMENT))
            }
            setContent(actionBar)
            setContent(documents)
        } catch (Exception e) {
            AppEnv.logger.errorLogEntry(e)
            println(e)
        }
    }
}
