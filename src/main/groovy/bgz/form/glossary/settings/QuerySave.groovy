/*
 * Checks a settings form before saving and, if validation passes, stores the four values as string
 * fields on a document with form "settings", with a view text listing each label and its value.
 */
package bgz.form.glossary.settings

import bgz.form.FormUtil

import kz.nextbase.script._Document
import kz.nextbase.script._Session
import kz.nextbase.script._WebFormData
import kz.nextbase.script.events._FormQuerySave

class QuerySave
		extends _FormQuerySave {

	// Maps field names to their display labels, and LinkedHashMap keeps insertion order, so the
	// view text lists the fields in this order.
	private static final LinkedHashMap<String, String> requiredFields = [
			"mailingstatus"     : "Статус рассылки",
			"mailingmode"       : "Режим рассылки",
			"testrecipient"     : "Получатели рассылки в режиме теста",
			"enddatecorrection" : "Коорректировка на 'Дата окончания приема заявок'",
	]

	@Override
	void doQuerySave(_Session ses, _Document doc, _WebFormData webFormData, String lang) {
		String msg = FormUtil.validate(webFormData, requiredFields)
		// A non-null message means validation failed, and returning after stopSave means no field
		// is written.
		if (msg != null) {
			localizedMsgBox(msg)
			stopSave()
			return
		}

		doc.setForm("settings")

		doc.addStringField("mailingstatus", webFormData.getValue("mailingstatus"))
		doc.addStringField("mailingmode", webFormData.getValue("mailingmode"))
		doc.addStringField("testrecipient", webFormData.getValue("testrecipient"))
		doc.addStringField("enddatecorrection", webFormData.getValue("enddatecorrection"))

		String viewText = ""
		requiredFields.each { k, v ->
			viewText += (v + ": " + webFormData.getValue(k) + "; \n")
		}
		doc.setViewText(viewText)
	}

}
