/*
 * Builds a paged list of lot documents. It reads the requested page and fetches that page of
 * documents matching the lot formula from the current database. It then builds an action bar whose
 * buttons depend on the user's roles, passes the bar and then the documents to setContent, and
 * logs any exception rather than throwing it.
 */
package bgz.page.views

import kz.flabs.appenv.AppEnv
import kz.nextbase.script._Session
import kz.nextbase.script._WebFormData
import kz.nextbase.script.actions._Action
import kz.nextbase.script.actions._ActionType
import kz.nextbase.script.events._DoScript

class Lots extends _DoScript {

    private static final String formula = "form = 'lot'"

    @Override
    void doProcess(_Session session, _WebFormData formData, String lang) {
        try {
            def emp = session.getCurrentAppUser()
            // A missing value falls back to 0, and a negative one is made positive, so page -3 is
            // read as 3.
            int page = Math.abs(formData.getNumberValueSilently('page', 0))

            def db = session.getCurrentDatabase()
            def documents = db.getCollectionOfDocuments(formula, page, false)

            def actionBar = session.createActionBar()
            // The add button needs lotEditor and is withheld from anyone who also holds
            // onlyCloseLot.
            if (!emp.hasRole('onlyCloseLot') && emp.hasRole('lotEditor')) {
                def addNew = new _Action(getLocalizedWord("Добавить", lang),
                        getLocalizedWord("Добавить", lang),
                        ViewUtil.ACTION_NEW_DOCUMENT)
                addNew.setURL("Provider?type=document&id=lot&key=")
                actionBar.addAction(addNew)
            }
            if (emp.hasRole('delete')) {
                actionBar.addAction(new _Action(getLocalizedWord("Удалить", lang),
                        getLocalizedWord("Удалить", lang),
                        _ActionType.DELETE_DOCUMENT))
            }
            setContent(actionBar)

            setContent(documents)
        } catch (Exception e) {
            AppEnv.logger.errorLogEntry(e)
            println e
        }
    }
}
