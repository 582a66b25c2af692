/*
 * Validates a recipient document before it is saved, returning an error text or null on success.
 * It checks required fields, adding the contract end date only outside the cabinet. It then
 * rebuilds access so the current user and every employee with the "mailing" or "admin" role can
 * read and edit, and fills the view text, date and number used in listings. New documents get
 * hidden bookkeeping fields. For existing ones, if the delivery filter fields differ from the
 * stored copy, lastmailingnewtime moves to the start of today.
 */
package bgz.form.recipient

import bgz.form.FormUtil
import kz.nextbase.script._Document
import kz.nextbase.script._Session

class QuerySave{
	// возвращает сообщение об ошибке, null - ошибок нет
	static String doQuerySave(_Session ses, _Document doc, boolean isCabinet) {
		LinkedHashMap requiredFields = ['org': 'Организация', 'name': 'ФИО', 'email': 'e-mail', 'phone': 'Телефон']
		if (!isCabinet) {
			requiredFields['contractenddate'] = 'Дата завершения контракта'
		}

		// обязательность полей
		String msg = FormUtil.validate(doc, requiredFields)
		// A non-null message means a required field failed, so the document is left untouched and
		// the save is refused.
		if (msg != null){
			return msg
		}

		String org = doc.getValueString("org")
		String name = doc.getValueString("name")
		String email = doc.getValueString("email")
		String phone = doc.getValueString("phone")
		String categorys = doc.getValueString("categorys")
		Date contractenddate = (!isCabinet) ? doc.getValueDate("contractenddate") : null

		def db = ses.getCurrentDatabase()
		def struct = ses.getStructure()
		Date todayDate = new Date()

		// Access is rebuilt from scratch on every save, so earlier readers and editors survive
		// only if they are added again below.
		doc.clearReaders()
		doc.clearEditors()
		doc.addEditor( ses.getCurrentUserID() ) // даем право редактора текущему пользователю, если создает: сервисная роль, если изменяет, то сам он
		doc.addReader( ses.getCurrentUserID() )

		// для операторов системы даем права на чтение и запись
		def allEmp = struct.getAllEmployers()
		for(def emp in allEmp){
			if (emp.hasRole("mailing") || emp.hasRole("admin")) {
				doc.addEditor(emp.getUserID())
				doc.addReader(emp.getUserID())
			}
		}

		// Any nonzero value switches the tag condition to exclusion.
		boolean excludecontainstags = FormUtil.getValueInt(doc, "excludecontainstags")!=0
		String containstags = doc.getValueString("containstags").trim()
		if (containstags.length()>0) {
			// Example: "a, b" with exclusion on becomes "исключить [a, b]".
			containstags = (excludecontainstags ? "исключить [" : "должен содержать [") + containstags + "]"
		}
		String tags = doc.getValueString("tags").trim()
		if (tags.length()>0) {
			tags = "Ключевые слова ["+tags+"];"
		}

		doc.setViewText("${org}. ${name}. ${phone}. ${email}. ${tags} ${containstags}")
		doc.addViewText(name)
		doc.addViewText(email)
		doc.addViewText(phone)
		if(contractenddate!=null) {
			doc.setViewDate(contractenddate)
		}
		// Cabinet saves always get 1; otherwise only mailingmode "auto" gives 1.
		doc.setViewNumber( (isCabinet|| "auto".equals(doc.getValueString("mailingmode"))) ? 1 : 0) // 1 - для получателей с автоматической рассылкой

		//------- Работа со скрытыми полями -------

		if (doc.isNewDoc) {                          // lgn - присвоится при создании учетной записи
			// Outside the cabinet the login starts empty.
			doc.addStringField("lgn",  (isCabinet) ? ses.getCurrentUserID() : ""    )  // логин получателя (для вновь создаваемых)
			doc.addStringField("psw","")  // пароль получателя (для вновь создаваемых)
			doc.addNumberField("asdeleted", 0)   // получатель не удален

			doc.addNumberField("contractautodeactivated",0)  // получатель не был автоматически деактивирован после истечения договора
			doc.addDateField("lastmailingnewtime",todayDate) // дата\время формирования последней рассылки новостей
			doc.addDateField("lastmailingresulttime",todayDate) // дата\время размещения последней рассылки новостей в личный кабинет
		}
		else{
			// если только что создан, то editors & readers - получены из LPK
			// иначе берем их из документа

			String recuserlgn = doc.getValueString("lgn")
			// A zero length is false in Groovy, so an empty login grants nothing.
			if (recuserlgn.length()) {
				doc.addEditor(recuserlgn)
				doc.addReader(recuserlgn)
			}

			// если параметры изменились, то сбрасываем ограничение на рассылку подписчикам
			def tdoc = db.getDocumentByID( doc.getDocID() )  // из базы
			// Compares the stored copy with the edited document to detect filter changes.
			if (tdoc){
				// если искалась только дата обновления личного кабинета или признак "ошибка при рассылке" не сбрасываем

				String tds = tdoc.getValueString("deliveryregion") +
						tdoc.getValueString("tags") +
						tdoc.getValueString("containstags") +
						tdoc.getValueString("excludecontainstags") +
						tdoc.getValueString("categorys") +
						FormUtil.getValueInt(tdoc, "summin") +
						FormUtil.getValueInt(tdoc, "summax")

				String ds = doc.getValueString("deliveryregion") +
						doc.getValueString("tags") +
						doc.getValueString("containstags") +
						doc.getValueString("excludecontainstags") +
						doc.getValueString("categorys") +
						FormUtil.getValueInt(doc, "summin") +
						FormUtil.getValueInt(doc, "summax")
				// Any difference in the concatenated filter values counts as a change.
				if (!tds.equals( ds) ) {
					// позволяем рассылать новости только с текущей даты
					Calendar calendar = Calendar.getInstance()
					calendar.setTime(todayDate)
					// Clearing AM_PM and HOUR_OF_DAY together gives midnight, so 15:40 today
					// becomes today at 00:00:00.000.
					calendar.set(Calendar.AM_PM, Calendar.AM)
					calendar.set(Calendar.HOUR_OF_DAY, 0)
					calendar.set(Calendar.MINUTE, 0)
					calendar.set(Calendar.SECOND, 0)
					calendar.set(Calendar.MILLISECOND, 0)
					doc.addDateField("lastmailingnewtime", calendar.getTime()  )
				}
			}
		}

		// Null tells the caller the save may proceed.
		return null
	}
}
