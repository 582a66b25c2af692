/*
 * Runs a paged search over lot documents stored as maindocs rows with their custom_fields, and
 * returns the hits as an HTML table through msgBox. Filters come either from a saved document
 * named by the "key" form field or straight from form fields. They become SQL fragments spliced
 * into both a count query and a row query, while category ids and tag text go in as bound
 * parameters in the same order for both. The count runs only when the client sends no previous
 * count, and it sets the page count, page index and offset for the row query. The pooled
 * connection is returned in finally, and any error mails support and shows a generic message.
 */
package bgz.handler.cabinet.search

import bgz.form.FormUtil
import bgz.handler.operator.mailing.SqlUtil
import kz.flabs.appenv.AppEnv
import kz.flabs.dataengine.IDBConnectionPool
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Statement
import java.util.concurrent.TimeUnit

/**
 * The fields are set inside doHandler; keeping dbPool and connection on the instance lets the
 * finally block hand the connection back, and resultSet is reused for the count and then the row
 * query.
 */
class SearchDemo extends _DoHandler {
	/**
	 * Stays null if getting the pool throws, which is why the finally block uses a null-safe call.
	 */
	private IDBConnectionPool dbPool
	private Connection connection
	private ResultSet resultSet
	private Statement statement
	private Statement statement2

