/*
 * Lists lots in 'prolonged' status whose payment is not 'paid', paged by the request's page
 * parameter. Every user gets the same query. The action bar is built from the user's roles: add
 * for lot editors, delete for 'delete', and payment for 'payment'. The bar and then the documents
 * are handed to setContent.
 */
package bgz.page.views

import kz.flabs.appenv.AppEnv
import kz.nextbase.script._Session
import kz.nextbase.script._WebFormData
import kz.nextbase.script.actions._Action
import kz.nextbase.script.actions._ActionType
import kz.nextbase.script.events._DoScript

public class LotsProlonged extends _DoScript {

    private static final String formula = "form = 'lot' and status = 'prolonged' and payment != 'paid'"

    @Override
    public void doProcess(_Session session, _WebFormData formData, String lang) {
        try {
            def emp = session.getCurrentAppUser()
            // Negative page values are folded to positive by Math.abs, with 0 as the fallback.
            int page = Math.abs(formData.getNumberValueSilently("page", 0))

            def db = session.getCurrentDatabase()
            // Unlike the paid view, this query runs for every user whatever their roles.
            def documents = db.getCollectionOfDocuments(formula, page, false)

            def actionBar = session.createActionBar()
            // A lot editor who also holds 'onlyCloseLot' gets no Add button.
            if (!emp.hasRole('onlyCloseLot') && emp.hasRole('lotEditor')) {
                def addNew = new _Action(getLocalizedWord("Добавить", lang),getLocalizedWord("Добавить", lang),ViewUtil.ACTION_NEW_DOCUMENT)
                // The add action opens the provider's document form for a lot.
                addNew.setURL("Provider?type=document&id=lot&key=")
                actionBar.addAction(addNew)
            }

            if (emp.hasRole('delete'))
            actionBar.addAction(new _Action(getLocalizedWord("Удалить", lang),getLocalizedWord("Удалить", lang),_ActionType.DELETE_DOCUMENT))

            if (emp.hasRole('payment'))
            actionBar.addAction(new _Action(getLocalizedWord("Оплата", lang), getLocalizedWord("Оплата", lang),ViewUtil.ACTION_PAYMENT))

            setContent(actionBar)

            setContent(documents)
        } catch (Exception e) {
            // Errors are logged and printed rather than rethrown, so the view may end up with
            // partial content.
            AppEnv.logger.errorLogEntry(e)
            println(e)
        }
    }
}
