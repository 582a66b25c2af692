package bgz.handler.cabinet.user

import kz.flabs.appenv.AppEnv
import kz.flabs.dataengine.h2.SystemDatabase
import kz.flabs.users.User
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

class ChangePassword extends _DoHandler {
	@Override
	void doHandler(_Session session, Map<String, String[]> formData, String lang) {
		String oldpwd = formData.get("oldpwd")[0]
		String newpwd = formData.get("newpwd")[0]
		String renewpwd = formData.get("renewpwd")[0]
		User user = null
		def sysDB = new SystemDatabase()
		def cdb = session.getCurrentDatabase()
		def dataMap = []
		def doccoll = null
		def recipdoc = null
		String userid = session.getCurrentUserID()
		String sf = "form = 'recipient' and lgn = '" + userid + "' and psw != ''"
		String respmsg = ""
		if (checkPassword(newpwd)) {
			if (!newpwd.equals(renewpwd)) {
				respmsg = "error_pwd_reenter"
			} else {
				doccoll = cdb.getDocsCollection(sf, 0, 1)
				// Найдем документ с пользователем (читателем)
				if (doccoll.getCount() > 0) {
					recipdoc = doccoll.getNthDocument(0)
					// Сохраним пароль в юзера
					dataMap = ["password": newpwd]
					user = sysDB.getUser(userid)
					if (oldpwd.equals(user.getPassword())) {
						// successfully saved new password to User Info
						// save password to "Reader" document
						if (saveUser(user, dataMap)) {
							recipdoc.addStringField("psw", dataMap.password)
							try {
								if (recipdoc.save()) {
									respmsg = "ok"
								} else {
									// невозможно сохранить пароль читателя в док "читатель"
									// Recover old password - сохраним пароль назад в юзера, если не удалось сохранить в док Читатель
									saveUser(user, ["password": oldpwd])
									respmsg = "error_save_recip"
								}
							} catch (Exception e) {
								// был еxception
								// Recover old password - сохраним пароль назад в юзера, если не удалось сохранить в док Читатель
								saveUser(user, ["password": oldpwd])
								respmsg = "error_save_recip"
							}
						} else {
							respmsg = "error_sys_save"
						}
					} else {
						// Нетвпадения старого пароля в юзера
						respmsg = "error_sys_pwd"
					}
				} else {
					respmsg = "error_doc_not_found"
				}
			}
		} else {
			respmsg = "error_pwd_regexp"
		}
		msgBox("" + respmsg, "changeresponse")
	}//doHandler

	def saveUser(User user, def dataMap) {
		Set complexUserID = ["[observer]"]
		try {
			String userid = "admin"
			user.setPassword(dataMap.password)
			if (user.save(complexUserID, userid) != -1){
				AppEnv.logger.normalLogEntry("ChangePassword > "+ user + " ******* saved")
				return true
			}
		} catch (Exception e) {
			AppEnv.logger.errorLogEntry("" + e)
			e.printStackTrace()
		}
		return false
	}

	def checkPassword(def psw) {
		if ((psw.length() < 6) || (psw.length() > 25)) return false
		def pattern_pwd = ~'[^A-Za-z0-9_\\+\\-$%#@]'
		if (psw =~ pattern_pwd) return false
		return true
	}

}
