/*
 * Marks recipient documents named in a comma-separated key list as deleted and sets their mailing
 * mode to manual. Failures are logged and folded into one flag, which a single ok or error message
 * box reports.
 */
package bgz.handler.cabinet

import bgz.form.FormUtil
import kz.flabs.appenv.AppEnv
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

class RemoveDoc extends _DoHandler {
    void doHandler(_Session session, Map<String, String[]> formData, String lang) {
        try {
            def cdb = session.getCurrentDatabase()
            def doc = null
            boolean failed = false
            // Only the first "keys" value is read; empty pieces from stray commas are skipped, so
            // "3,,7" processes documents 3 and 7.
            formData.get("keys")[0].split(",").each {kid ->
                if (kid.length() > 0) {
                    try {
                        doc =cdb.getDocumentByID(Integer.parseInt(kid))
                        if (doc.getValueString("form").equals("recipient")) {
                            // Recipients already marked deleted are left unsaved, so repeating the
                            // action is not a failure.
                            if (FormUtil.getValueInt(doc, "asdeleted") != 1) {
                                doc.setValueNumber("asdeleted", 1)
                                doc.setValueString("mailingmode", "manual")
                                failed |= !doc.save("[supervisor]")
                            }
                        }
                    }
                    catch (Exception e) {
                        AppEnv.logger.errorLogEntry("${e}")
                        e.printStackTrace()
                        // One bad key flags the whole batch, but the loop continues with the
                        // remaining keys.
                        failed = true
                    }
                }
            }
            msgBox(failed ? "error" : "ok")
        }
        catch (Exception e) {
            AppEnv.logger.errorLogEntry("${e}")
            e.printStackTrace()
            msgBox("error")
        }
    }
}
