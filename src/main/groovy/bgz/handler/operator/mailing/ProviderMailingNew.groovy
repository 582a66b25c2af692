/*
 * Sends each selected recipient an HTML digest of newly registered lots that match the filters
 * saved on that recipient's document, then reports a summary to mailing controllers and to the
 * caller. doHandler reads global settings from the 'settings' glossary, fixes a registration-date
 * window from the optional todate field or from today, and takes recipient document ids from the
 * ids field. For each recipient it builds one SQL query from that document's filters and runs it
 * over a pooled connection. It splits the sorted rows into a public-procurement section and a
 * general section, each with its own table of contents. Test mode sends every mail to the test
 * recipients, while live mode also records the send time on step-by-time recipients.
 */
package bgz.handler.operator.mailing

import bgz.form.FormUtil
import java.sql.Connection
import java.sql.ResultSet
import java.sql.Statement
import java.text.DateFormat
import java.text.SimpleDateFormat
import kz.flabs.appenv.AppEnv
import kz.flabs.dataengine.IDBConnectionPool
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

class ProviderMailingNew extends _DoHandler {
	/**
	 * Pool, connection and statement are kept in fields so the finally block of doHandler can
	 * close the last statement and return the connection whichever path the method took.
	 */
	protected IDBConnectionPool dbPool
	protected Connection connection
	protected ResultSet resultSet
	protected Statement statement

