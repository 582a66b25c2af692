/*
 * Changes the status of a batch of lot documents and replies with how many were saved. The numeric
 * form field st picks a status name, and keys lists comma-separated document IDs. Each document
 * whose status differs and whose payment field is empty gets a timestamped line prepended to its
 * status change log, and then the new status is saved. Failures outside the per-document handling
 * are logged, and the reply is error instead of the count.
 */
package bgz.handler.operator.lot

import java.text.DateFormat
import java.text.SimpleDateFormat
import kz.flabs.appenv.AppEnv
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

class ChangeLotStatus extends _DoHandler {
	void doHandler(_Session session, Map<String, String[]> formData, String lang) {

		try{
		DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
		// One timestamp is taken up front, so every document changed in this request gets the same
		// log time.
		String fmtdate = df.format(new Date())
		def doc = null
		def keys = []

		int st = Integer.parseInt(formData.get("st")[0])
		def state = [1:'announced',2:'ended',3:'cancelled',4:'failed',5:'prolonged']
		def statestr = ["announced":"Опубликован","ended":"Завершен","cancelled":"Отменен","failed":"Несостоявшийся","prolonged":"Продлен"]
		String statuschangelog = ""
		Integer c = 0

		// A code outside 1 to 5 skips all work, so the reply is a count of 0.
		if(state[st]) {
			String lstatus = state[st]
			def cdb = session.getCurrentDatabase()
			//проверка права изменения статуса
			Integer reasoncancellation = null

			if(lstatus.equals("announced")){
				//только на опубликован может возвращать участник оператора
				def user = session.getEmployer(session.getStructure(), session.getCurrentUserID())
				if (!user.hasRole("resetLotStatus")) {
					msgBox("No access to reset status to: ${statestr[lstatus]}", "resp")
					return
				}
			}

			if(lstatus.equals("cancelled")){
				reasoncancellation = Integer.parseInt(formData.get("reasoncancellation")[0])
			}

			// Empty pieces are dropped, so a trailing comma or an empty keys value causes no
			// lookups.
			for(String kid in formData.get("keys")[0].split(",")){
				if(kid.length() > 0) keys.add(kid)
			}

			if(lstatus.equals("cancelled")){
				keys.each({ try{
					doc = cdb.getDocumentByID(Integer.parseInt(it))
					// Documents already in the target status, or with any payment value, are
					// skipped and not counted.
					if(!lstatus.equals(doc.getValueString("status")) && doc.getValueString("payment").length() == 0) {
						statuschangelog = doc.getValueString("statuschangelog")
						// The new entry is prepended, so the log reads newest first.
						statuschangelog = "${fmtdate} - ${statestr[lstatus]}\n${statuschangelog}"
						doc.setValueString("statuschangelog", statuschangelog)
						doc.addGlossaryField("reasoncancellation", reasoncancellation)
						doc.addDateField("closingdatetime", new Date())
						doc.setValueString("status", lstatus)
						if (doc.save()) {
							c++

						}
					}
				} catch(Exception e) { e.printStackTrace() } })
			}else{
				keys.each({ try{
					doc = cdb.getDocumentByID(Integer.parseInt(it))
					if(lstatus != doc.getValueString("status") && doc.getValueString("payment").length() == 0) {
						statuschangelog = doc.getValueString("statuschangelog")
						statuschangelog = "${fmtdate} - ${statestr[lstatus]}\n${statuschangelog}"
						doc.setValueString("statuschangelog", statuschangelog)
						// Each status except announced stamps a closing time, so returning a lot
						// to announced leaves closingdatetime unchanged.
						if(!lstatus.equalsIgnoreCase("announced")) doc.addDateField("closingdatetime", new Date())
						doc.setValueString("status", lstatus)
						// Only successful saves count toward the reply.
						if (doc.save()) {
							c++

						}
					}
				} catch(Exception e) { e.printStackTrace() } })
			}
		}
		msgBox("${c}", "resp")
		}catch(Exception e) {
			AppEnv.logger.errorLogEntry("${e}")
			msgBox("error", "resp")
		}
	}
}