	public void doHandler(_Session session, Map<String, String[]> formData, String lang) {
		long startTime = System.currentTimeMillis()

		System.out.println("*** formData: "+formData)
		def cdb = session.getCurrentDatabase()
		def ma = session.getMailAgent()

		int summin = 0
		int summax = 0
		def tags = null
		def containstags = null
		boolean excludecontainstags = false
		def categorysList = null
		String deliveryregion = ""
		String plannedsum = ""

		String lotname
		String category
		String subcategory
		String customer
		String purchasemethod
		String sumintenderdocumentation
		String enddate
		int subcatid = 0
		int docid = 0
		// Used only as the subject of the support mail sent from the outer catch.
		String msgError = 'ExampleCorp [demo-search] error'
		int iCollCount = 0

		String sqlQuery = null
		String sqlSelectCount = ""
		String sqlWhere = ""
		String sqlStatusValue = ""
		String sqlFilterCurrentDate = ""
		String paramData = ""
		String response = null
		// Bound strings, added in the same order as their ? placeholders are appended to sqlWhere;
		// since sqlWhere goes into both queries, this one list binds correctly to either.
		List<String> whereParams = []

		StringBuilder bodyHeader = new StringBuilder()
		StringBuilder body = new StringBuilder()
		StringBuilder bodyFooter = new StringBuilder()
		bodyHeader.append("<div><table class=\"search_table table table-bordered table-condensed\">")
		bodyHeader.append("<tr><th style=\"min-width:22%;\">Наименование</th>")
		bodyHeader.append("<th width=\"15%\">Метод закупки</th>")
		bodyHeader.append("<th width=\"8%\">Запланиро-<br />ванная сумма</th>")
		bodyHeader.append("<th width=\"15%\">Регион поставки</th>")
		bodyHeader.append("<th width=\"7%\">Дата окончания<br />приема заявок</th></tr>")
		bodyFooter.append("</table></div>")

		try{
			dbPool = session.getCurrentDatabase().dataBase.getConnectionPool()
			connection = dbPool.getConnection()

			int prevResultCount = 0
			int pageCount = 0
			int currentPage = 0
			int sqlLimit = 20   // число строк на странице
			int sqlOffset = 0
			boolean searchOnlyActive = false
			// A count echoed back from the previous page; spaces are removed so "1 234" parses,
			// and any unparsable value falls back to 0, which forces a fresh count below.
			if (formData.get("prevcount") && formData.get("prevcount")[0].length()) {
				try {
					prevResultCount = formData.get("prevcount")[0].trim().replaceAll(" ","").toInteger()
				} catch (Exception ex){
					prevResultCount = 0
				}
			}
			// Sent 1-based by the client and converted to a 0-based index once the page count is
			// known.
			if (formData.get("page") && formData.get("page")[0].length()) {
				try {
					currentPage = formData.get("page")[0].trim().replaceAll(" ","").toInteger()
				} catch (Exception ex){
					currentPage = 0
				}
			}
			// Clamped to 20..50: 35 stays 35, 100 becomes 50, 5 becomes 20, and unparsable text
			// becomes 20.
			if (formData.get("countinpage") && formData.get("countinpage")[0].length()) {
				try {
					sqlLimit = formData.get("countinpage")[0].trim().replaceAll(" ","").toInteger()
					if (sqlLimit > 50)
						sqlLimit = 50
					else if (sqlLimit < 20)
						sqlLimit = 20
				} catch (Exception ex){
					sqlLimit = 20
				}
			}
			// Only the exact value "1" turns the active-only filter on.
			if (formData.get("search_only_active") && formData.get("search_only_active")[0].length()) {
				searchOnlyActive = formData.get("search_only_active")[0].trim() == "1"
			}
			// With a key, every filter is read from the saved document and form filter fields are
			// ignored; a non-numeric key throws and lands in the outer catch.
			if (formData.get("key") && formData.get("key")[0].length()>0) {
				int rid = formData.get("key")[0].toInteger()
				def recipdoc = cdb.getDocumentByID(rid)
				categorysList = recipdoc.getValueString("categorys").trim()
				deliveryregion = SqlUtil.listToSqlIN(recipdoc.getValue("deliveryregion"), ",", "")
				tags = SqlUtil.strToSqlIN(recipdoc.getValueString("tags"), ",", "|", "", true)
				containstags = SqlUtil.strToSqlIN(recipdoc.getValueString("containstags"), ",", "|", "", true)
				excludecontainstags = FormUtil.getValueInt(recipdoc, "excludecontainstags") == 1
				summin = FormUtil.getValueInt(recipdoc, "summin")
				summax = FormUtil.getValueInt(recipdoc, "summax")

			} else {
				if (formData.get("tags")) {
					tags = formData.get("tags")[0]
					tags = SqlUtil.strToSqlIN(tags, ",", "|", "", true)
				}
				if (formData.get("categorys")) {
					// в запрос попадают только идентификаторы и запятые
					categorysList = formData.get("categorys")[0].trim().replaceAll("[^\\d,]", "")
				}
				if (formData.get("deliveryregion")) {
					deliveryregion = SqlUtil.listToSqlIN(formData.get("deliveryregion"), ",", "")
				}
				if (formData.get("containstags")) {
					containstags = formData.get("containstags")[0]
					containstags = SqlUtil.strToSqlIN(containstags, ",", "|", "", true)
				}
				if (formData.get("excludecontainstags")) {
					excludecontainstags = formData.get("excludecontainstags")[0].trim() == "1"
				}
				if (formData.get("summin")) {
					try {
						summin = formData.get("summin")[0].trim().replaceAll(" ","").toInteger()
					} catch (Exception ex){
						summin = 0
					}
				}
				if (formData.get("summax")) {
					try {
						summax = formData.get("summax")[0].trim().replaceAll(" ","").toInteger()
					} catch (Exception ex){
						summax = 0
					}
				}
			}

			// Stripping leaves only digits and commas, e.g. "'12','15'" becomes "12,15"; the
			// second check drops the region filter if nothing is left.
			if (deliveryregion) {
				deliveryregion = deliveryregion.replaceAll("[^\\d,]", "")
			}
			if (deliveryregion) {
				deliveryregion = "and cf_dr.valueasglossary in (${deliveryregion})"
			}
			// A bound of zero or less means no bound, so summin 1000 with summax 0 gives only ">=
			// 1000".
			if (summin > 0 && summax > 0) {
				plannedsum = "and (cf_sum.valueasnumber >= ${summin} and cf_sum.valueasnumber <= ${summax})"
			}
			else if (summin > 0) {
				plannedsum = "and cf_sum.valueasnumber >= ${summin}"
			}
			else if (summax > 0) {
				plannedsum = "and cf_sum.valueasnumber <= ${summax}"
			}

			// Active-only needs status 'announced' and an end date not before today; otherwise any
			// non-empty status passes and the date line is empty.
			if (searchOnlyActive) {
				sqlStatusValue = "cf_status.value = 'announced'"
				sqlFilterCurrentDate = "date(m.viewdate) >= date(current_date) and"
			} else {
				sqlStatusValue = "cf_status.value != ''"
				sqlFilterCurrentDate = ""
			}

			// Filter fragments sit in the JOIN ON clauses, while the docid equalities tying each
			// joined field to m.docid sit in WHERE; the WHERE ends in "and" so sqlWhere and the
			// closing equalities can follow.
			sqlQuery = "\n" +
			"SELECT\n"+
					"  m.docid,\n"+
					"  (SELECT viewtext FROM glossary WHERE docid = cf_cat.valueasglossary) as category,\n"+
					"  (SELECT viewtext FROM glossary WHERE docid = cf_scat.valueasglossary) as subcategory,\n"+
					"  (cf_cat.valueasglossary) as categoryid,\n"+
					"  (cf_scat.valueasglossary) as subcategoryid,\n"+
					"  (cf_name.value) as lotname,\n"+
					"  viewtext1 AS customer,\n"+
					"  viewtext2 AS purchasemethod,\n"+
					"  viewtext3 AS deliveryregion,\n"+
					"  (cf_sum.valueasnumber) as plannedsum,\n"+
					"  (cf_sumintdoc.value) as sumintenderdocumentation,\n"+
					"  to_char(viewdate, 'DD-MM-YYYY') as enddate\n"+
					"FROM maindocs m\n" +
					"  inner JOIN custom_fields cf_status       ON cf_status.name = 'status' and ${sqlStatusValue}\n" +
					"  inner JOIN custom_fields cf_dr           ON cf_dr.name = 'deliveryregion' ${deliveryregion}\n" +
					"  inner JOIN custom_fields cf_sum          ON cf_sum.name = 'plannedsum' ${plannedsum}\n" +
					"  left JOIN custom_fields  cf_sumintdoc    ON cf_sumintdoc.docid = m.docid and cf_sumintdoc.name = 'sumintenderdocumentation'\n" +
					"  inner JOIN custom_fields cf_name         ON cf_name.name = 'name'\n"+
					"  inner JOIN custom_fields cf_cat          ON cf_cat.name = 'category'\n"+
					"  inner JOIN custom_fields cf_scat         ON cf_scat.name = 'subcategory'\n"+
					"WHERE\n" +
					"  m.form = 'lot' and\n" +
					"  ${sqlFilterCurrentDate}\n" +
					"  m.docid = cf_status.docid and\n"

			// Categories and tags are OR-ed inside one parenthesised group, so a lot matching
			// either one is kept.
			if (categorysList || tags) {
				sqlWhere += "  ("
			}

			if (categorysList) {
				def categoryIds = categorysList.split(",")*.trim().findAll { it }
				sqlWhere += "\n" +
						"\t   m.docid in (\n" +
						"\t    SELECT docid FROM custom_fields WHERE docid = m.docid and (name in ('category','subcategory') and valueasglossary in (${categoryIds.collect { "CAST(? AS int)" }.join(",")}))\n" +
						"\t   ) "
				whereParams.addAll(categoryIds)
			}

			if (tags) {
				// The "or" is written only when a category clause already opened the group.
				sqlWhere += " ${categorysList ? "or" : ""}\n" +
						"\t   m.docid in (\n" +
						"\t    SELECT distinct docid FROM custom_fields where name = 'name' and fts @@ to_tsquery(?)\n" +
						"\t   ) "
				whereParams.add(tags.toString())
			}

			// The group and the containstags clause each end in "and" because the docid equalities
			// are appended after them.
			if (categorysList || tags ) {
				sqlWhere += "\n  ) and "
			}

			// With excludecontainstags the same full-text match becomes NOT IN, removing lots
			// whose name matches.
			if (containstags) {
				sqlWhere += "\n" +
						"\t  m.docid ${excludecontainstags ? "not in" : "in"} (\n" +
						"\t   SELECT distinct docid FROM custom_fields where name = 'name' and fts @@ to_tsquery(?)\n" +
						"\t  ) and "
				whereParams.add(containstags.toString())
			}

			sqlQuery += "\n  ${sqlWhere}\n" +
					"  m.docid = cf_dr.docid and\n" +
					"  m.docid = cf_sum.docid and\n" +
					"  m.docid = cf_name.docid and\n" +
					"  m.docid = cf_cat.docid and\n" +
					"  m.docid = cf_scat.docid\n" +
					"ORDER BY category, subcategory, lotname\n"

			// Reuses the same status, region, sum and sqlWhere fragments and the joins that the row
			// query needs, so whereParams binds to it in the same order as to the row query.
			sqlSelectCount = "\n" +
					"SELECT count(m.docid)\n" +
					"FROM\n" +
					"  maindocs m\n" +
					"  inner JOIN custom_fields cf_status       ON cf_status.name = 'status' and ${sqlStatusValue}\n" +
					"  inner JOIN custom_fields cf_dr           ON cf_dr.name = 'deliveryregion' ${deliveryregion}\n" +
					"  inner JOIN custom_fields cf_sum          ON cf_sum.name = 'plannedsum' ${plannedsum}\n" +
					"  inner JOIN custom_fields cf_name         ON cf_name.name = 'name'\n"+
					"  inner JOIN custom_fields cf_cat          ON cf_cat.name = 'category'\n"+
					"  inner JOIN custom_fields cf_scat         ON cf_scat.name = 'subcategory'\n"+
					"WHERE\n" +
					"  m.form = 'lot' and\n" +
					"  ${sqlFilterCurrentDate}\n" +
					"  m.docid = cf_status.docid and\n" +
					"  ${sqlWhere}\n" +
					"  m.docid = cf_dr.docid and\n" +
					"  m.docid = cf_sum.docid and\n" +
					"  m.docid = cf_name.docid and\n" +
					"  m.docid = cf_cat.docid and\n" +
					"  m.docid = cf_scat.docid\n"

			println("\n*** params:\n" +
					"categorysList: ${categorysList}\n" +
					"delivery region: ${deliveryregion}\n" +
					"tags: ${tags}\n"+
					"sum: ${summin}/${summax}\n"+
					"containstags: ${excludecontainstags ? "not in" : "in"} (${containstags})\n" +
					"\n*** sql:\n"+
					"${sqlSelectCount}\n"+
					"${sqlQuery}\n")

			//получим количество документов, если не было получено ранее
			if (prevResultCount == 0){
				PreparedStatement countStatement = prepare(connection, sqlSelectCount, whereParams)
				statement2 = countStatement
				resultSet = countStatement.executeQuery()
				if (resultSet.next()) {
					// PostgreSQL names an unaliased count() column "count".
					prevResultCount = resultSet.getInt("count")
				}
			}

			//узнаем сколько страниц
			response = "Не найдено по запросу открытых лотов"
			// prevResultCount/sqlLimit is decimal division in Groovy, so 45/20 = 2.25 rounds up to
			// 3 pages; a requested page outside 2..pageCount falls back to the first, and page 3
			// becomes index 2, offset 40.
			if (prevResultCount != 0){
				pageCount = Math.ceil(prevResultCount/sqlLimit).intValue()
				currentPage = currentPage > 1 && currentPage <= pageCount ? currentPage - 1 : 0
				sqlOffset = currentPage * sqlLimit

				// Appended after ORDER BY, so each page is a stable slice of the sorted list.
				sqlQuery += "   OFFSET ${sqlOffset} LIMIT ${sqlLimit}"

				// Hidden inputs echo the state so the next request can send prevcount and skip the
				// count; currentpage is sent back 1-based.
				paramData = "<input type='hidden' id='prevcount' value='${prevResultCount}'>"
				paramData += "<input type='hidden' id='pagecount' value='${pageCount}'>"
				paramData += "<input type='hidden' id='currentpage' value='${currentPage+1}'>"
				paramData += "<input type='hidden' id='countinpage' value='${sqlLimit}'>"

				//find
				PreparedStatement findStatement = prepare(connection, sqlQuery, whereParams)
				statement = findStatement
				resultSet = findStatement.executeQuery()

				iCollCount = 0
				while (resultSet.next()){
					iCollCount++

					docid = resultSet.getInt("docid")
					// A row that throws is logged and skipped while the loop goes on; it has
					// already been counted in iCollCount.
					try{
						// Rows are sorted by category and subcategory, so a heading row is written
						// each time the subcategory id changes; subcatid starts at 0, so the first
						// row gets one unless its id is 0.
						if (subcatid != resultSet.getInt("subcategoryid")) {
							subcatid = resultSet.getInt("subcategoryid")
							category = resultSet.getString("category")
							subcategory = resultSet.getString("subcategory")
							body.append("<tr><td colspan=\"6\" class=\"cat\">Категория: <b>${category}</b><br/>Подкатегория: <b>${subcategory}</b></td></tr>")
						}
						lotname = resultSet.getString("lotname")
						purchasemethod = resultSet.getString("purchasemethod")
						// Reuses the filter variable to hold the region text shown in the row.
						deliveryregion = resultSet.getString("deliveryregion")
						if (purchasemethod.equals("Запрос ценовых предложений посредством электронных закупок")) {
							purchasemethod = "Запрос ценовых"
						}
						sumintenderdocumentation = resultSet.getString("sumintenderdocumentation")
						// When the flag is "1" a text replaces the sum; otherwise digits are
						// grouped by threes, so "1234567.00" becomes "1 234 567.00".
						if (sumintenderdocumentation.equals("1"))
							plannedsum = "в конкурсной документации"
						else
							plannedsum = resultSet.getString("plannedsum").replaceAll("(\\d)(?=(\\d\\d\\d)+([^\\d]|\$))", "\$1 ")

						enddate = resultSet.getString("enddate")

						body.append("<tr id=\"doc-${docid}\"><td><a title=\"авторизуйтесь чтобы увидеть ссылку\">${lotname}</a></td><td>${purchasemethod}</td><td>${plannedsum}</td><td>${deliveryregion}</td><td>${enddate}</td></tr>")
					}
					catch (Exception e){
						e.printStackTrace()
						AppEnv.logger.errorLogEntry("handler.cabinet.SearchDemo > ${e}")
					}
				}//while(resultSet.next())
			}

			// With no rendered rows the "not found" message set earlier stays as the response.
			if (iCollCount != 0 && body.length() > 0) {
				response = "${paramData}" +
						"<div class='search_page_info'>"+
						"<div class='pull-right js-view-page-nav'></div>"+
						"<span>Всего найдено: <b>${prevResultCount}</b>.</span>" +
						"<span> Показывать на странице по <select class='js-countinpage countinpage'><option value='20'>20</option>" +
						"<option value='30'>30</option><option value='40'>40</option><option value='50'>50</option></select></span>"+
						"</div><div class='clearfix' />"+
						"${bodyHeader} ${body} ${bodyFooter}" +
						"<div class='search_page_info'>"+
						"<div class='pull-right js-view-page-nav'></div>"+
						"<span>Всего найдено: <b>${prevResultCount}</b>.</span>" +
						"<span> Показывать на странице по <select class='js-countinpage countinpage'><option value='20'>20</option>" +
						"<option value='30'>30</option><option value='40'>40</option><option value='50'>50</option></select></span>"+
						"</div></div><div class='clearfix' />"
				body = null
			}

			// Splits elapsed time into minutes and leftover seconds: 125000 ms gives 2 min, 5 sec.
			long millis = System.currentTimeMillis() - startTime
			response = response +
					"<p style=\"color:#FFF;\">" +
					"work time: millis ${millis}, " + String.format("%d min, %d sec",
							TimeUnit.MILLISECONDS.toMinutes(millis),
							TimeUnit.MILLISECONDS.toSeconds(millis) -
							TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
					)+ "</p>"

			// CDATA keeps the HTML intact inside the datahtml message.
			msgBox("<![CDATA[${response}]]>", "datahtml")

		}	catch (Exception e) {
			// Any failure mails the exception text to support, logs it and shows the user a
			// generic apology.
			ma.sendMail(["support@mail.example"], msgError, "${e}")
			AppEnv.logger.errorLogEntry("handler.cabinet.SearchDemo > ${e}")
			e.printStackTrace()
			msgBox("Извините, произошла не предвиденная ошибка. Но мы об этом уже знаем.", "datahtml")

		} finally {
			// Runs on success and failure alike, so the pooled connection is always handed back
			// once obtained, after its statements and result set are closed.
			resultSet?.close()
			statement?.close()
			statement2?.close()
			dbPool?.returnConnection(connection)
		}
	}

	/**
	 * Binds each string to its 1-based placeholder in list order; the list must match the ? marks
	 * in sql one for one.
	 */
	private static PreparedStatement prepare(Connection conn, String sql, List<String> params) {
		PreparedStatement ps = conn.prepareStatement(sql)
		params.eachWithIndex { String p, int i -> ps.setString(i + 1, p) }
		return ps
	}
}
