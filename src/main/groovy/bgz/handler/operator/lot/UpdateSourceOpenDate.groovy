/*
 * Records that a lot's source link was opened. It loads the document for the numeric key in the
 * form data. If that document is a lot by the current user with an empty payment field, it
 * increments the open counter, stamps the current time and saves. The new count and formatted time
 * go back in a "resp" message, and any exception produces a response with both values set to
 * "error".
 */
package bgz.handler.operator.lot

import bgz.form.FormUtil
import kz.flabs.appenv.AppEnv
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

import java.text.DateFormat
import java.text.SimpleDateFormat

class UpdateSourceOpenDate extends _DoHandler {

	void doHandler(_Session session, Map<String, String[]> formData, String lang) {
		try {
			DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
			Date cdate = new Date()
			String fmtdate = df.format(cdate)

			def doc = null
			def cdb = session.getCurrentDatabase()
			int sourceUrlOpenCounter=0
			// A missing or non-numeric key throws here and ends in the error response.
			int key = Integer.parseInt(formData.get("key")[0])

			doc = cdb.getDocumentByID(key)

			boolean auth = doc.getValueString("form").equals("lot") && doc.getValueString("author").equals(session.getCurrentUserID())

			// only the author's own lot that is not paid yet is counted
			if (auth && doc.getValueString("payment").length()==0){
				// A stored count of 2 becomes 3.
				sourceUrlOpenCounter = FormUtil.getValueInt(doc, "sourceurlopencounter") + 1
				doc.setValueNumber("sourceurlopencounter",  sourceUrlOpenCounter)
				doc.addDateField("sourceurlopenlastdate",  cdate)

				boolean saved = doc.save(session.getCurrentUserID())
				if (saved){
					// When the save fails, or the lot does not qualify, no response is sent at
					// all.
					msgBox("<![CDATA[<resp counter='${sourceUrlOpenCounter}' cdate='${fmtdate}' />]]>","resp")
				}
			}
		}catch(Exception e){
			AppEnv.logger.errorLogEntry("${e}")
			msgBox("<![CDATA[<resp counter='error' cdate='error' />]]>","resp")
		}
	}
}
