/*
 * Runs as a scheduled handler that emails each recipient document in automatic mailing mode an
 * HTML digest of lot documents registered in a time window, filtered by that recipient's saved
 * preferences. It first reads the settings glossary documents for the on/off switch, test mode,
 * test addresses and end-date correction. It then collects the addresses of employees with the
 * controllerMailing role. For each recipient it builds and runs a parameterized query and walks
 * the rows, which come sorted by category and subcategory, splitting them into two tables: lots
 * whose source URL contains goszakup.gov.kz, and all others. One pooled connection serves every
 * recipient, and a summary goes to the controllers at the end, or to the test addresses in test
 * mode.
 */
package bgz.handler.operator.mailing

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Statement
import java.text.DateFormat
import java.text.SimpleDateFormat

import kz.flabs.appenv.AppEnv
import kz.flabs.dataengine.IDBConnectionPool
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

import bgz.form.FormUtil

/**
 * Every step happens inside doHandler; the class keeps only the database handles that its finally
 * block must release.
 */
class SchedulerMailingNew extends _DoHandler {

	static private String TAG = "SchedulerMailingNew"
	/**
	 * These are fields rather than locals so the finally block can close the last statement and
	 * return the connection, whichever path ended the run; statement always refers to the most
	 * recently prepared query.
	 */
	private IDBConnectionPool dbPool
	private Connection connection
	private ResultSet resultSet
	private Statement statement

