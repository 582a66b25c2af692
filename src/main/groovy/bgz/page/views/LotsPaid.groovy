/*
 * Builds the view of paid lots for the current user, and only users with the 'payment' role see
 * any content. Such users get the requested page of lots whose payment field is 'paid', plus
 * "Оплата" and "В оплаченные" actions. Other users get an empty action bar and a null document
 * collection. Both are passed to setContent in that order.
 */
package bgz.page.views

import kz.flabs.appenv.AppEnv
import kz.nextbase.script._Session
import kz.nextbase.script._WebFormData
import kz.nextbase.script.actions._Action
import kz.nextbase.script.events._DoScript

public class LotsPaid extends _DoScript {

    private static final String formula = "form = 'lot' and payment = 'paid'"

    @Override
    public void doProcess(_Session session, _WebFormData formData, String lang) {
        try {
            def emp = session.getCurrentAppUser()
            // The page number is made non-negative, so page=-3 reads as page 3, and 0 is the
            // fallback.
            int page = Math.abs(formData.getNumberValueSilently("page", 0))

            def db = session.getCurrentDatabase()
            def documents = null

            // Without the 'payment' role, documents stays null and that null is what setContent
            // receives below.
            if (emp.hasRole('payment'))
            documents = db.getCollectionOfDocuments(formula, page, false)

            def actionBar = session.createActionBar()

            if (emp.hasRole('payment')) {
                actionBar.addAction(new _Action(getLocalizedWord("Оплата", lang), getLocalizedWord("Оплата", lang),ViewUtil.ACTION_PAYMENT))
                actionBar.addAction(new _Action(getLocalizedWord("В оплаченные", lang), getLocalizedWord("В оплаченные", lang),ViewUtil.ACTION_TOPAY))
            }
            setContent(actionBar)

            setContent(documents)
        } catch (Exception e) {
            // Any failure is logged and printed, and the script ends without setting further
            // content.
            AppEnv.logger.errorLogEntry(e)
            println(e)
        }
    }
}
