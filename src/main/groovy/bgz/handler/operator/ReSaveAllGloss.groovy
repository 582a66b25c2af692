/*
 * Re-saves every glossary document of the form named in the request's formName parameter and
 * reports how many were saved. A missing or empty name stops early with a prompt, and any
 * exception is logged and reported as an error.
 */
package bgz.handler.operator

import kz.flabs.appenv.AppEnv
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

class ReSaveAllGloss extends _DoHandler {

	@Override
	void doHandler(_Session session, Map<String, String[]> formData, String lang) {

		try {
			def cdb = session.getCurrentDatabase()
			def docs = null
			Integer c = 0
			if (formData.get('formName')==null){
				msgBox(" required param null ")
				return
			}
			String formName = formData.get('formName')[0]
			if (formName==null || formName.length()==0) {
				msgBox(" set formName ")
				return
			}
			// quotes are doubled so the form name cannot break out of the condition
			docs = cdb.getGlossaryDocs(formName, "form = '${formName.replace("'", "''")}'")
			if (docs.size()){
				docs.each {doc->
					doc.save()
					// The post-increment prints 0, 1, 2, and so on, so after three documents c is
					// 3.
					println(c++)
				}
			}
			msgBox(" end: c = $c ")
		} catch (Exception e) {
			AppEnv.logger.errorLogEntry("${e}")
			e.printStackTrace()
			msgBox(" error ")
		}
	}

}
