/*
 * An admin-only handler that creates login accounts for selected recipient documents. It reads
 * comma-separated document ids from the "keys" form field. For each recipient document whose "lgn"
 * field is empty, it derives a user id from the "org" value with genUserID, builds a password with
 * genPass and saves the account with saveUser. The new credentials are then written back to the
 * document. The number of accounts created is reported through msgBox.
 */
package bgz.handler.operator.client

import java.security.SecureRandom

import kz.flabs.appenv.AppEnv
import kz.flabs.dataengine.h2.SystemDatabase
import kz.flabs.dataengine.h2.UserApplicationProfile
import kz.flabs.users.User
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

class CreateClientUser extends _DoHandler {
    void doHandler(_Session session, Map<String, String[]> formData, String lang) {
        ArrayList recipientDocIDs = new ArrayList()
        def emp = session.getCurrentAppUser()

        if(!emp.hasRole("admin")) {
            msgBox('no_access', 'resp')
            return
        }

        try {
            // A missing "keys" field or a non-numeric id throws, so the catch below rejects the
            // whole request. Empty segments, as from a trailing comma, are skipped.
            for (id in formData.get("keys")[0].split(",")) {
                if (id.length() > 0) {
                    recipientDocIDs.add(Integer.parseInt(id))
                }
            }

            if (recipientDocIDs.size()==0) {
                msgBox("0", 'resp')
                return
            }
        } catch(Exception e) {
            e.printStackTrace()
            msgBox("error ids param", 'resp')
            return
        }

        kz.flabs.users.User user = null
        def sysDB = new SystemDatabase()
        def cdb = session.getCurrentDatabase()
        def dataMap = []
        Integer count = 0
        String userid = null
        def recipdoc = null

        // Cyrillic and Kazakh letters transliterated to Latin for user ids
        Map translit = [
                "ә": "a", "і": "i", "ң": "n", "ғ": "g", "ү": "u", "ұ": "u",
                "қ": "k", "ө": "o", "һ": "h", "а": "a", "б": "b", "в": "v",
                "г": "g", "д": "d", "е": "e", "ё": "e", "ж": "zh", "з": "z",
                "и": "i", "й": "i", "к": "k", "л": "l", "м": "m", "н": "n",
                "о": "o", "п": "p", "р": "r", "с": "s", "т": "t", "у": "u",
                "ф": "f", "х": "h", "ц": "c", "ч": "ch", "ш": "sh", "щ": "sh",
                "ъ": " ", "ы": "y", "ь": " ", "э": "e", "ю": "ju", "я": "ja"
        ]

        // Each id has its own try block, so a missing document or a failed save is logged and the
        // loop moves on to the next id.
        recipientDocIDs.each{ rid ->
            try {
                recipdoc = cdb.getDocumentByID(rid)

                // Only documents of form "recipient" that have no login yet are processed, so
                // running the handler again leaves existing accounts untouched.
                if (recipdoc.getDocumentForm().equals("recipient") && recipdoc.getValueString("lgn").isEmpty()) {
                    userid = genUserID(translit, recipdoc.getValueString("org"))

                    // An "org" that is blank, or that holds only stripped characters, gives an
                    // empty id and the document is skipped.
                    if(userid.length()>0) {
                        dataMap = [userid: userid,
                                   password: genPass(userid),
                                   email: "",
                                   redirecturl: [AikonaMedia: "Provider?type=static&id=cabinet"]
                        ]

                        user = sysDB.getUser(dataMap.userid)
                        // A null password is taken to mean the id is still free. If two
                        // organisations map to the same id, only the first gets an account.
                        if (user.getPassword() == null) {
                            if (saveUser(user, dataMap)) {
                                recipdoc.addStringField("lgn", dataMap.userid)
                                recipdoc.addStringField("psw", dataMap.password)
                                recipdoc.save()
                                count++
                            }
                        }
                    }
                }
            } catch(Exception e) {
                AppEnv.logger.errorLogEntry("CreateClientUser > *** error when process id: $rid")
                e.printStackTrace()
            }
        }

        AppEnv.logger.normalLogEntry("handler.bgz.client.CreateClientUser > *** $count")
        msgBox("$count", 'resp')
        return
    }

    boolean saveUser(User user, def dataMap) {
        try {
            Set complexUserID = ["[observer]"]
            String userid = "admin"

            user.setPassword(dataMap.password)
            user.setEmail(dataMap.email)
            UserApplicationProfile profile = new UserApplicationProfile("AikonaMedia", 0)
            user.addEnabledApp("AikonaMedia", profile)
            // A save result of -1 counts as failure. Any exception also ends in false, so the
            // document is not updated.
            if (user.save(complexUserID, userid) != -1) {
                AppEnv.logger.normalLogEntry("handler.bgz.client.CreateClientUser > ${dataMap.userid} ******* saved")
                return true
            }
        } catch(Exception e) {
            AppEnv.logger.errorLogEntry("${e}")
            e.printStackTrace()
        }
        return false
    }

    String genPass(String userid) {
        def random = new SecureRandom()
        def chars = []
        int MAX_LEN = 25
        def psw = null

        // Builds a 62-character alphabet of digits, lowercase letters and uppercase letters.
        [('0'..'9'), ('a'..'z'), ('A'..'Z')].each { chars += it }

        psw = (1..12).collect { chars[random.nextInt(chars.size())] }.join()

        // The id prefix is capped at 25 characters, so a password is at most 25 + 1 + 12 = 38
        // characters. For example, "too_alma" gives "too_alma-" followed by 12 random characters.
        if(userid.length()>MAX_LEN) {
            psw = userid.take(MAX_LEN) +"-"+ psw
        } else {
            psw = userid +"-"+ psw
        }

        return psw
    }

    String genUserID(translit, String orgname) {
        int MAX_LEN = 31
        String userid = orgname.trim()
        String _userid = null, chr = null
        def bf = null

        if (userid.length()) {
            _userid = ""; chr = ""

            // Runs of whitespace become one underscore, then everything except digits, Latin
            // letters, the listed Cyrillic and Kazakh letters, underscore and hyphen is removed.
            // For example, "ТОО  Алма" becomes "тоо_алма", which the loop turns into "too_alma".
            userid = userid.toLowerCase().replaceAll("\\s+","_").replaceAll("[^0-9a-zа-яёәіңғүұқөһ_-]", "")

            for (int i=0; i < userid.length(); i++) {
                chr = translit[userid[i]]
                // Letters mapped to a single space are trimmed to empty and so vanish from the id.
                if (chr) {
                    _userid += chr.trim()
                } else {
                    _userid += userid[i]
                }
            }

            // An id longer than 31 characters keeps only its first two underscore-separated parts,
            // cut to 31. An id with no underscore is simply cut to 31.
            if(_userid.length() > MAX_LEN) {
                bf = _userid.split("_")
                if(bf.size()>1) {
                    _userid = (bf[0] +"_"+ bf[1]).take(MAX_LEN)
                } else {
                    _userid = _userid.take(MAX_LEN)
                }
            }

            userid = _userid
        }
        return userid
    }
}
