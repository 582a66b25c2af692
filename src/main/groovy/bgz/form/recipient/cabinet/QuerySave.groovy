/*
 * Forwards the session and document to bgz.form.recipient.QuerySave.doQuerySave, always passing
 * true as the third argument.
 */
package bgz.form.recipient.cabinet

import kz.nextbase.script._Document
import kz.nextbase.script._Session

class QuerySave {

    static String doQuerySave(_Session ses, _Document doc){
        return bgz.form.recipient.QuerySave.doQuerySave(ses, doc, true)
    }

}