	void doHandler(_Session session, Map<String, String[]> formData, String lang) {
		// These defaults apply only if no settings document overrides them; testmode starts true,
		// so mail goes to the test recipients unless a settings document sets mailingmode to
		// something other than test.
		Boolean testmode = true
		Boolean mailingstatus = true
		def test_recipient = ['tester@mailing.example']
		def enddatecorrection = 0

		System.out.println("*** formData: " + formData)

		def cdb = session.getCurrentDatabase()
		def ma = session.getMailAgent()
		SimpleDateFormat sqlDateformat = new SimpleDateFormat('yyyy-MM-dd HH:mm:ss')
		DateFormat dftodatestr = new SimpleDateFormat('dd.MM.yyyy')
		DateFormat df = new SimpleDateFormat('yyyy-MM-dd')
		Date today = new Date()

		Calendar calend = Calendar.getInstance()
		calend.setTime(today)

		Calendar calendNext = Calendar.getInstance()
		calendNext.setTime(today)

		def recipient = []
		def controllerrecipient = []

		int allRecipientCount = 0
		Integer mailingRecipientCount = 0
		String controllerrecipientMsg = ''
		String recipientname = null

		// %tF %<tR renders the handler start as yyyy-MM-dd HH:mm, and that string prefixes every
		// subject line.
		String currdate = String.format('%tF %<tR', today)
		String strDateCurr = ''
		String strDateNext = ''

		Boolean toSelectedDate = false
		// todate is read by position as dd.MM.yyyy: characters 6–9 are the year, 3–4 the month
		// (minus one for Calendar's zero-based months) and 0–1 the day, at midnight; the window
		// then runs from that day to the next.
		if (formData.get("todate") != null) {
			String getDateStr = formData.get("todate")[0]
			calend.set(new Integer(getDateStr.substring(6,10)), new Integer(getDateStr.substring(3,5))-1, new Integer(getDateStr.substring(0,2)), 0, 0, 0)
			calendNext.setTime(calend.getTime())
			calendNext.add(Calendar.DAY_OF_MONTH, 1)
			strDateCurr = df.format(calend.getTime())
			strDateNext = df.format(calendNext.getTime())
			toSelectedDate = true
		} else {
			// Without todate the window is today to tomorrow, formatted yyyy-MM-dd so both regdate
			// bounds fall at midnight.
			calendNext.add(Calendar.DAY_OF_MONTH, 1)
			strDateCurr = df.format(calend.getTime())
			strDateNext = df.format(calendNext.getTime())
		}

		// This day appears in the subjects and the greeting, and it is always the window's first
		// day, even when a recipient's own step-by-time window starts earlier.
		String todatestr = dftodatestr.format(calend.getTime())
		// The computed window is kept here so each recipient starts from it, because the
		// step-by-time branch overwrites strDateCurr, strDateNext and endDate for individual
		// recipients.
		String dateCurr = strDateCurr
		String dateNext = strDateNext
		String endDate = strDateCurr

		String sqlQuery = null

		Integer iCollCount = 0
		Integer summin = 0
		Integer summax = 0
		def tags = null
		def containstags = null
		Boolean excludecontainstags = false

		def categorysList = null
		def sqlCustomers = null
		def sourceurlRecipient = null
		Boolean sourceurlRecipientExclude = false
		def sqlDeliveryRegion = null
		String sqlPlannedSum = null
		String sqlRegDate = null

		String lotname = null
		String category = null
		String subcategory = null
		String customer = null
		String purchasemethod = null
		String deliveryregion = null
		String sourceurl = null
		String plannedsum = null
		String sumintenderdocumentation = null
		String enddate = null

		// Rows whose source URL contains goszakup_url go into a separate section headed
		// goszakup_title.
		String goszakup_title = 'Гос. закупки РК'
		String goszakup_url = 'goszakup.gov.kz'

		String anchor_cat_link = ''
		String anchor_subcat_link = ''
		Integer subcatid = 0
		Integer catid = 0
		Integer docid = null
		Boolean isgoszak = false
		Boolean isgoszakanchorcat = false
		Boolean issubcatanchorcat = false
		Boolean isgoszaktitle = false
		Boolean issubcattitle = false

		String mailBody = ''
		StringBuilder bodyAnchorContents = new StringBuilder()
		StringBuilder bodyHeader = new StringBuilder()
		StringBuilder body = new StringBuilder()
		StringBuilder bodyFooter = new StringBuilder()
		StringBuilder bodyGosZakAnchorContents = new StringBuilder()
		StringBuilder bodyGosZak = new StringBuilder()

		// pmMailingStepByTime is assigned only when no todate was given, so with a todate it stays
		// null for the whole run and no send time is written back.
		Boolean pmMailingStepByTime = null
		def pmLastMailingTime = null

		// The start time is captured once, so every step-by-time recipient gets the same window
		// upper bound and the same stored lastmailingnewtime.
		Date pmHandlerExecTime = new Date()

		String responseMsgTitle = 'Рассылка произведена по следующим адресам\n\n'
		String responseMsg = ''
		String responseMsgNoMailing = 'Рассылка не произведена, лотов не найдено'

		String msgError = 'provider mailing new error'
		String msgNotify = 'Уведомление о рассылке обновлений на'
		String msgSubject = 'Рассылка обновлений о проводимых конкурсах и тендерах на'

		try {
			//Получение параметров
			def glMailingOptDoc = cdb.getGlossaryDocs('settings', "form = 'settings'")
			// Each settings document overwrites these values in turn, so with several documents
			// the last one returned wins; testrecipient is split on commas or semicolons and left
			// unchanged when empty.
			glMailingOptDoc.each { doc ->
				mailingstatus = doc.getValueString("mailingstatus") == "on"
				testmode = doc.getValueString("mailingmode") == "test"
				if (doc.getValueString("testrecipient").length()) test_recipient = doc.getValueString("testrecipient").split(",|;").toList()
				try {
					// A non-numeric enddatecorrection leaves the previous value in place, which
					// starts at 0.
					enddatecorrection = Integer.parseInt(doc.getValueString("enddatecorrection"))
				} catch (Exception e) {
					// некорректное значение: коррекция остаётся прежней
				}
			}

			// One connection is held for the whole run and handed back in the finally block.
			dbPool = session.getCurrentDatabase().dataBase.getConnectionPool()
			connection = dbPool.getConnection()

			//Шаблон HEADER
			bodyHeader.append('<table width="100%" cellspacing="0" cellpadding="4" border="0" style="border:1px solid #CCC;font-size:13px;font-family:Arial;">')
			// The header row is built once and reused to open both the general table and the
			// public-procurement table.
			bodyHeader.append('<tr style="background-color:#2A5B9D;color:#FFF;font-weight:bold;text-align:center;">')
			bodyHeader.append('<td style="border-bottom:2px solid #CCC;border-right:1px solid #CCC;">Заказчик</td>')
			bodyHeader.append('<td style="border-bottom:2px solid #CCC;border-right:1px solid #CCC;" width="22%">Наименование</td>')
			bodyHeader.append('<td style="border-bottom:2px solid #CCC;border-right:1px solid #CCC;" width="15%">Метод закупки</td>')
			bodyHeader.append('<td style="border-bottom:2px solid #CCC;border-right:1px solid #CCC;" width="5%">Запланиро-<br />ванная сумма</td>')
			bodyHeader.append('<td style="border-bottom:2px solid #CCC;border-right:1px solid #CCC;" width="15%">Регион поставки</td>')
			bodyHeader.append('<td style="border-bottom:2px solid #CCC;" width="7%">Дата окончания<br />приема заявок</td></tr>')

			//ФУТЕР
			bodyFooter.append('<p align="right" style="margin-top:5px;padding:4px;background-color:#F2F5FA;border:1px solid #D5E0F0;">\n\t\t\t\t\t\t\t\t\tВсегда к вашим услугам,<br/>"ExampleCorp"<br/>\nг.Город 000000, ул.Примерная, 1<br/>')
			bodyFooter.append('Телефон: 8 (000) 000 00 00<br/>8 (000) 000 00 01<br/>\n\t\t\t\t\t\t\t\tE-mail: <a href="mailto:info@mailing.example">info@mailing.example</a>')
			bodyFooter.append('<br/><br/><a href="http://twitter.com/#!/ExampleCorp" target="_blank" style="text-decoration:none;">\n\t\t\t\t\t\t\t\t<span style="background-color:#FFF;border:1px solid #96E5E9;color:#3EA5B9;font-family:\'Trebuchet MS\';font-weight:600;padding:0 2px;">twitter</span>\n\t\t\t\t\t\t\t  </a><a href="http://www.facebook.com/ExampleCorp" target="_blank" style="text-decoration:none;">\n\t\t\t\t\t\t\t\t<span style="background-color:#FFF;border:1px solid #3F7AB3;color:#3C5FAC;font-family:\'Trebuchet MS\';font-weight:600;padding:0 2px;">facebook</span>\n\t\t\t\t\t\t\t  </a><br/><a href="http://mailing.example">Получение и установка ЭЦП( Электронно-цифровая подпись),\n\t\t\t\t\t\t\t  \t\t\tподготовка тендерной документации, статистика по компаниям победителям.</a>')
			bodyFooter.append('<p>Для изменения параметров рассылки\n\t\t\t\t\t\t\t\t\t<a href="http://mailing.example:38772/App/Provider?type=static&id=mailing">mailing.example</a>\n\t\t\t\t\t\t\t\t\tили свяжитесь с нашим менеджером</p></p>')

			//получение ids
			ArrayList recipientDocIDs = new ArrayList()
			// ids arrives as one dash-joined string, and empty pieces are skipped, so '12-45-'
			// yields [12, 45].
			for (id in formData.get("ids")[0].split("-")) {
				if (id != '')
					recipientDocIDs.add(new Integer(id))
			}
			allRecipientCount = recipientDocIDs.size()

			//поставщики email
			if (allRecipientCount != 0) {

			   def recipdoc = null
			   def struct = session.getStructure()
			   // Every employee with the controllerMailing role is collected for the run summary
			   // sent after the loop.
			   for (emp in struct.getAllEmployers()) {
				   if (emp.hasRole("controllerMailing")) {
					   controllerrecipient.add(emp.getEmail())
				   }
			   }
			   struct = null

			   recipientDocIDs.each{ rid ->
				   try {
					   // The closure shares the method's locals, so each builder, sum filter and
					   // window bound is reset here; otherwise the previous recipient's lots or
					   // conditionally assigned filters would carry over into this mail.
					   body = new StringBuilder('')
					   bodyGosZak = new StringBuilder('')
					   bodyAnchorContents = new StringBuilder('')
					   bodyAnchorContents.append('<div><b>Оглавление</b></div>')

					   bodyGosZakAnchorContents = new StringBuilder('')
					   sqlPlannedSum = ''
					   sqlRegDate = ''

					   strDateCurr = dateCurr
					   strDateNext = dateNext
					   endDate = dateCurr

					   recipdoc = cdb.getDocumentByID(rid)

					   // In step-by-time mode the window runs from the stored lastmailingnewtime
					   // (dd.MM.yyyy kk:mm:ss) to the handler start, using full timestamps instead
					   // of whole days, and endDate becomes the date of the last mailing. A blank
					   // or '0' value keeps the day window.
					   if (!toSelectedDate) {
						   pmMailingStepByTime = recipdoc.getValueString('mailingstepbytime') == "1"
						   if (pmMailingStepByTime) {
							   pmLastMailingTime = recipdoc.getValueString('lastmailingnewtime').trim()
							   if (pmLastMailingTime && pmLastMailingTime != '0') {
								   Date td = FormUtil.getDateFromString('dd.MM.yyyy kk:mm:ss', pmLastMailingTime)
								   strDateCurr = sqlDateformat.format(td)
								   strDateNext = sqlDateformat.format(pmHandlerExecTime)
								   endDate = df.format(td)
							   }
						   }
					   }

					   // email may hold several addresses separated by commas or semicolons, and
					   // all of them receive the same mail.
					   recipient = recipdoc.getValueString('email').split(",|;").toList()
					   recipientname = recipdoc.getValueString('name')
					   categorysList = recipdoc.getValueString('categorys').trim()
					   // These values are placed inside SQL IN (...) lists and to_tsquery(...)
					   // calls below; a null or empty result leaves that filter out, because each
					   // one is tested by Groovy truth.
					   sqlDeliveryRegion = SqlUtil.listToSqlIN(recipdoc.getValue('deliveryregion'), ",", "")
					   sqlCustomers = SqlUtil.listToSqlIN(recipdoc.getValue('customer'), ",", "")
					   tags = SqlUtil.strToSqlIN(recipdoc.getValueString('tags'), ",", "|", "", true)
					   containstags = SqlUtil.strToSqlIN(recipdoc.getValueString('containstags'), ",", "|", "", true)
					   excludecontainstags = FormUtil.getValueInt(recipdoc, "excludecontainstags") != 0
					   sourceurlRecipient = SqlUtil.strToSqlIN(recipdoc.getValueString('sourceurl'), ";", ",", "'", false)
					   sourceurlRecipientExclude = FormUtil.getValueInt(recipdoc, "sourceurl-exclude") != 0
					   summin = FormUtil.getValueInt(recipdoc, "summin")
					   summax = FormUtil.getValueInt(recipdoc, "summax")

					   // Only positive bounds count: summin 1000 with summax 0 gives valueasnumber
					   // >= 1000, and both at 0 gives no sum filter.
					   if (summin > 0 && summax > 0) {
						   sqlPlannedSum = "(valueasnumber >= $summin and valueasnumber <= $summax)"
					   } else if (summin > 0) {
						   sqlPlannedSum = "valueasnumber >= $summin"
					   } else if (summax > 0) {
						   sqlPlannedSum = "valueasnumber <= $summax"
					   }

					   // The window is half-open, with regdate from strDateCurr inclusive to
					   // strDateNext exclusive.
					   sqlRegDate = "regdate >= '$strDateCurr' and regdate < '$strDateNext'"

					   //получение документов
					   sqlQuery = """
SELECT m.docid,
       (SELECT viewtext FROM glossary WHERE docid=(SELECT distinct valueasglossary FROM custom_fields WHERE docid=m.docid and name='category')) as category,
       (SELECT viewtext FROM glossary WHERE docid=(SELECT distinct valueasglossary FROM custom_fields WHERE docid=m.docid and name='subcategory')) as subcategory,
       (SELECT distinct valueasglossary FROM custom_fields WHERE docid=m.docid and name='subcategory') as subcategoryid,
       (SELECT distinct valueasglossary FROM custom_fields WHERE docid=m.docid and name='category') as categoryid,
       (SELECT distinct value FROM custom_fields WHERE docid=m.docid and name='name') as lotname,
        viewtext1 AS customer,
        viewtext2 AS purchasemethod,
        viewtext3 AS deliveryregion,
       (SELECT distinct valueasnumber FROM custom_fields WHERE docid=m.docid and name='plannedsum') as plannedsum,
       (SELECT distinct value FROM custom_fields WHERE docid=m.docid and name='sumintenderdocumentation') as sumintenderdocumentation,
        to_char(viewdate, 'DD-MM-YYYY') as enddate,
       (SELECT distinct value FROM custom_fields WHERE docid=m.docid and name='sourceurl') as sourceurl
 FROM maindocs m
 WHERE """

					   // Every optional filter ends in 'and ', so the fixed date clause appended
					   // last always completes the WHERE.
					   if (sqlPlannedSum) {
						   sqlQuery += """
	  docid in (
	   SELECT docid FROM custom_fields WHERE docid = m.docid and name = 'plannedsum' and ${sqlPlannedSum}
	  ) and """
					   }

					   if (sqlDeliveryRegion) {
						   sqlQuery += """
	  docid in (
	   SELECT docid FROM custom_fields WHERE docid = m.docid and name = 'deliveryregion' and valueasglossary in (${sqlDeliveryRegion})
	  ) and """
					   }
					   if (sqlCustomers) {
						   sqlQuery += """
	  docid in (
	   SELECT docid FROM custom_fields WHERE docid = m.docid and name = 'customer' and valueasglossary in (${sqlCustomers})
	  ) and """
					   }
					   // Category and tag filters are OR-ed inside one parenthesised group, so a
					   // lot matches if it is in a chosen category or subcategory, or if its name
					   // matches the tags full-text query.
					   if (categorysList || tags) sqlQuery += """
	  ("""
					   // Stored category ids are split on commas, blanks are dropped and each id
					   // is parsed as an integer before being joined back into the IN list; a
					   // non-numeric id throws, and the catch below skips that recipient.
					   if (categorysList) sqlQuery += """
	   docid in (
	    SELECT docid FROM custom_fields WHERE docid = m.docid and (name in ('category','subcategory') and valueasglossary in (${categorysList.split(',')*.trim().findAll { it }.collect { Integer.parseInt(it) }.join(',')}))
	   ) """
					   // 'or' is emitted only when the category branch precedes it inside the
					   // group.
					   if (tags) sqlQuery += """ ${categorysList ? 'or' : ''}
	   docid in (
	    SELECT distinct docid FROM custom_fields, to_tsquery('${tags}') qq where docid = m.docid and name = 'name' and fts @@ qq
	   ) """
					   if (categorysList || tags) sqlQuery += """
	  ) and """
					   // excludecontainstags switches the name full-text match from required to
					   // forbidden.
					   if (containstags) sqlQuery += """
	  docid ${excludecontainstags ? "not in" : "in"} (
	   SELECT distinct docid FROM custom_fields, to_tsquery('${containstags}') qq where docid = m.docid and name = 'name' and fts @@ qq
	  ) and """
					   // sourceurl-exclude likewise switches the website filter between in and not
					   // in.
					   if (sourceurlRecipient) {
						   sqlQuery += """
	  docid ${sourceurlRecipientExclude ? "not in" : "in"} (
	   SELECT docid FROM custom_fields WHERE docid = m.docid and name = 'website' and value in (${sourceurlRecipient})
	  ) and """
					   }

					   // A lot stays listed while its closing date plus enddatecorrection days is
					   // on or after endDate; with a correction of 2, a lot that closed two days
					   // before endDate still appears. Sorting by category then subcategory lets
					   // the loop below emit each heading once per group.
					   sqlQuery += """
	  ${sqlRegDate} and (date(viewdate) + (${enddatecorrection})) >= '${endDate}' and form = 'lot'
  ORDER BY category, subcategory, lotname"""

					   // Test mode prints the recipient's filters and the full query to stdout.
					   if (testmode) {
						   println """recipient ${rid}: ${recipient}
		recipient name: ${recipientname}
		enddatecorrection: $enddatecorrection
		endDate: $endDate

		categorysList: ${categorysList}
		delivery region: ${sqlDeliveryRegion}
		tags: ${tags}
		sum: ${summin}/${summax}
		containstags: ${excludecontainstags ? "not in" : "in"} (${containstags})
		customers: ${sqlCustomers}
		sourceurlRecipient: ${sourceurlRecipientExclude ? "not in" : "in"} (${sourceurlRecipient})"""
						   println sqlQuery
					   }

					   // the previous recipient's statement, with its result set, is closed first
					   statement?.close()
					   statement = connection.createStatement()
					   resultSet = statement.executeQuery(sqlQuery)

					   // Counters and group keys restart for each recipient, and 0 means no group
					   // seen yet, so the first row opens a category and a subcategory unless its
					   // ids are 0.
					   iCollCount = 0
					   catid = 0
					   subcatid = 0

					   while (resultSet.next()) {
						  iCollCount++

						  docid = resultSet.getInt('docid')
						  sourceurl = resultSet.getString('sourceurl')
						  // The section is chosen per row, so one category can appear in both the
						  // general and the public-procurement sections.
						  isgoszak = sourceurl.indexOf(goszakup_url) != -1

						  // A new category resets the contents flags of both sections, so each
						  // section lists the category on its own first row for it.
						  if (catid != resultSet.getInt('categoryid')) {
							  catid = resultSet.getInt('categoryid')
							  anchor_cat_link = 'mailing_cat_' + catid
							  isgoszakanchorcat = false
							  issubcatanchorcat = false
						  }

						  // Category and subcategory names are read only when the subcategory id
						  // changes, and a new subcategory resets both sections' heading flags.
						  if (subcatid != resultSet.getInt('subcategoryid')) {
							  subcatid = resultSet.getInt('subcategoryid')
							  category = resultSet.getString('category')
							  subcategory = resultSet.getString('subcategory')

							  anchor_subcat_link = 'mailing_subcat_' + subcatid

							  isgoszaktitle = false
							  issubcattitle = false
						  }

						  // Each flag pair makes the contents entry and heading row appear once
						  // per group per section; public-procurement anchors carry a _gz suffix
						  // so they don't collide with general-section anchors built from the same
						  // ids.
						  if (isgoszak) {

							  if (!isgoszakanchorcat) {
								 isgoszakanchorcat = true
								 bodyGosZakAnchorContents.append("<a href=\"#${anchor_cat_link}_gz\">${resultSet.getString('category')}</a><br/>")
							  }

							  if (!isgoszaktitle) {
								 isgoszaktitle = true
								 bodyGosZakAnchorContents.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;- <a href=\"#${anchor_subcat_link}_gz\">${subcategory}</a><br/>")
								 bodyGosZak.append('<tr><td colspan="6" style="text-indent:30px;border-top:2px solid #CCC;word-wrap:break-word;background-color:#EDF2F5;">')
								 bodyGosZak.append("<div style=\"float:right;\"><a href=\"#mailing_contents\">к оглавлению ↑</a></div><a name=\"${anchor_cat_link}_gz\"></a><a name=\"${anchor_subcat_link}_gz\"></a>")
								 bodyGosZak.append("Категория: <b>${category}</b><br/>Подкатегория: <b>${subcategory}</b></td></tr>")
							  }
						  } else {

							  if (!issubcatanchorcat) {
								 issubcatanchorcat = true
								 bodyAnchorContents.append("<a href=\"#${anchor_cat_link}\">${resultSet.getString('category')}</a><br/>")
							  }

							  if (!issubcattitle) {
								 issubcattitle = true
								 bodyAnchorContents.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;- <a href=\"#${anchor_subcat_link}\">${subcategory}</a><br/>")
								 body.append('<tr><td colspan="6" style="text-indent:30px;border-top:2px solid #CCC;word-wrap:break-word;background-color:#EDF2F5;">')
								 body.append("<div style=\"float:right;\"><a href=\"#mailing_contents\">к оглавлению ↑</a></div><a name=\"${anchor_cat_link}\"></a><a name=\"${anchor_subcat_link}\"></a>")
								 body.append("Категория: <b>${category}</b><br/>Подкатегория: <b>${subcategory}</b></td></tr>")
							  }
						  }

						  lotname = resultSet.getString('lotname')
						  customer = resultSet.getString('customer')
						  purchasemethod = resultSet.getString('purchasemethod')
						  deliveryregion = resultSet.getString('deliveryregion')

						  // The long purchase-method name is shortened to fit its narrow column.
						  if (purchasemethod.equals('Запрос ценовых предложений посредством электронных закупок')) {
							  purchasemethod = 'Запрос ценовых'
						  }

						  sumintenderdocumentation = resultSet.getString('sumintenderdocumentation')
						  // A sumintenderdocumentation value of "1" replaces the amount with a
						  // note that the sum is in the tender documentation.
						  if (sumintenderdocumentation.equals("1")) {
							  plannedsum = "в конкурсной документации"
						  } else {
							  plannedsum = resultSet.getString('plannedsum')
							  if (plannedsum != null) {
								  // A space is inserted after each digit that is followed by whole
								  // groups of three digits up to a non-digit or the end, so
								  // 1234567 becomes 1 234 567 and 1234567.50 becomes 1 234 567.50.
								  plannedsum = plannedsum.replaceAll("(\\d)(?=(\\d\\d\\d)+([^\\d]|\$))", "\$1 ")
							  } else {
								  plannedsum = ''
							  }
						  }
						  // A non-blank source URL turns the lot name into a link; otherwise the
						  // plain name is shown.
						  sourceurl = sourceurl.trim().length() ? "<a href=\"${sourceurl}\">${lotname}</a>" : "${lotname}"
						  enddate = resultSet.getString('enddate')

						  if (isgoszak) {
							  //сборка GOSZAK ТАБЛИЦЫ
							  bodyGosZak.append("<tr id=\"ai_doc${docid}\"><td style=\"border-top:1px solid #CCC;border-right:1px solid #CCC;word-wrap:break-word;\">${customer}</td>")
							  bodyGosZak.append("<td style=\"border-top:1px solid #CCC;border-right:1px solid #CCC;word-wrap:break-word;\">${sourceurl}</td>")
							  bodyGosZak.append("<td style=\"border-top:1px solid #CCC;border-right:1px solid #CCC;\">${purchasemethod}</td>")
							  bodyGosZak.append("<td style=\"border-top:1px solid #CCC;border-right:1px solid #CCC;\">${plannedsum}</td>")
							  bodyGosZak.append("<td style=\"border-top:1px solid #CCC;border-right:1px solid #CCC;\">${deliveryregion}</td>")
							  bodyGosZak.append("<td style=\"border-top:1px solid #CCC;\">${enddate}</td></tr>")
						  } else {
							  //сборка ТЕЛА ТАБЛИЦЫ
							  body.append("<tr id=\"ai_doc${docid}\"><td style=\"border-top:1px solid #CCC;border-right:1px solid #CCC;word-wrap:break-word;\">${customer}</td>")
							  body.append("<td style=\"border-top:1px solid #CCC;border-right:1px solid #CCC;word-wrap:break-word;\">${sourceurl}</td>")
							  body.append("<td style=\"border-top:1px solid #CCC;border-right:1px solid #CCC;\">${purchasemethod}</td>")
							  body.append("<td style=\"border-top:1px solid #CCC;border-right:1px solid #CCC;\">${plannedsum}</td>")
							  body.append("<td style=\"border-top:1px solid #CCC;border-right:1px solid #CCC;\">${deliveryregion}</td>")
							  body.append("<td style=\"border-top:1px solid #CCC;\">${enddate}</td></tr>")
						  }
					   }

					   // Only recipients with at least one matching lot get mail and count toward
					   // mailingRecipientCount.
					   if (iCollCount) {
						  mailingRecipientCount++

						  //сборка ТЕЛА
						  mailBody = "<a name=\"mailing_contents\"></a><font color=\"#000080\" size=\"3\">Уважаемый(ая) ${recipientname},<br/>\n\t\t\t\t\t\t\t\t\t\tПредоставляем вам информацию о проводимых конкурсах и тендерах на ${todatestr}.</font><hr>\n\t\t\t\t\t\t\t\t\t\t<div style=\"font-size:13px;font-family:Arial;\">${bodyAnchorContents}"

						  //если В результате формирования оглавления была найдена подходящая гос. закупка
						  if (bodyGosZak.length()) {
							  mailBody += "<div><b>${goszakup_title}</b></div>${bodyGosZakAnchorContents}"
						  }

						  mailBody += '</div><hr>'

						  if (body.length()) {
							  mailBody += "${bodyHeader} ${body}</table>"
						  }

						  if (bodyGosZak.length()) {
							  mailBody += "<h3>${goszakup_title}</h3>${bodyHeader} ${bodyGosZak}</table>"
						  }

						  mailBody += "${bodyFooter}"

						  // Live mode mails the recipient's addresses and logs the send, while
						  // test mode sends the same body to test_recipient with [testmode] in the
						  // subject; both record the recipient's addresses in the controller
						  // summary.
						  if (!testmode) {
							  ma.sendMail(recipient, "[$currdate] $msgSubject $todatestr (лотов $iCollCount) от mailing.example", "${mailBody}")
							  controllerrecipientMsg += "<div>${recipient}, лотов: $iCollCount</div>"
							  AppEnv.logger.normalLogEntry("handler.bgz.mailing.ProviderMailingNew > [$currdate] $msgSubject $todatestr (лотов $iCollCount)")
						  } else {
							  ma.sendMail(test_recipient, "[$currdate] [testmode] $msgSubject $todatestr (лотов $iCollCount) от mailing.example", "${mailBody}")
							  println "[$currdate] $todatestr лотов $iCollCount"
							  controllerrecipientMsg += "<div>${recipient}, лотов: $iCollCount</div>"
						  }

						  responseMsg += "${recipient} лотов ${iCollCount}\n"
					   }

					   // The stored time advances even when no lots matched, so the next
					   // step-by-time run starts where this run started.
					   if (!testmode && pmMailingStepByTime) {
						   recipdoc.addDateField("lastmailingnewtime", pmHandlerExecTime)
						   recipdoc.save("[observer]")
					   }
				   } catch (Exception e) {
					   AppEnv.logger.errorLogEntry("${e}")
					   e.printStackTrace()
					   ma.sendMail(test_recipient, msgError, "${e}")
					   controllerrecipientMsg += "<div>Ошибка: ${recipient}</div>"
				   }
			   }

			   // The summary goes out only when there are controllers and at least one line to
			   // report, headed by mailed/selected counts such as 3 / 5; in test mode it is sent
			   // to test_recipient, and the controller list only gates it.
			   if (!testmode) {
				   if (controllerrecipient.size() && controllerrecipientMsg.length() > 0) {
					   controllerrecipientMsg = "<p>Получили рассылку всего: $mailingRecipientCount / $allRecipientCount</p>\n\t\t\t\t\t\t${controllerrecipientMsg}"
					   ma.sendMail(controllerrecipient, "[$currdate] $msgNotify $todatestr", controllerrecipientMsg)
				   }
			   } else {
				   if (controllerrecipient.size() && controllerrecipientMsg.length() > 0) {
					   controllerrecipientMsg = "<p>Получили рассылку всего: $mailingRecipientCount / $allRecipientCount</p>\n\t\t\t\t\t\t${controllerrecipientMsg}"
					   ma.sendMail(test_recipient, "[$currdate] testmode $msgNotify $todatestr", controllerrecipientMsg)
				   }
			   }
			   // The caller gets the per-recipient list, or the no-lots message when nobody was
			   // mailed, wrapped in CDATA so its characters are not parsed as markup.
			   if (responseMsg.length()) responseMsg = responseMsgTitle + responseMsg; else responseMsg = responseMsgNoMailing
			   msgBox("<![CDATA[${responseMsg}]]>", "resp")
			} else msgBox("no recipient document", "resp")
		} catch (Exception e) {
			// Errors outside the per-recipient loop, such as reading settings, getting the
			// connection or parsing ids, end the run with an 'error' response.
			ma.sendMail(test_recipient, msgError, "${e}")
			AppEnv.logger.errorLogEntry("${e}")
			e.printStackTrace()
			msgBox("error", "resp")
		} finally {
			// The last recipient's statement is closed and the connection returned; the null-safe
			// calls cover a failure before either was created.
			statement?.close()
			dbPool?.returnConnection(connection)
		}
	}
}
