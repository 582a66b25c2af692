/*
 * Sends each auto-mailing recipient an HTML email listing lots whose closing date fell in a recent
 * window and whose status is no longer 'announced', filtered by that recipient's saved criteria.
 * doHandler first reads the settings glossary documents for the on/off switch, test mode and test
 * addresses. It then collects controller emails from employees with the controllerMailing role.
 * For each recipient document it builds a parameterized SQL query from the stored filters, then
 * walks the ordered rows into two tables, goszakup lots and all others, each with its own table of
 * contents, and sends the mail. In live mode it then stamps the send time on the document. A
 * summary goes to the controllers at the end, and the single pooled connection kept in an instance
 * field is returned in finally.
 */
package bgz.handler.operator.mailing

import bgz.form.FormUtil
import kz.flabs.appenv.AppEnv
import kz.flabs.dataengine.IDBConnectionPool
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

import java.sql.Connection
import java.sql.ResultSet
import java.sql.Statement
import java.text.DateFormat
import java.text.SimpleDateFormat

/**
 * Scheduled handler whose instance fields hold the pooled connection and the latest statement and
 * result set, so the finally block can return the connection whichever path the method leaves by.
 */
class SchedulerMailingResult extends _DoHandler {
  private static String TAG = "SchedulerMailingResult"

  private IDBConnectionPool dbPool

  /**
   * Taken once per run, shared by every recipient's query, and handed back to dbPool in the
   * finally block.
   */
  private Connection connection

  /**
   * Overwritten by each recipient's query, so after the loop only the last recipient's result set
   * is referenced here.
   */
  private ResultSet resultSet

  private Statement statement