	void doHandler(_Session session, Map<String,String[]> formData, String lang) {
		println ("run: $TAG")
		// These defaults apply until a settings document overrides them, so with no settings
		// document the handler still runs, but only in test mode, mailing the test address.
		Boolean testmode = true
		Boolean mailingstatus = true
		def test_recipient = ["test@mailer.example"]
		def enddatecorrection = 0
		System.out.println("*** formData: " + formData)

		def cdb = session.getCurrentDatabase()
		def ma = session.getMailAgent()
		// Document reads and the final save run under the "[observer]" identity.
		Set complexUserID = ["[observer]"]
		SimpleDateFormat sqlDateformat =  new SimpleDateFormat('yyyy-MM-dd HH:mm:ss')
		DateFormat dftodatestr = new SimpleDateFormat("dd.MM.yyyy")
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd")
		Date today = new Date()
		// calend is moved back one day, so by default the window is yesterday inclusive to today
		// exclusive; todatestr shows yesterday's date in dd.MM.yyyy form in subjects and
		// greetings.
		Calendar calend = Calendar.getInstance()
		calend.setTime(today)
		calend.add(Calendar.DAY_OF_MONTH, -1)

		Calendar calendNext = Calendar.getInstance()
		calendNext.setTime(today)

		String strDateCurr = df.format(calend.getTime())
		String strDateNext = df.format(calendNext.getTime())
		String todatestr = dftodatestr.format(calend.getTime())
		def recipient = []
		def controllerrecipient = []
		int allRecipientCount = 0
		Integer mailingRecipientCount = 0
		String controllerrecipientMsg = ""
		String recipientname = null
		// %tF gives the date as yyyy-MM-dd and %<tR reuses the same argument for the 24-hour HH:mm
		// time; it prefixes every subject line.
		String currdate = String.format("%tF %<tR", today)
		String sf = null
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
		/** Lot Document Fields */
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
		String goszakup_title = "Гос. закупки РК"
		String goszakup_url = "goszakup.gov.kz"
		String anchor_cat_link = ""
		String anchor_subcat_link = ""
		Integer subcatid = 0
		Integer catid = 0
		Integer docid = null
		Boolean isgoszak = false
		Boolean isgoszakanchorcat = false
		Boolean issubcatanchorcat = false
		Boolean isgoszaktitle = false
		Boolean issubcattitle = false
		String mailBody = ""

		StringBuilder bodyAnchorContents = new StringBuilder()
		StringBuilder bodyHeader = new StringBuilder()
		StringBuilder body = new StringBuilder()
		StringBuilder bodyFooter = new StringBuilder()
		StringBuilder bodyGosZakAnchorContents = new StringBuilder()
		StringBuilder bodyGosZak = new StringBuilder()

		Boolean pmMailingStepByTime = null
		def pmLastMailingTime = null
		// Captured once, before any recipient is processed, so the same instant serves as each
		// recipient's window end and as their new lastmailingnewtime. The next run therefore
		// starts exactly where this one stopped.
		Date pmHandlerExecTime = new Date()
		String msgError = "sheduler mailing new error"
		String msgNotify = "Уведомление о рассылке обновлений на"
		String msgSubject = "Рассылка обновлений о проводимых конкурсах и тендерах на"
		String msgNoNotify = "Handler [sheduler mailing new] отработал, но рассылки не было"

		try {
			def glMailingOptDoc = cdb.getGlossaryDocs("settings", "form = 'settings'")

			// When several settings documents match, each overwrites the values in turn, so the
			// last one read wins.
			glMailingOptDoc.each {
				mailingstatus = it.getValueString("mailingstatus") == "on"
				testmode = it.getValueString("mailingmode") == "test"
				// An empty setting has length 0, which Groovy treats as false, keeping the current
				// test list; otherwise the value is split on commas or semicolons.
				if (it.getValueString("testrecipient").length()) {
					test_recipient = it.getValueString("testrecipient").split(",|;").toList()
				}
				try {
					enddatecorrection = Integer.parseInt(it.getValueString("enddatecorrection"))
				} catch(Exception err) {
					// a missing or non-numeric setting keeps the current correction
				}

			}

			// Returning here inside the try still runs the finally block; no connection has been
			// taken yet, so nothing is returned to the pool.
			if ( !mailingstatus ) {
				AppEnv.logger.normalLogEntry("mailing status off/автоматическая рассылка отключена")
				return
			}

			dbPool = session.getCurrentDatabase().dataBase.getConnectionPool()

			connection = dbPool.getConnection()
			// Unchanged copies of the default window; the per-recipient variables are reset from
			// these because step-by-time recipients overwrite them.
			String dateCurr = strDateCurr
			String dateNext = strDateNext
			String endDate = strDateCurr

			// The header row is built once and reused for both tables, so it appears twice when a
			// recipient gets both ordinary and goszakup lots.
			bodyHeader.append("""<table width="100%" cellspacing="0" cellpadding="4" border="0" style="border:1px solid #CCC;font-size:13px;font-family:Arial;">""")
			bodyHeader.append("""<tr style="background-color:#2A5B9D;color:#FFF;font-weight:bold;text-align:center;">""")
			bodyHeader.append("""<td style="border-bottom:2px solid #CCC;border-right:1px solid #CCC;">Заказчик</td>""")
			bodyHeader.append("""<td style="border-bottom:2px solid #CCC;border-right:1px solid #CCC;" width="22%">Наименование</td>""")
			bodyHeader.append("""<td style="border-bottom:2px solid #CCC;border-right:1px solid #CCC;" width="15%">Метод закупки</td>""")
			bodyHeader.append("""<td style="border-bottom:2px solid #CCC;border-right:1px solid #CCC;" width="5%">Запланиро-<br />ванная сумма</td>""")
			bodyHeader.append("""<td style="border-bottom:2px solid #CCC;border-right:1px solid #CCC;" width="15%">Регион поставки</td>""")
			bodyHeader.append("""<td style="border-bottom:2px solid #CCC;" width="7%">Дата окончания<br />приема заявок</td></tr>""")

			bodyFooter.append("""<p align="right" style="margin-top:5px;padding:4px;background-color:#F2F5FA;border:1px solid #D5E0F0;">
									Всегда к вашим услугам,<br/>"Tender Portal"<br/>
г.Город 000000, ул.Примерная, 1<br/>""")
			bodyFooter.append("""Телефон: 8 (000) 000 00 00<br/>8 (000) 000 00 01<br/>
								E-mail: <a href="mailto:info@tenders.example">info@tenders.example</a>""")
			bodyFooter.append("""<br/><br/><a href="http://twitter.com/#!/TenderPortal" target="_blank" style="text-decoration:none;">
								<span style="background-color:#FFF;border:1px solid #96E5E9;color:#3EA5B9;font-family:'Trebuchet MS';font-weight:600;padding:0 2px;">twitter</span>
							  </a><a href="http://www.facebook.com/TenderPortal" target="_blank" style="text-decoration:none;">
								<span style="background-color:#FFF;border:1px solid #3F7AB3;color:#3C5FAC;font-family:'Trebuchet MS';font-weight:600;padding:0 2px;">facebook</span>
							  </a><br/><a href="http://tenders.example">Получение и установка ЭЦП( Электронно-цифровая подпись),
							  			подготовка тендерной документации, статистика по компаниям победителям.</a>""")
			bodyFooter.append("""<p>Для изменения параметров рассылки
									<a href="http://tenders.example:38772/TenderPortal/Provider?type=static&id=mailing">tenders.example</a>
									или свяжитесь с нашим менеджером</p></p>""")

			sf = "form = 'recipient' and mailingmode = 'auto'"

			def recipientDocIDs = cdb.getAllDocumentsIDsByCondition(sf, 896, complexUserID, "[observer]")
			allRecipientCount = recipientDocIDs.size()

			// With no recipients the handler returns before any controller summary is sent.
			if (allRecipientCount == 0) {
				AppEnv.logger.normalLogEntry("no recipient document with mailing mode auto")
				return
			}

			def recipdoc = null
			def struct = session.getStructure()
			def allEmp = struct.getAllEmployers()
			// Controller addresses are gathered once and used only for the closing summary.
			for (emp in allEmp) {
				if (emp.hasRole("controllerMailing")) {
					controllerrecipient.add(emp.getEmail())
				}
			}
			struct = null
			// Each recipient runs in its own try/catch, so a failure logs the error, mails it to
			// the test addresses, marks the recipient in the summary and moves on to the next
			// recipient.
			recipientDocIDs.each { rid ->
				try {
					// All per-recipient builders and parameters are reset here; otherwise one
					// recipient's lots would leak into the next recipient's letter.
					body = new StringBuilder("")
					bodyGosZak = new StringBuilder("")
					bodyAnchorContents = new StringBuilder("")
					bodyAnchorContents.append("""<div><b>Оглавление</b></div>""")
					bodyGosZakAnchorContents = new StringBuilder("")
					def sqlParams = []
					sqlPlannedSum = ""
					sqlRegDate = ""
					strDateCurr = dateCurr
					strDateNext = dateNext
					endDate = dateCurr
					recipdoc = cdb.getDocumentByID(rid)
					// In step-by-time mode the window runs from the stored last mailing moment to
					// this run's start, at full timestamp precision, and endDate becomes the date
					// part of that last mailing. An empty or "0" value keeps the default one-day
					// window.
					pmMailingStepByTime = recipdoc.getValueString("mailingstepbytime") == "1"
					if (pmMailingStepByTime) {
						pmLastMailingTime = recipdoc.getValueString("lastmailingnewtime").trim()
						if (pmLastMailingTime && pmLastMailingTime != "0") {
							// The stored value is read with the pattern dd.MM.yyyy kk:mm:ss, where
							// kk counts hours from 1 to 24.
							Date td = FormUtil.getDateFromString("dd.MM.yyyy kk:mm:ss", pmLastMailingTime)
							strDateCurr = sqlDateformat.format(td)
							strDateNext = sqlDateformat.format(pmHandlerExecTime)
							endDate = df.format(td)
						}
					}
					recipient = recipdoc.getValueString("email").split(",|;").toList()
					recipientname = recipdoc.getValueString("name")
					categorysList = recipdoc.getValueString("categorys").trim()
					// Each of these filter values is tested for Groovy truth below; an empty or
					// null result drops that filter from the query.
					sqlDeliveryRegion = SqlUtil.listToSqlIN(recipdoc.getValue("deliveryregion"), ",", "")
					sqlCustomers = SqlUtil.listToSqlIN(recipdoc.getValue("customer"), ",", "")
					tags = SqlUtil.strToSqlIN(recipdoc.getValueString("tags"), ",", "|", "", true)
					containstags = SqlUtil.strToSqlIN(recipdoc.getValueString("containstags"), ",", "|", "", true)
					excludecontainstags = FormUtil.getValueInt(recipdoc, "excludecontainstags") != 0
					sourceurlRecipient = SqlUtil.strToSqlIN(recipdoc.getValueString("sourceurl"), ';', ',', '\'', false)
					sourceurlRecipientExclude = FormUtil.getValueInt(recipdoc, "sourceurl-exclude") != 0

					summin = FormUtil.getValueInt(recipdoc, "summin")
					summax = FormUtil.getValueInt(recipdoc, "summax")

					// Example: summin 1000 and summax 0 gives "valueasnumber >= 1000"; both zero
					// leaves sqlPlannedSum empty and no sum filter is added.
					if (summin > 0 && summax > 0) {
						sqlPlannedSum = """(valueasnumber >= $summin and valueasnumber <= $summax)"""
					} else if(summin > 0) {
						sqlPlannedSum = """valueasnumber >= $summin"""
					} else if(summax > 0) {
						sqlPlannedSum = """valueasnumber <= $summax"""
					}

					// Half-open interval: a lot registered exactly at the window end falls into
					// the next run's window instead.
					sqlRegDate = """regdate >= '$strDateCurr' and regdate < '$strDateNext'"""

					// Every optional filter below appends a clause ending in "and", so the fixed
					// date-and-form clause at the end must always come last to close the chain.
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

					if (sqlPlannedSum) {
						sqlQuery += """
	  docid in (
	   SELECT docid FROM custom_fields WHERE docid = m.docid and name = 'plannedsum' and $sqlPlannedSum
	  ) and """
					}
					if (sqlDeliveryRegion) {
						sqlQuery += """
	  docid in (
	   SELECT docid FROM custom_fields WHERE docid = m.docid and name = 'deliveryregion' and valueasglossary in ($sqlDeliveryRegion)
	  ) and """
					}

					if (sqlCustomers) {
						sqlQuery += """
	  docid in (
	   SELECT docid FROM custom_fields WHERE docid = m.docid and name = 'customer' and valueasglossary in ($sqlCustomers)
	  ) and """
					}
					// Categories and tags are wrapped in one pair of parentheses so they are ORed
					// with each other while still ANDed with the other filters.
					if (categorysList || tags) {
						sqlQuery += """
	  ("""
					}

					if (categorysList) {
						// The list must be comma-separated integers; a non-numeric entry throws
						// and sends this recipient into the error branch. Example: "12, 15" yields
						// "?,?" placeholders and parameters 12 and 15.
						def categoryIds = categorysList.split(",").collect { Integer.parseInt(it.trim()) }
						sqlQuery += """
	   docid in (
	    SELECT docid FROM custom_fields WHERE docid = m.docid and (name in ('category','subcategory') and valueasglossary in (${categoryIds.collect { '?' }.join(',')}))
	   ) """
						// sqlParams must follow the placeholder order in the text: category ids
						// first, then tags, then containstags.
						sqlParams.addAll(categoryIds)
					}
					if (tags) {
						// "or" is inserted only when a category clause already precedes the tag
						// clause inside the parentheses.
						sqlQuery += " ${categorysList ? 'or' : ''}"
						sqlQuery += """
	   docid in (
	    SELECT distinct docid FROM custom_fields, to_tsquery(?) qq where docid = m.docid and name = 'name' and fts @@ qq
	   ) """
						sqlParams.add(tags.toString())
					}
					if (categorysList || tags) {
						sqlQuery += """
	  ) and """
					}
					// The same full-text match as the tags filter, but outside the OR group, and
					// turned into "not in" when excludecontainstags is set.
					if (containstags) {
						sqlQuery += """
	  docid ${excludecontainstags ? "not in" : "in"} (
	   SELECT distinct docid FROM custom_fields, to_tsquery(?) qq where docid = m.docid and name = 'name' and fts @@ qq
	  ) and """
						sqlParams.add(containstags.toString())
					}
					// Matches the website field against the list and, like containstags, flips to
					// "not in" when the exclude flag is set.
					if (sourceurlRecipient) {
						sqlQuery += """
	  docid ${sourceurlRecipientExclude ? "not in" : "in"} (
	   SELECT docid FROM custom_fields WHERE docid = m.docid and name = 'website' and value in ($sourceurlRecipient)
	  ) and """
					}
					// A lot stays only if its deadline shifted forward by enddatecorrection days
					// is not before endDate. Example: with correction 2, a lot whose deadline is
					// two days before endDate still qualifies.
					sqlQuery += """
	  $sqlRegDate and (date(viewdate) + ($enddatecorrection)) >= '$endDate' and form = 'lot'
  ORDER BY category, subcategory, lotname"""
					// Test mode prints each recipient's filters and the final query for checking.
					if (testmode) {
						println("recipient $rid: $recipient\n\t\trecipient name: $recipientname\n\t\tenddatecorrection: $enddatecorrection\n\t\tendDate: $endDate\n\n\t\tcategorysList: $categorysList\n\t\tdelivery region: $sqlDeliveryRegion\n\t\ttags: $tags\n\t\tsum: $summin/$summax\n\t\tcontainstags: ${excludecontainstags ? "not in" : "in"} ($containstags)\n\t\tcustomers: $sqlCustomers\n\t\tsourceurlRecipient: ${sourceurlRecipientExclude ? "not in" : "in"} ($sourceurlRecipient)")
						println(sqlQuery)
					}

					// the previous recipient's statement, with its result set, is closed first
					statement?.close()
					PreparedStatement preparedStatement = connection.prepareStatement(sqlQuery)
					// JDBC parameter indexes start at 1, hence i + 1.
					sqlParams.eachWithIndex { p, i -> preparedStatement.setObject(i + 1, p) }
					statement = preparedStatement
					resultSet = preparedStatement.executeQuery()
					// catid and subcatid start at 0, so the first row always counts as a new
					// category and subcategory.
					iCollCount = 0
					catid = 0
					subcatid = 0
					while (resultSet.next()) {
						iCollCount++
						docid = resultSet.getInt("docid")
						sourceurl = resultSet.getString("sourceurl")
						// Decided per row, so lots of one subcategory can be split across both
						// tables.
						isgoszak = sourceurl.indexOf(goszakup_url) != -1
						// A new category clears both table-of-contents flags, so the category link
						// is written once in each section where it has lots.
						if (catid != resultSet.getInt("categoryid")) {
							catid = resultSet.getInt("categoryid")
							anchor_cat_link = "aikona_cat_" + catid
							isgoszakanchorcat = false
							issubcatanchorcat = false
						}
						// A new subcategory clears both heading flags, so each table gets at most
						// one heading row per subcategory.
						if (subcatid != resultSet.getInt("subcategoryid")) { //writing subcategory row
							subcatid = resultSet.getInt("subcategoryid")
							category = resultSet.getString("category")
							subcategory = resultSet.getString("subcategory")
							anchor_subcat_link = "aikona_subcat_" + subcatid
							isgoszaktitle = false
							issubcattitle = false
						}

						// Goszakup anchors carry a "_gz" suffix so the two tables can hold the
						// same category without their anchor names clashing.
						if (isgoszak) { //category contents
							if (!isgoszakanchorcat) {
								isgoszakanchorcat = true
								bodyGosZakAnchorContents.append("""<a href="#${anchor_cat_link}_gz">${resultSet.getString("category")}</a><br/>""")
							}
							if (!isgoszaktitle) {  //writing subcategory anchor
								isgoszaktitle = true
								bodyGosZakAnchorContents.append("""&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;- <a href="#${anchor_subcat_link}_gz">${subcategory}</a><br/>""")
								bodyGosZak.append("""<tr><td colspan="6" style="text-indent:30px;border-top:2px solid #CCC;word-wrap:break-word;background-color:#EDF2F5;">""")
								bodyGosZak.append("""<div style="float:right;"><a href="#aikona_contents">к оглавлению ↑</a></div><a name="${anchor_cat_link}_gz"></a><a name="${anchor_subcat_link}_gz"></a>""")
								bodyGosZak.append("""Категория: <b>${category}</b><br/>Подкатегория: <b>${subcategory}</b></td></tr>""")
							}
						} else {
							if (!issubcatanchorcat) {
								issubcatanchorcat = true
								bodyAnchorContents.append("""<a href="#${anchor_cat_link}">${resultSet.getString("category")}</a><br/>""")
							}
							if (!issubcattitle) {  //writing subcategory anchor
								issubcattitle = true
								bodyAnchorContents.append("""&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;- <a href="#${anchor_subcat_link}">${subcategory}</a><br/>""")
								body.append("""<tr><td colspan="6" style="text-indent:30px;border-top:2px solid #CCC;word-wrap:break-word;background-color:#EDF2F5;">""")
								body.append("""<div style="float:right;"><a href="#aikona_contents">к оглавлению ↑</a></div><a name="${anchor_cat_link}"></a><a name="${anchor_subcat_link}"></a>""")
								body.append("""Категория: <b>${category}</b><br/>Подкатегория: <b>${subcategory}</b></td></tr>""")
							}
						}

						lotname = resultSet.getString("lotname")
						customer = resultSet.getString("customer")
						purchasemethod = resultSet.getString("purchasemethod")
						deliveryregion = resultSet.getString("deliveryregion")
						// The long electronic price-request method name is shortened to fit the
						// narrow column.
						if (purchasemethod.equals("Запрос ценовых предложений посредством электронных закупок")) {
							purchasemethod = "Запрос ценовых"
						}
						sumintenderdocumentation = resultSet.getString("sumintenderdocumentation")
						// The value "1" means the sum is given in the tender documents, so that
						// label replaces the number.
						if (sumintenderdocumentation.equals("1")) {
							plannedsum = "в конкурсной документации"
						} else {
							plannedsum = resultSet.getString("plannedsum")
							// A missing sum leaves the cell empty; otherwise spaces are added
							// between digit groups, e.g. "1234567.89" becomes "1 234 567.89".
							if (plannedsum != null) {
								// добавить пробел как разделитель разрядов
								plannedsum = plannedsum.replaceAll(/(\d)(?=(\d\d\d)+([^\d]|$))/, '$1 ')
							} else {
								plannedsum = ""
							}
						}
						// A blank URL leaves the lot name as plain text; otherwise the name links
						// to the source.
						sourceurl = sourceurl.trim().length() ? """<a href="${sourceurl}">${lotname}</a>""" : """${lotname}"""
						enddate = resultSet.getString("enddate")

						if (isgoszak) {
							bodyGosZak.append("""<tr id="ai_doc${docid}"><td style="border-top:1px solid #CCC;border-right:1px solid #CCC;word-wrap:break-word;">${customer}</td>""")
							bodyGosZak.append("""<td style="border-top:1px solid #CCC;border-right:1px solid #CCC;word-wrap:break-word;">${sourceurl}</td>""")
							bodyGosZak.append("""<td style="border-top:1px solid #CCC;border-right:1px solid #CCC;">${purchasemethod}</td>""")
							bodyGosZak.append("""<td style="border-top:1px solid #CCC;border-right:1px solid #CCC;">${plannedsum}</td>""")
							bodyGosZak.append("""<td style="border-top:1px solid #CCC;border-right:1px solid #CCC;">${deliveryregion}</td>""")
							bodyGosZak.append("""<td style="border-top:1px solid #CCC;">${enddate}</td></tr>""")
						} else {
							body.append("""<tr id="ai_doc${docid}"><td style="border-top:1px solid #CCC;border-right:1px solid #CCC;word-wrap:break-word;">${customer}</td>""")
							body.append("""<td style="border-top:1px solid #CCC;border-right:1px solid #CCC;word-wrap:break-word;">${sourceurl}</td>""")
							body.append("""<td style="border-top:1px solid #CCC;border-right:1px solid #CCC;">${purchasemethod}</td>""")
							body.append("""<td style="border-top:1px solid #CCC;border-right:1px solid #CCC;">${plannedsum}</td>""")
							body.append("""<td style="border-top:1px solid #CCC;border-right:1px solid #CCC;">${deliveryregion}</td>""")
							body.append("""<td style="border-top:1px solid #CCC;">${enddate}</td></tr>""")
						}
					}
					// Only recipients with at least one matching lot are counted and mailed. The
					// letter holds the greeting and contents, then the goszakup contents if any,
					// then each non-empty table and the footer.
					if (iCollCount) {
						mailingRecipientCount++
						mailBody = """<a name="aikona_contents"></a><font color="#000080" size="3">Уважаемый(ая) ${recipientname},<br/>
										Предоставляем вам информацию о проводимых конкурсах и тендерах на ${todatestr}.</font><hr>
										<div style="font-size:13px;font-family:Arial;">${bodyAnchorContents}"""
						if (bodyGosZak.length()) {
							mailBody += """<div><b>$goszakup_title</b></div>${bodyGosZakAnchorContents}"""
						}
						mailBody += """</div><hr>"""
						if (body.length()) {
							mailBody += """${bodyHeader} ${body}</table>"""
						}
						if (bodyGosZak.length()) {
							mailBody += """<h3>$goszakup_title</h3>${bodyHeader} ${bodyGosZak}</table>"""
						}

						mailBody+="""${bodyFooter}"""

						// In test mode the letter goes to the test addresses with a [testmode]
						// tag, but the summary still names the real recipient.
						if (!testmode) {
							ma.sendMail(recipient,"""[$currdate] ${msgSubject} ${todatestr} (лотов $iCollCount) от tenders.example""","${mailBody}")
							controllerrecipientMsg += """<div>${recipient}, лотов: $iCollCount</div>"""
							AppEnv.logger.normalLogEntry("""handler.bgz.mailing.SchedulerMailingNew > [$currdate] ${msgSubject} ${todatestr} (лотов $iCollCount)""")
						} else {
							ma.sendMail(test_recipient,"""[$currdate] [testmode] ${msgSubject} ${todatestr} (лотов $iCollCount) от tenders.example""","${mailBody}")
							println "[$currdate] ${todatestr} лотов $iCollCount"
							controllerrecipientMsg += """<div>${recipient}, лотов: $iCollCount</div>"""
						}

					}
					// The timestamp moves forward even when no lots matched, but never in test
					// mode, so test runs leave every window unchanged.
					if (!testmode) {
						recipdoc.addDateField("lastmailingnewtime", pmHandlerExecTime)
						recipdoc.save("[observer]")
					}
				} catch (Exception err) {
					AppEnv.logger.errorLogEntry("${err}")
					err.printStackTrace()
					ma.sendMail(test_recipient, msgError, "${err}")
					controllerrecipientMsg += """<div>Ошибка: ${recipient}</div>"""
				}
			}
			// The summary is sent when at least one recipient got mail or failed; otherwise the
			// controllers get the "no mailing" notice.
			if (!testmode) {
				if (controllerrecipient.size() && controllerrecipientMsg.length() > 0) {
					controllerrecipientMsg = """<p>Получили рассылку всего: $mailingRecipientCount / $allRecipientCount</p>
						${controllerrecipientMsg}"""
					ma.sendMail(controllerrecipient, """[$currdate] ${msgNotify} ${todatestr}""", controllerrecipientMsg)
				} else {
					ma.sendMail(controllerrecipient, """[$currdate] ${msgNotify} ${todatestr}""", msgNoNotify)
				}
			} else {
				// Test mode sends the same summary, or the same notice, to the test addresses
				// instead of the controllers.
				if (controllerrecipient.size() && controllerrecipientMsg.length() > 0) {
					controllerrecipientMsg = """<p>Получили рассылку всего: $mailingRecipientCount / $allRecipientCount</p>
						${controllerrecipientMsg}"""
					ma.sendMail(test_recipient, """[$currdate] testmode ${msgNotify} ${todatestr}""", controllerrecipientMsg)
				} else {
					ma.sendMail(test_recipient, """[$currdate] testmode ${msgNotify} ${todatestr}""", msgNoNotify)
				}
			}
		} catch (Exception e) {
			// Failures outside the per-recipient loop, such as reading settings or taking a
			// connection, end the run and are mailed to the test addresses.
			ma.sendMail(test_recipient, msgError, "${e}")
			AppEnv.logger.errorLogEntry("${e}")
			e.printStackTrace()
		} finally {
			// Closes the last recipient's statement and returns the connection; both are
			// null-guarded for runs that stopped before reaching the database.
			statement?.close()
			dbPool?.returnConnection(connection)
		}
	}
}
