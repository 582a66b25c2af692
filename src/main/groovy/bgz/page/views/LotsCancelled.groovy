/*
 * Lists lot documents that are cancelled but not paid, one page at a time, following the same
 * steps as Lots. It adds a payment action for users with the payment role. The action bar and then
 * the page of documents go to setContent, and any exception is logged, not thrown.
 */
package bgz.page.views

import kz.flabs.appenv.AppEnv
import kz.nextbase.script._Session
import kz.nextbase.script._WebFormData
import kz.nextbase.script.actions._Action
import kz.nextbase.script.actions._ActionType
import kz.nextbase.script.events._DoScript

class LotsCancelled extends _DoScript {

    /**
     * A cancelled lot whose payment is exactly paid is left out, while any other payment value
     * keeps it in the list.
     */
    private static final String formula = "form = 'lot' and status = 'cancelled' and payment != 'paid'"

    @Override
    void doProcess(_Session session, _WebFormData formData, String lang) {
        try {
            def emp = session.getCurrentAppUser()
            int page = Math.abs(formData.getNumberValueSilently('page', 0))

            def db = session.getCurrentDatabase()
            def documents = db.getCollectionOfDocuments(formula, page, false)

            def actionBar = session.createActionBar()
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
            // This check is independent of the add and delete checks, so a user holding only the
            // payment role sees just this one button.
            if (emp.hasRole('payment')) {
                actionBar.addAction(new _Action(getLocalizedWord("Оплата", lang),
                        getLocalizedWord("Оплата", lang),
                        ViewUtil.ACTION_PAYMENT))
            }
            setContent(actionBar)

            setContent(documents)
        } catch (Exception e) {
            AppEnv.logger.errorLogEntry(e)
            println e
        }
    }
}
