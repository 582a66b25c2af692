/*
 * Reactivates the system account linked to a recipient document. A user with the "mailing" role
 * submits a document key. The handler reads the document's lgn and psw fields. If the system user
 * for that login still holds the marker password, saveUser writes the document's password onto the
 * account and the document's auto-deactivation flag is cleared. The outcome goes back through
 * msgBox as a message key, and any exception is logged and answered with an empty message.
 */
package bgz.handler.operator.client

import kz.flabs.appenv.AppEnv
import kz.flabs.dataengine.h2.SystemDatabase
import kz.flabs.users.User
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

class ReActivatePsw extends _DoHandler{

    private static String TAG = "ReActivatePsw"

    @Override
    public void doHandler(_Session session, Map<String, String[]> formData, String lang) {
        try{
            def struct = session.getStructure()
            def emp = struct.getEmployer(session.getCurrentUserID())
            // The role check runs first, so a caller without "mailing" gets "no access" before
            // anything is read or changed.
            if (!emp.hasRole("mailing")){
                msgBox("no access","datahtml")
                return
            }

            User user = null
            def sysDB = new SystemDatabase()
            def cdb = session.getCurrentDatabase()

            // "key" carries the numeric document ID, and a missing or non-numeric value throws
            // into the catch below.
            int key = Integer.parseInt(formData.get("key")[0])
            def doc = null
            String psw = null, lgn = null, resp = null
            doc = cdb.getDocumentByID(key)
            psw = doc.getValueString("psw")
            lgn = doc.getValueString("lgn")
            // If either field is empty, no account is touched and resp stays null, which the
            // GString turns into the text "null".
            if (lgn.length() > 0 && psw.length() > 0){
                user = sysDB.getUser(lgn)
                // only accounts carrying the deactivation marker password can be reactivated
                if (user.getPassword().equals("-+-blabla-+-")){
                    if(saveUser(user,[password:psw])){
                        resp ="su_save_ok"
                        // The flag is cleared only after the account save succeeds, so a failed
                        // save leaves the document marked as deactivated.
                        doc.setValueNumber("contractautodeactivated",0)
                        doc.save()
                    }else{
                        resp ="su_save_fail"
                    }
                }else{
                    resp = "deact_not_correct"
                }
            }
            msgBox("$resp","datahtml")
        }catch (Exception e){
            AppEnv.logger.errorLogEntry("$e")
            msgBox("","datahtml")
        }
    }

    /**
     * Returns true only when user.save returns something other than -1, and any exception is
     * logged and yields false. The save runs under a fixed "[observer]" group set and the "admin"
     * user id, not the session's identity.
     */
    public saveUser(User user, def dataMap){
        try{
            Set complexUserID = ["[observer]"] as Set
            String userid = "admin"
            user.setPassword(dataMap["password"])
            if(user.save(complexUserID, userid) != -1){
                AppEnv.logger.normalLogEntry("${TAG} > ${user} ******* reactivate")
                    return true
            }
        }catch(Exception e){
            AppEnv.logger.errorLogEntry("${TAG}\n ${e}")
        }
        return false
    }
}