  public void doHandler(_Session session, Map<String, String[]> formData, String lang) {
    println "run: ${TAG}"
	// Defaults used when no settings document exists: mailing on, test mode on, and every mail
	// redirected to test_recipient.
	Boolean testmode = true
	Boolean mailingstatus = true
	def test_recipient = ["tester@mail.example"]
	// Set from the settings document; keeps its previous value when that field does not parse as
	// an integer.
	def enddatecorrection = 0

	System.out.println("*** formData: " + formData)
	def cdb = session.getCurrentDatabase()
	def ma = session.getMailAgent()
	// Access set used both to look up recipient documents and, through "[observer]", to save them.
	Set complexUserID = ["[observer]"]

	SimpleDateFormat sqlDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
	DateFormat dftodatestr = new SimpleDateFormat("dd.MM.yyyy")
	DateFormat df = new SimpleDateFormat("yyyy-MM-dd")

	//Получим текущую дату и вычислим дату за прошлый день
  Date today = new Date()
	Calendar calend = Calendar.getInstance()
  calend.setTime(today)
  // Moves the calendar back one day; calend then supplies both the default window start and the
  // date shown in subjects and greetings.
  calend.add(Calendar.DAY_OF_MONTH, -1)

	Calendar calendNext = Calendar.getInstance()
  calendNext.setTime(today)

	//обозначим диапазон дат для выборки
	String strDateCurr = df.format(calend.getTime())
	// With strDateCurr as yesterday and strDateNext as today in yyyy-MM-dd form, the closing-date
	// filter "valueasdate >= yesterday and < today" covers exactly the previous calendar day.
	String strDateNext = df.format(calendNext.getTime())

	String todatestr = dftodatestr.format(calend.getTime())

	def recipient = []
	def controllerrecipient = []
	int allRecipientCount = 0
	Integer mailingRecipientCount = 0

	String controllerrecipientMsg = ""

	String recipientname = null

	// "%tF %<tR" prints the run's date and hour:minute from the same argument (the "<" reuses it);
	// this prefixes every subject.
	String currdate = String.format("%tF %<tR", today)

	String sf = null
	String sqlQuery = null
	Integer iCollCount = 0

	Integer summin = 0
	Integer summax = 0

	def tags = null
	def containstags=null
	Boolean excludecontainstags = false

	def categorysList = null
	def sqlCustomers = null
	def sourceurlRecipient = null
	Boolean sourceurlRecipientExclude = false
	def sqlDeliveryRegion = null
	String sqlPlannedSum = null
	String sqlClosingDateTime = null

	String lotname = null
	String category = null
	String subcategory = null
	String customer = null
	String purchasemethod = null
	String deliveryregion = null
	String sourceurl = null
	String plannedsum = null
	String sumintenderdocumentation = null
	String winnersum = null
	String winner = null

	String goszakup_title = "Гос. закупки РК"
	// A lot counts as goszakup when its sourceurl contains this host, and it then goes into the
	// separate section titled goszakup_title.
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
	// Ordinary lots fill bodyAnchorContents and body, goszakup lots fill bodyGosZakAnchorContents
	// and bodyGosZak; header and footer are built once and shared by both tables.
	StringBuilder bodyAnchorContents = new StringBuilder()
	StringBuilder bodyHeader = new StringBuilder()
  StringBuilder body = new StringBuilder()
	StringBuilder bodyFooter = new StringBuilder()

	StringBuilder bodyGosZakAnchorContents = new StringBuilder()
  StringBuilder bodyGosZak = new StringBuilder()

  Boolean pmMailingStepByTime = null
  def pmLastMailingTime = null
  // Fixed once at start so the window end used in step-by-time queries and the
  // lastmailingresulttime stamp saved afterwards are the same instant, making consecutive windows
  // meet exactly.
  Date pmHandlerExecTime = new Date()
	String msgError = "sheduler mailing result error"
	String msgNotify = "Уведомление о рассылке итогов на"
	String msgSubject = "Рассылка обновлений по итогам закупок на"
	String msgNoNotify = "Handler [sheduler mailing result] отработал, но рассылки не было"

	try{

		//читаем параметры из документа-настроек, если такой документ присутсвует
		def glMailingOptDoc = cdb.getGlossaryDocs("settings", "form = 'settings'")
		// Every settings document is applied in turn, so if several exist the values of the last
		// one win.
		glMailingOptDoc.each{ doc->
		  mailingstatus = doc.getValueString("mailingstatus") == "on"
		  testmode = doc.getValueString("mailingmode") == "test"
		  if(doc.getValueString("testrecipient").length()){
			// Splits on comma or semicolon, so "a@x;b@y" becomes two test addresses.
			test_recipient = doc.getValueString("testrecipient").split(',|;').toList()
		  }

		  try{
			enddatecorrection = Integer.parseInt(doc.getValueString("enddatecorrection"))
		  }catch (Exception e) {
			// This return leaves only the closure call for the current settings document; since
			// parsing is its last step, nothing else is skipped.
			return
		  }
		}

		//если авт.рассылка отключена - выход
		if(!mailingstatus){
		  AppEnv.logger.normalLogEntry("mailing status off/автоматическая рассылка отключена")
		  return
		}

		dbPool = session.getCurrentDatabase().dataBase.getConnectionPool()
		connection = dbPool.getConnection()

  // Keeps the default window, because strDateCurr and strDateNext are reassigned for step-by-time
  // recipients and must be restored for the next one.
  String dateCurr = strDateCurr
  String dateNext = strDateNext

        // Six header cells, matching the six cells appended for every lot row; the same header
        // opens both tables.
        bodyHeader.append("<table width=\"100%\" cellspacing=\"0\" cellpadding=\"4\" border=\"0\" style=\"border:1px solid #CCC;font-size:13px;font-family:Arial;\">")
        bodyHeader.append("<tr style=\"background-color:#FF9393;color:#FFF;font-weight:bold;text-align:center;\">")
        bodyHeader.append("<td style=\"border-bottom:2px solid #CCC;border-right:1px solid #CCC;\">Заказчик</td>")
        bodyHeader.append("<td style=\"border-bottom:2px solid #CCC;border-right:1px solid #CCC;\" width=\"22%\">Наименование</td>")
        bodyHeader.append("<td style=\"border-bottom:2px solid #CCC;border-right:1px solid #CCC;\" width=\"15%\">Метод закупки</td>")
        bodyHeader.append("<td style=\"border-bottom:2px solid #CCC;border-right:1px solid #CCC;\" width=\"5%\">Запланиро-<br />ванная сумма</td>")
        bodyHeader.append("<td style=\"border-bottom:2px solid #CCC;border-right:1px solid #CCC;\" width=\"5%\">Сумма победителя</td>")
        bodyHeader.append("<td style=\"border-bottom:2px solid #CCC;\" width=\"7%\">Победитель закупки</td></tr>")


		bodyFooter.append("<p align=\"right\" style=\"margin-top:5px;padding:4px;background-color:#F2F5FA;border:1px solid #D5E0F0;\">\n\t\t\t\t\t\t\t\t\tВсегда к вашим услугам,<br/>\"TenderNews\"<br/>\nг.Примерск 000000, ул.Примерная, 1<br/>")
		bodyFooter.append("Телефон: 8 (000) 000 00 00<br/>8 (000) 000 00 01<br/>\n\t\t\t\t\t\t\t\tE-mail: <a href=\"mailto:info@tendernews.example\">info@tendernews.example</a>")
		bodyFooter.append("<br/><br/><a href=\"http://twitter.com/#!/TenderNews\" target=\"_blank\" style=\"text-decoration:none;\">\n\t\t\t\t\t\t\t\t<span style=\"background-color:#FFF;border:1px solid #96E5E9;color:#3EA5B9;font-family:'Trebuchet MS';font-weight:600;padding:0 2px;\">twitter</span>\n\t\t\t\t\t\t\t  </a><a href=\"http://www.facebook.com/TenderNews\" target=\"_blank\" style=\"text-decoration:none;\">\n\t\t\t\t\t\t\t\t<span style=\"background-color:#FFF;border:1px solid #3F7AB3;color:#3C5FAC;font-family:'Trebuchet MS';font-weight:600;padding:0 2px;\">facebook</span>\n\t\t\t\t\t\t\t  </a><br/><a href=\"http://tendernews.example\">Получение и установка ЭЦП( Электронно-цифровая подпись),\n\t\t\t\t\t\t\t  \t\t\tподготовка тендерной документации, статистика по компаниям победителям.</a>")
		bodyFooter.append("<p>Для изменения параметров рассылки\n\t\t\t\t\t\t\t\t\t<a href=\"http://tendernews.example:38772/TenderNews/Provider?type=static&id=mailing\">tendernews.example</a>\n\t\t\t\t\t\t\t\t\tили свяжитесь с нашим менеджером</p></p>")
   //получим ид док-та - получателя (настройка авто рассылки)
		sf = "form = 'recipient' and mailingmode = 'auto' and trackresults#number = 1"

		// Zero matches skips all per-recipient work and the controller summary and only logs a
		// message.
		def recipientDocIDs = cdb.getAllDocumentsIDsByCondition(sf, 896, complexUserID, "[observer]")
		allRecipientCount = recipientDocIDs.size()
		if(allRecipientCount != 0){

		  def recipdoc = null
		  def struct = session.getStructure()
		  def allEmp = struct.getAllEmployers()
		  // Collects every employee holding the role; the list may stay empty.
		  for(emp in allEmp) {
		    if (emp.hasRole("controllerMailing")) {
		      controllerrecipient.add(emp.getEmail())
		    }
		  }
		  struct = null

		  // Each recipient runs in its own try, so one failure is reported and the loop moves on
		  // to the next document.
		  recipientDocIDs.each{ rid ->
		    try{

		    	// These buffers are declared outside the closure, so they are recreated here or
		    	// the previous recipient's rows and contents would leak into this mail.
		    	body = new StringBuilder("")
          bodyGosZak = new StringBuilder("")

          bodyAnchorContents = new StringBuilder("")
          bodyAnchorContents.append("<div><b>Оглавление</b></div>")

          bodyGosZakAnchorContents = new StringBuilder("")

					sqlPlannedSum = ""
					sqlClosingDateTime = ""
          strDateCurr = dateCurr
          strDateNext = dateNext

		      recipdoc = cdb.getDocumentByID(rid)

          // With step-by-time on and a stored time other than empty or "0", the window runs from
          // the last send time to this run's start, with time of day, instead of the previous day.
          pmMailingStepByTime = recipdoc.getValueString("mailingstepbytime") == "1"
          if(pmMailingStepByTime){
            pmLastMailingTime = recipdoc.getValueString("lastmailingresulttime").trim()
            if(pmLastMailingTime && pmLastMailingTime != "0"){
              Date td = FormUtil.getDateFromString("dd.MM.yyyy kk:mm:ss", pmLastMailingTime)
              strDateCurr = sqlDateformat.format(td)
              strDateNext = sqlDateformat.format(pmHandlerExecTime)
            }
          }

		      recipient = recipdoc.getValueString("email").split(',|;').toList()
		      recipientname = recipdoc.getValueString("name")

		      categorysList = recipdoc.getValueString("categorys").trim()
		      // "12, 15,," becomes [12, 15]; a non-numeric entry throws, and the per-recipient
		      // catch reports it.
		      def categoryIds = categorysList ? categorysList.split(',')*.trim().findAll{ it }.collect{ Integer.valueOf(it) } : []

		      //тут должен быть список ид-ов (glossary)
		      sqlDeliveryRegion = SqlUtil.listToSqlIN(recipdoc.getValue("deliveryregion"), ",", "")
		      sqlCustomers = SqlUtil.listToSqlIN(recipdoc.getValue("customer"), ",", "")

		      // The tags and containstags strings are later bound as the to_tsquery argument.
		      tags = SqlUtil.strToSqlIN(recipdoc.getValueString("tags"), ',', '|', "", true)
		      containstags  = SqlUtil.strToSqlIN(recipdoc.getValueString("containstags"), ',', '|', "", true)
		      excludecontainstags = FormUtil.getValueInt(recipdoc, "excludecontainstags")!=0 ? true : false

		      // sourceurlRecipient only decides whether the source filter is added; the values
		      // actually bound come from sourceurlList, split on ";".
		      sourceurlRecipient = SqlUtil.strToSqlIN(recipdoc.getValueString("sourceurl"), ";", ",", "'", false)
		      def sourceurlList = recipdoc.getValueString("sourceurl").split(";")*.trim().findAll{ it }

		      sourceurlRecipientExclude = FormUtil.getValueInt(recipdoc, "sourceurl-exclude")!=0 ? true : false

		      summin = FormUtil.getValueInt(recipdoc, "summin")
		      summax = FormUtil.getValueInt(recipdoc, "summax")
		      // Example: summin 1000 and summax 0 give "valueasnumber >= 1000"; both zero leave
		      // sqlPlannedSum empty and add no sum filter.
		      if(summin>0 && summax>0) sqlPlannedSum = "(valueasnumber >= ${summin} and valueasnumber <= ${summax})"
		      else if(summin>0) sqlPlannedSum = "valueasnumber >= ${summin}"
		      else if(summax>0) sqlPlannedSum = "valueasnumber <= ${summax}"

			sqlClosingDateTime = "(valueasdate >= '${strDateCurr}' and valueasdate < '${strDateNext}')"

			// Values must be added in the order their placeholders appear: categories, tags,
			// containstags, then sources.
			def sqlParams = []

		      // One row per lot: category, subcategory and winner names resolve through glossary
		      // by stored id, while customer, purchase method and region come from maindocs
		      // viewtext columns.
		      sqlQuery = """
SELECT m.docid,
       (SELECT viewtext FROM glossary WHERE docid=(SELECT distinct valueasglossary FROM custom_fields WHERE docid=m.docid and name='category')) as category,
       (SELECT viewtext FROM glossary WHERE docid=(SELECT distinct valueasglossary FROM custom_fields WHERE docid=m.docid and name='subcategory')) as subcategory,
       (SELECT distinct valueasglossary FROM custom_fields WHERE docid=m.docid and name='subcategory') as subcategoryid,
       (SELECT distinct valueasglossary FROM custom_fields WHERE docid=m.docid and name='category') as categoryid,
       (SELECT distinct value FROM custom_fields WHERE docid=m.docid and name='name') as lotname,
       (SELECT distinct value FROM custom_fields WHERE docid=m.docid and name='status') as status,
        viewtext1 AS customer,
        viewtext2 AS purchasemethod,
        viewtext3 AS deliveryregion,
       (SELECT distinct valueasnumber FROM custom_fields WHERE docid=m.docid and name='plannedsum') as plannedsum,
       (SELECT distinct value FROM custom_fields WHERE docid=m.docid and name='sumintenderdocumentation') as sumintenderdocumentation,
       (SELECT distinct value FROM custom_fields WHERE docid=m.docid and name='winnersum') as winnersum,
       (SELECT viewtext FROM glossary WHERE docid=(SELECT distinct valueasglossary FROM custom_fields WHERE docid=m.docid and name='winner')) as winner,
       (SELECT distinct value FROM custom_fields WHERE docid=m.docid and name='sourceurl') as sourceurl
 FROM maindocs m
 WHERE """

		//заплан сумма
		if(sqlPlannedSum)

			// Each optional fragment ends in "and", so the fixed closing-date, status and form
			// conditions appended later always complete the WHERE clause.
			sqlQuery +="""
	  docid in (
	   SELECT docid FROM custom_fields WHERE docid = m.docid and name = 'plannedsum' and ${sqlPlannedSum}
	  ) and """

		//регион поставки (ид из глоссария)
		if(sqlDeliveryRegion)

			sqlQuery +="""
	  docid in (
	   SELECT docid FROM custom_fields WHERE docid = m.docid and name = 'deliveryregion' and valueasglossary in (${sqlDeliveryRegion})
	  ) and """

	  	//заказчик (ид из глоссария)
	  	if(sqlCustomers)

			sqlQuery +="""
	  docid in (
	   SELECT docid FROM custom_fields WHERE docid = m.docid and name = 'customer' and valueasglossary in (${sqlCustomers})
	  ) and """

	  	//категрия или тэг (вхождение)
		if(categorysList || tags)

			// Categories and tags are grouped in parentheses and ORed, so a lot passes if it is in
			// a listed category or subcategory or if its name matches the tags.
			sqlQuery +="""
	  ("""

	  	//список категорий
		if(categorysList){

			sqlQuery +="""
	   docid in (
	    SELECT docid FROM custom_fields WHERE docid = m.docid and (name in ('category','subcategory') and valueasglossary in (${categoryIds.collect{ "?" }.join(",")}))
	   ) """
			sqlParams.addAll(categoryIds)
		}

		//полнотекст по строке тэгов (вхождение)
		if(tags){

			// "or" is written only when the category fragment precedes it, which keeps the
			// parenthesized group valid when only tags are set.
			sqlQuery +=""" ${categorysList?"or":""}
	   docid in (
	    SELECT distinct docid FROM custom_fields, to_tsquery(?) qq where docid = m.docid and name = 'name' and fts @@ qq
	   ) """
			sqlParams.add(tags.toString())
		}

		if(categorysList || tags)

			sqlQuery += """
	  ) and """

		//полнотекст по строке тэгов (вхождение или исключение)
		if(containstags){

          // The flag turns the contains-tags match into an exclusion: lots whose name matches are
          // dropped instead of required.
          sqlQuery +="""
	  docid ${excludecontainstags?"not in":"in"} (
	   SELECT distinct docid FROM custom_fields, to_tsquery(?) qq where docid = m.docid and name = 'name' and fts @@ qq
	  ) and """
          sqlParams.add(containstags.toString())
		}

	  	//источник
	  	if(sourceurlRecipient && sourceurlList){

			// Matches the lot's 'website' field against the listed values exactly, included or
			// excluded per the flag.
			sqlQuery +="""
	  docid ${sourceurlRecipientExclude?"not in":"in"} (
	   SELECT docid FROM custom_fields WHERE docid = m.docid and name = 'website' and value in (${sourceurlList.collect{ "?" }.join(",")})
	  ) and """
			sqlParams.addAll(sourceurlList)
		}

      // Only lots closing inside the window and with a status other than 'announced' are reported,
      // which is what makes this a results mailing.
      sqlQuery += """
	  docid in (
            SELECT docid FROM custom_fields WHERE docid=m.docid and name='closingdatetime' and ${sqlClosingDateTime}
	  ) and
	  docid in (
            SELECT docid FROM custom_fields WHERE docid=m.docid and name='status' and value != 'announced'
	  ) and """

      // Ordering by category, subcategory and lot name keeps each group's rows together, which the
      // heading logic in the loop depends on.
      sqlQuery += """
	  regdate != lastupdate and
	  form = 'lot'
  ORDER BY category, subcategory, lotname"""

      // Test mode prints the recipient's filters and the final SQL to the console.
      if(testmode){
		println """recipient ${rid}: ${recipient}
		recipient name: ${recipientname}
		enddatecorrection: ${enddatecorrection}

		categorysList: ${categorysList}
		delivery region: ${sqlDeliveryRegion}
		tags: ${tags}
		sum: ${summin}/${summax}
		containstags: ${excludecontainstags?"not in":"in"} (${containstags})
		customers: ${sqlCustomers}
		sourceurlRecipient: ${sourceurlRecipientExclude?"not in":"in"} (${sourceurlRecipient})"""
		println sqlQuery
      }


			def preparedStatement = connection.prepareStatement(sqlQuery)
			// JDBC parameters are 1-based, hence i + 1.
			sqlParams.eachWithIndex{ p, i -> preparedStatement.setObject(i + 1, p) }
			statement = preparedStatement
			resultSet = preparedStatement.executeQuery()
			iCollCount = 0

		// Reset to 0 so the first row with a non-zero id opens a new category and subcategory.
		catid = 0
		subcatid = 0
      while ( resultSet.next() ) {
      	iCollCount++

		docid = resultSet.getInt("docid")
		sourceurl = resultSet.getString("sourceurl")
        isgoszak = sourceurl.indexOf(goszakup_url)!=-1?true:false

      	// A new category resets the TOC-link flags of both sections, so each category is linked at
      	// most once per section.
      	if(catid!=resultSet.getInt("categoryid")){
      		catid = resultSet.getInt("categoryid")
      		anchor_cat_link="tendernews_cat_"+catid

      		isgoszakanchorcat=false
      		issubcatanchorcat=false
      	}

      	// A new subcategory reloads the names and resets the heading flags, so each subcategory
      	// gets one heading row per section.
      	if(subcatid != resultSet.getInt("subcategoryid")){

      		subcatid = resultSet.getInt("subcategoryid")
            category = resultSet.getString("category")
            subcategory = resultSet.getString("subcategory")

            anchor_subcat_link="tendernews_subcat_"+subcatid

            isgoszaktitle=false
            issubcattitle=false
        }

        if(isgoszak){
            if(!isgoszakanchorcat){
                isgoszakanchorcat = true
                // Goszakup anchors carry a "_gz" suffix, keeping them distinct from the same
                // category's anchors in the ordinary table.
                bodyGosZakAnchorContents.append("<a href=\"#${anchor_cat_link}_gz\">${resultSet.getString("category")}</a><br/>")
            }

            if(!isgoszaktitle){
               isgoszaktitle=true

               bodyGosZakAnchorContents.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;- <a href=\"#${anchor_subcat_link}_gz\">${subcategory}</a><br/>")

               bodyGosZak.append("<tr><td colspan=\"6\" style=\"text-indent:30px;border-top:2px solid #CCC;word-wrap:break-word;background-color:#EDF2F5;\">")
               // The right-floated link jumps back to the tendernews_contents anchor at the top of
               // the mail.
               bodyGosZak.append("<div style=\"float:right;\"><a href=\"#tendernews_contents\">к оглавлению ↑</a></div><a name=\"${anchor_cat_link}_gz\"></a><a name=\"${anchor_subcat_link}_gz\"></a>")
               bodyGosZak.append("Категория: <b>${category}</b><br/>Подкатегория: <b>${subcategory}</b></td></tr>")
            }
        }else{
			//стандартные
            if(!issubcatanchorcat){
                issubcatanchorcat = true
                bodyAnchorContents.append("<a href=\"#${anchor_cat_link}\">${resultSet.getString("category")}</a><br/>")
            }

            if(!issubcattitle){
               issubcattitle=true

               bodyAnchorContents.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;- <a href=\"#${anchor_subcat_link}\">${subcategory}</a><br/>")

               body.append("<tr><td colspan=\"6\" style=\"text-indent:30px;border-top:2px solid #CCC;word-wrap:break-word;background-color:#EDF2F5;\">")
               body.append("<div style=\"float:right;\"><a href=\"#tendernews_contents\">к оглавлению ↑</a></div><a name=\"${anchor_cat_link}\"></a><a name=\"${anchor_subcat_link}\"></a>")
               body.append("Категория: <b>${category}</b><br/>Подкатегория: <b>${subcategory}</b></td></tr>")
            }
        }

		lotname = resultSet.getString("lotname")
        customer = resultSet.getString("customer")
        purchasemethod = resultSet.getString("purchasemethod")
        deliveryregion = resultSet.getString("deliveryregion")
			// The long electronic price-request method name is shortened to keep the narrow column
			// readable.
			if(purchasemethod.equals("Запрос ценовых предложений посредством электронных закупок"))
				purchasemethod = "Запрос ценовых"
        sumintenderdocumentation = resultSet.getString("sumintenderdocumentation")
        	// A value of "1" means the sum is given in the tender documentation, so that text
        	// replaces the number.
        	if(sumintenderdocumentation.equals("1"))
        		plannedsum = "в конкурсной документации"
        	else{
        		plannedsum = resultSet.getString("plannedsum")
        			if(plannedsum!=null)
        				// Inserts a space before each trailing group of three digits: "1234567.89"
        				// becomes "1 234 567.89".
        				plannedsum = plannedsum.replaceAll("(\\d)(?=(\\d\\d\\d)+([^\\d]|\$))", "\$1 ")
        			else
        				plannedsum = ""
        	}

        // Same digit grouping as plannedsum; a null winner sum becomes an empty cell.
        winnersum = resultSet.getString("winnersum")?.replaceAll("(\\d)(?=(\\d\\d\\d)+([^\\d]|\$))", "\$1 ") ?: ""

        // From here sourceurl holds HTML: the lot name linked to its source, or the bare name when
        // the URL is blank.
        sourceurl = sourceurl.trim().length()?"<a href=\"${sourceurl}\">${lotname}</a>":"${lotname}"

        winner = resultSet.getString("winner")
        // Unless the winner text is exactly "0", a prolonged, cancelled or failed status replaces
        // it with the matching Russian label.
        if(!winner || winner != "0"){
        	if(resultSet.getString("status")=="prolonged") winner = "продлен"
        	else if(resultSet.getString("status")=="cancelled") winner = "отменен"
        	else if(resultSet.getString("status")=="failed") winner = "несостоявшийся"
        }
        // The row lands in the section chosen by isgoszak, tagged with an id built from the lot's
        // docid.
        if(isgoszak){

            bodyGosZak.append("<tr id=\"ai_doc${docid}\"><td style=\"border-top:1px solid #CCC;border-right:1px solid #CCC;word-wrap:break-word;\">${customer}</td>")
            bodyGosZak.append("<td style=\"border-top:1px solid #CCC;border-right:1px solid #CCC;word-wrap:break-word;\">${sourceurl}</td>")
            bodyGosZak.append("<td style=\"border-top:1px solid #CCC;border-right:1px solid #CCC;\">${purchasemethod}</td>")
            bodyGosZak.append("<td style=\"border-top:1px solid #CCC;border-right:1px solid #CCC;\">${plannedsum}</td>")
            bodyGosZak.append("<td style=\"border-top:1px solid #CCC;border-right:1px solid #CCC;\">${winnersum}</td>")
            bodyGosZak.append("<td style=\"border-top:1px solid #CCC;\">${winner}</td></tr>")

        }else{
            body.append("<tr id=\"ai_doc${docid}\"><td style=\"border-top:1px solid #CCC;border-right:1px solid #CCC;word-wrap:break-word;\">${customer}</td>")
            body.append("<td style=\"border-top:1px solid #CCC;border-right:1px solid #CCC;word-wrap:break-word;\">${sourceurl}</td>")
            body.append("<td style=\"border-top:1px solid #CCC;border-right:1px solid #CCC;\">${purchasemethod}</td>")
            body.append("<td style=\"border-top:1px solid #CCC;border-right:1px solid #CCC;\">${plannedsum}</td>")
            body.append("<td style=\"border-top:1px solid #CCC;border-right:1px solid #CCC;\">${winnersum}</td>")
            body.append("<td style=\"border-top:1px solid #CCC;\">${winner}</td></tr>")
        }

        }//end WHILE SQL


		//send resume
		if(iCollCount){
        	mailingRecipientCount ++
			mailBody =

			"""<a name="tendernews_contents"></a><font color="#000080" size="3">Уважаемый(ая) ${recipientname},<br/>
										Предоставляем вам информацию об итогах проводимых конкурсов и тендеров на ${todatestr}.</font><hr>
										<div style="font-size:13px;font-family:Arial;">${bodyAnchorContents}"""
			if(bodyGosZak.length()){
				mailBody += """<div><b>${goszakup_title}</b></div>${bodyGosZakAnchorContents}"""
			}
			mailBody += """</div><hr>"""

			if(body.length()){
				mailBody += """${bodyHeader} ${body}</table>"""
			}

			if(bodyGosZak.length()){
				mailBody += """<h3>${goszakup_title}</h3>${bodyHeader} ${bodyGosZak}</table>"""
			}

			mailBody += """${bodyFooter}"""

			// Live mode mails the recipient's own addresses; test mode sends the same body to
			// test_recipient with a [testmode] subject tag.
			if(!testmode){
			  ma.sendMail(recipient, "[${currdate}] ${msgSubject} ${todatestr} (лотов ${iCollCount}) от tendernews.example", "${mailBody}")
			  controllerrecipientMsg += "<div>${recipient}, лотов: ${iCollCount}</div>"
			  AppEnv.logger.normalLogEntry("handler.bgz.mailing.SchedulerMailingResult > [${currdate}] ${msgSubject} ${todatestr} (лотов ${iCollCount})")
			}else{
			  ma.sendMail(test_recipient, "[${currdate}] [testmode] ${msgSubject} ${todatestr} (лотов ${iCollCount}) от tendernews.example", "${mailBody}")
			  println "[${currdate}] ${todatestr} лотов ${iCollCount}"
			  controllerrecipientMsg += "<div>${recipient}, лотов: ${iCollCount}</div>"
			}
		}

		// Saved in live mode even when no lots matched, so the next step-by-time window starts at
		// this run.
		if(!testmode){
			recipdoc.addDateField("lastmailingresulttime", pmHandlerExecTime)
			recipdoc.save("[observer]")
		}

		}catch (Exception e) {
		  // An exception skips the timestamp save, so a step-by-time recipient's next window still
		  // starts from the older time.
		  AppEnv.logger.errorLogEntry("${e}")
		  e.printStackTrace()
		  ma.sendMail(test_recipient, msgError, "${e}")

		  controllerrecipientMsg += "<div>Ошибка: ${recipient}</div>"
		}
		}// end foreach

		// The summary reports recipients mailed over recipient documents found, followed by one
		// line per mailed or failed recipient.
		if(!testmode){
			if(controllerrecipient.size() && controllerrecipientMsg.length()>0){
				controllerrecipientMsg = "<p>Получили рассылку всего: ${mailingRecipientCount} / ${allRecipientCount}</p>\n\t\t\t\t\t\t${controllerrecipientMsg}"
				ma.sendMail(controllerrecipient, "[${currdate}] ${msgNotify} ${todatestr}", controllerrecipientMsg)
			}else
				ma.sendMail(controllerrecipient, "[${currdate}] ${msgNotify} ${todatestr}", msgNoNotify)
		}else{
			// In test mode the summary goes to test_recipient, while the no-mailing notice still
			// goes to the controller list.
			if(controllerrecipient.size() && controllerrecipientMsg.length()>0){
				controllerrecipientMsg = "<p>Получили рассылку всего: ${mailingRecipientCount} / ${allRecipientCount}</p>\n\t\t\t\t\t\t${controllerrecipientMsg}"
				ma.sendMail(test_recipient, "[${currdate}] testmode ${msgNotify} ${todatestr}", controllerrecipientMsg)
			}else
			ma.sendMail(controllerrecipient, "[${currdate}] testmode ${msgNotify} ${todatestr}", msgNoNotify)
		}
		}else AppEnv.logger.normalLogEntry("no recipient document with mailing mode auto")

	}catch (Exception e) {
	  // Catches failures outside the per-recipient try, such as reading settings, getting the
	  // connection or sending the summary.
	  ma.sendMail(test_recipient, msgError, "${e}")
	  AppEnv.logger.errorLogEntry("${e}")
	  e.printStackTrace()
	}finally{
	  // The ?. is needed because dbPool is still null when the method returned before taking a
	  // connection.
	  dbPool?.returnConnection(connection)
	}
  }//end doHandler
}
