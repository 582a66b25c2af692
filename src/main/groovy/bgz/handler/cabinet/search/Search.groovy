/*
 * Searches lot documents (rows of maindocs whose attributes live in custom_fields) and returns one
 * page of matches as an HTML table through msgBox. Filters come either from a stored document
 * named by the 'key' field or straight from form fields, and become SQL fragments. Those fragments
 * are spliced into two queries that share the same joins and WHERE text: a count query and an
 * ordered, paged data query. Category ids and full-text queries are bound as parameters from one
 * list, sqlParams, in the order their placeholders appear, so both statements can reuse it. The
 * connection and statements are kept in fields so the finally block can close them and return the
 * connection to the pool.
 */
package bgz.handler.cabinet.search

import bgz.form.FormUtil
import bgz.handler.operator.mailing.SqlUtil

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Statement
import java.util.concurrent.TimeUnit

import kz.flabs.appenv.AppEnv
import kz.flabs.dataengine.IDBConnectionPool
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

public class Search extends _DoHandler {
	/**
	 * Pool the connection was borrowed from; the finally block hands the connection back to it.
	 */
	private IDBConnectionPool dbPool
	private Connection connection
	private ResultSet resultSet
	/**
	 * Holds the data statement, while statement2 holds the count statement; both are closed in
	 * finally.
	 */
	private Statement statement
	private Statement statement2

	/**
	 * Only the first element of each formData array is read, except deliveryregion, whose whole
	 * array goes to SqlUtil.listToSqlIN.
	 */
	public void doHandler(_Session session, Map<String, String[]> formData, String lang) {

		long startTime = System.currentTimeMillis()

		System.out.println("*** formData: " + formData)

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

		String sourceurl = null
		String lotname = null
		String category = null
		String subcategory = null
		String customer = null
		String purchasemethod = null
		String sumintenderdocumentation = null
		String enddate = null

		int subcatid = 0
		int docid = 0

		String msgError = 'TenderSearch [search] error'
		
		int iCollCount = 0
		
		String sqlQuery = null
		String sqlSelectCount = ""
		String sqlWhere = ""
		String sqlStatusValue = ""
		String sqlFilterCurrentDate = ""
		List<String> sqlParams = new ArrayList<String>()

		String paramData = ""
		String response = null

		StringBuilder bodyHeader = new StringBuilder()
		StringBuilder body = new StringBuilder()
		StringBuilder bodyFooter = new StringBuilder()
		
		bodyHeader.append("<div><table class=\"search_table table table-bordered table-condensed\">")
		bodyHeader.append("<tr><th style=\"min-width:15%;\">Заказчик</th>")
		bodyHeader.append("<th width=\"22%\">Наименование</th>")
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
			int sqlLimit = 20
			int sqlOffset = 0
			
			boolean searchOnlyActive = false

			// The client echoes the total from an earlier request so the count query can be
			// skipped. Spaces are stripped before parsing, so "1 234" becomes 1234, and any parse
			// failure falls back to 0, which forces a fresh count.
			if(formData.get('prevcount') && formData.get('prevcount')[0].length()){
				try {
					prevResultCount = formData.get('prevcount')[0].trim().replaceAll(' ', '').toInteger()
				} catch (Exception e) {
					prevResultCount = 0
				}
			}

			if(formData.get('page') && formData.get('page')[0].length()){
				try {
					currentPage = formData.get('page')[0].trim().replaceAll(' ', '').toInteger()
				} catch (Exception e) {
					currentPage = 0
				}
			}
			
			// Page size is clamped to 20..50, matching the select options rendered below; for
			// example 100 becomes 50 and 5 becomes 20.
			if(formData.get('countinpage') && formData.get('countinpage')[0].length()){
				try {
					sqlLimit = formData.get('countinpage')[0].trim().replaceAll(' ', '').toInteger()
					
					if (sqlLimit > 50) {
						sqlLimit = 50
					}
					else if (sqlLimit < 20) {
						sqlLimit = 20
					}
				} catch (Exception e) {
					sqlLimit = 20
				}
			}
			
			if(formData.get('search_only_active') && formData.get('search_only_active')[0].length()){
				searchOnlyActive = (formData.get('search_only_active')[0].trim() == "1")
			}
						
			// With a key, every filter comes from the stored document and the individual form
			// filter fields are ignored.
			if(formData.get('key') && formData.get('key')[0].length() > 0){
				int rid = formData.get('key')[0].toInteger()
				def recipdoc = cdb.getDocumentByID(rid)

				categorysList = recipdoc.getValueString('categorys').trim()
				deliveryregion = SqlUtil.listToSqlIN(recipdoc.getValue('deliveryregion'), ",", "")

				// The converted tags string is later bound as the argument of to_tsquery rather
				// than spliced into the SQL.
				tags = SqlUtil.strToSqlIN(recipdoc.getValueString('tags'), ",", "|", "", true)
				containstags = SqlUtil.strToSqlIN(recipdoc.getValueString('containstags'), ",", "|", "", true)
				excludecontainstags = FormUtil.getValueInt(recipdoc, "excludecontainstags") == 1
				summin = FormUtil.getValueInt(recipdoc, "summin")
				summax = FormUtil.getValueInt(recipdoc, "summax")
			}
			else{
				if(formData.get('tags')){
					tags = formData.get('tags')[0]
					tags = SqlUtil.strToSqlIN(tags, ",", "|", "", true)
				}

				if(formData.get('categorys')){
					// only glossary ids and separators may reach the SQL text
					categorysList = formData.get('categorys')[0].trim().replaceAll(/[^\d,]/, '')
				}

				if(formData.get('deliveryregion')){
					deliveryregion = SqlUtil.listToSqlIN(formData.get('deliveryregion'), ",", "")
				}

				if(formData.get('containstags')){
					containstags = formData.get('containstags')[0]
					containstags = SqlUtil.strToSqlIN(containstags, ",", "|", "", true)
				}

				if(formData.get('excludecontainstags')){
					excludecontainstags = formData.get('excludecontainstags')[0].trim() == "1"
				}

				if(formData.get('summin')){
					try {
						summin = formData.get('summin')[0].trim().replaceAll(' ', '').toInteger()
					} catch (Exception e) {
						summin = 0
					}
				}

				if(formData.get('summax')){
					try {
						summax = formData.get('summax')[0].trim().replaceAll(' ', '').toInteger()
					} catch (Exception e) {
						summax = 0
					}
				}
			}

			// only glossary ids and separators may reach the SQL text
			deliveryregion = deliveryregion ? deliveryregion.toString().replaceAll(/[^\d,]/, '') : ""

			// For example, "3,5" becomes "and cf_dr.valueasglossary in (3,5)", which is appended
			// to the cf_dr join condition.
			if(deliveryregion) {
				deliveryregion = "and cf_dr.valueasglossary in (${deliveryregion})"
			}

			// The sums are ints, so they can be inlined; 0 means that bound is absent. For
			// example, summin 1000 with summax 0 yields only the lower bound.
			if(summin > 0 && summax > 0){
				plannedsum = "and (cf_sum.valueasnumber >= $summin and cf_sum.valueasnumber <= $summax)"
			}
			else if(summin > 0){
				plannedsum = "and cf_sum.valueasnumber >= $summin"
			}
			else if(summax > 0){
				plannedsum = "and cf_sum.valueasnumber <= $summax"
			}
			
			// Active-only restricts to status 'announced' with an end date of today or later;
			// otherwise any non-empty status passes.
			if(searchOnlyActive){
				sqlStatusValue = "cf_status.value = 'announced'"
				sqlFilterCurrentDate = "date(m.viewdate) >= date(current_date) and"
			}
			else{
				sqlStatusValue = "cf_status.value != ''"
				sqlFilterCurrentDate = ""
			}

			// Each custom_fields alias is matched by name in its ON clause and tied to the
			// document by the docid equalities at the end of the WHERE. The WHERE text ends in
			// "and", so every fragment inserted after it must also end in "and".
			sqlQuery = """
SELECT
  m.docid,
  (SELECT viewtext FROM glossary WHERE docid = cf_cat.valueasglossary) as category,
  (SELECT viewtext FROM glossary WHERE docid = cf_scat.valueasglossary) as subcategory,
  (cf_cat.valueasglossary) as categoryid,
  (cf_scat.valueasglossary) as subcategoryid,
  (cf_name.value) as lotname,
  viewtext1 AS customer,
  viewtext2 AS purchasemethod,
  viewtext3 AS deliveryregion,
  (cf_sum.valueasnumber) as plannedsum,
  (cf_sumintdoc.value) as sumintenderdocumentation,
  to_char(viewdate, 'DD-MM-YYYY') as enddate,
  (cf_sourceurl.value) as sourceurl
FROM maindocs m
  inner JOIN custom_fields cf_status       ON cf_status.name = 'status' and ${sqlStatusValue}
  inner JOIN custom_fields cf_dr           ON cf_dr.name = 'deliveryregion' ${deliveryregion}
  inner JOIN custom_fields cf_sum          ON cf_sum.name = 'plannedsum' ${plannedsum}
  left JOIN custom_fields  cf_sumintdoc    ON cf_sumintdoc.docid = m.docid and cf_sumintdoc.name = 'sumintenderdocumentation'
  inner JOIN custom_fields cf_name         ON cf_name.name = 'name'
  inner JOIN custom_fields cf_cat          ON cf_cat.name = 'category'
  inner JOIN custom_fields cf_scat         ON cf_scat.name = 'subcategory'
  inner JOIN custom_fields cf_sourceurl    ON cf_sourceurl.name = 'sourceurl'
WHERE
  m.form = 'lot' and
  ${sqlFilterCurrentDate}
  m.docid = cf_status.docid and
"""

			// The category and tag conditions are OR-ed inside one parenthesised group, which is
			// then AND-ed with the rest.
			if (categorysList || tags) {
				sqlWhere += "  ("
			}

			if (categorysList) {
				// Empty entries are dropped, so "12,,15" yields two ids and two placeholders. The
				// ids are cast in SQL because every parameter is bound with setString.
				def categoryIds = categorysList.split(',')*.trim().findAll { it }
				sqlWhere += """
	   m.docid in (
	    SELECT docid FROM custom_fields WHERE docid = m.docid and (name in ('category','subcategory') and valueasglossary in (${categoryIds.collect { 'CAST(? AS int)' }.join(',')}))
	   ) """
				sqlParams.addAll(categoryIds)
			}

			if (tags) {
				// The "or" is emitted only when a category condition precedes the tag condition.
				sqlWhere += """ ${(categorysList ? 'or' : '')}
	   m.docid in (
	    SELECT distinct docid FROM custom_fields where name = 'name' and fts @@ to_tsquery(?)
	   ) """
				sqlParams.add(String.valueOf(tags))
			}

			if (categorysList || tags) {
				sqlWhere += """
  ) and """
			}

			// Contains-tags is a separate AND condition, and the flag switches it between "in" and
			// "not in".
			if (containstags) {
				sqlWhere += """
	  m.docid ${(excludecontainstags ? 'not in' : 'in')} (
	   SELECT distinct docid FROM custom_fields where name = 'name' and fts @@ to_tsquery(?)
	  ) and """
				sqlParams.add(String.valueOf(containstags))
			}

			// The docid equalities close the WHERE chain that ends in "and". The ORDER BY keeps
			// rows grouped so the subcategory headings below work.
			sqlQuery += """
  ${sqlWhere}
  m.docid = cf_dr.docid and
  m.docid = cf_sum.docid and
  m.docid = cf_name.docid and
  m.docid = cf_cat.docid and
  m.docid = cf_scat.docid and
  m.docid = cf_sourceurl.docid
ORDER BY category, subcategory, lotname
"""

			// Uses the same filters and sqlWhere as the data query, so the same sqlParams bind in
			// the same order.
			sqlSelectCount = """
SELECT count(m.docid)
FROM
  maindocs m
  inner JOIN custom_fields cf_status       ON cf_status.name = 'status' and ${sqlStatusValue}
  inner JOIN custom_fields cf_dr           ON cf_dr.name = 'deliveryregion' ${deliveryregion}
  inner JOIN custom_fields cf_sum          ON cf_sum.name = 'plannedsum' ${plannedsum}
  inner JOIN custom_fields cf_name         ON cf_name.name = 'name'
  inner JOIN custom_fields cf_cat          ON cf_cat.name = 'category'
  inner JOIN custom_fields cf_scat         ON cf_scat.name = 'subcategory'
  inner JOIN custom_fields cf_sourceurl    ON cf_sourceurl.name = 'sourceurl'
WHERE
  m.form = 'lot' and
  ${sqlFilterCurrentDate}
  m.docid = cf_status.docid and
  ${sqlWhere}
  m.docid = cf_dr.docid and
  m.docid = cf_sum.docid and
  m.docid = cf_name.docid and
  m.docid = cf_cat.docid and
  m.docid = cf_scat.docid and
  m.docid = cf_sourceurl.docid
"""

			println """
*** params:
categorysList: $categorysList
delivery region: ${deliveryregion}
tags: $tags
sum: $summin/$summax
containstags: ${excludecontainstags ? 'not in' : 'in'} (${containstags})

*** sql:
${sqlSelectCount}
${sqlQuery}
"""

			// The count runs only when no earlier total was supplied. Otherwise the client's
			// number drives the paging as given.
			if (prevResultCount == 0){
				PreparedStatement countStatement = connection.prepareStatement(sqlSelectCount)
				sqlParams.eachWithIndex { String p, int i -> countStatement.setString(i + 1, p) }
				statement2 = countStatement
				resultSet = countStatement.executeQuery()
				if (resultSet.next()){
					// The column label "count" is PostgreSQL's default name for an unaliased
					// count().
					prevResultCount = resultSet.getInt("count")
				}
			}

			response = "Не найдено по запросу открытых лотов"

			if (prevResultCount != 0){
				// The division of two ints in Groovy gives a BigDecimal, so ceil rounds up: 45
				// results at 20 per page make 3 pages. The requested page is 1-based and becomes a
				// 0-based index, and out-of-range values fall back to 0. For example, page 3 of 3
				// gives index 2 and offset 40.
				pageCount = Math.ceil(prevResultCount / sqlLimit).intValue()
				currentPage = (currentPage > 1 && currentPage <= pageCount) ? currentPage - 1 : 0
				sqlOffset = currentPage * sqlLimit
				
				// OFFSET and LIMIT are appended after the ORDER BY and are plain ints.
				sqlQuery += "   OFFSET ${sqlOffset} LIMIT ${sqlLimit}"
				
				// Hidden inputs carry the total, page count, 1-based current page and page size
				// for the client's next request.
				paramData = "<input type='hidden' id='prevcount' value='${prevResultCount}'>"
				paramData += "<input type='hidden' id='pagecount' value='${pageCount}'>"
				paramData += "<input type='hidden' id='currentpage' value='${currentPage + 1}'>"
				paramData += "<input type='hidden' id='countinpage' value='${sqlLimit}'>"
				
				PreparedStatement queryStatement = connection.prepareStatement(sqlQuery)
				sqlParams.eachWithIndex { String p, int i -> queryStatement.setString(i + 1, p) }
				statement = queryStatement
				resultSet = queryStatement.executeQuery()

				iCollCount = 0
				while(resultSet.next()){
					iCollCount++

					docid = resultSet.getInt("docid")
					try {
						// subcatid starts at 0, so the first row always emits a heading, and
						// another follows each time the subcategory id changes in the ordered
						// rows.
						if (subcatid != resultSet.getInt("subcategoryid")) {
							subcatid = resultSet.getInt("subcategoryid")
							category = resultSet.getString("category")
							subcategory = resultSet.getString("subcategory")
							body.append("<tr><td colspan=\"6\" class=\"cat\">Категория: <b>${category}</b><br/>Подкатегория: <b>${subcategory}</b></td></tr>")
						}

						lotname = resultSet.getString("lotname")
						customer = resultSet.getString("customer")
						purchasemethod = resultSet.getString("purchasemethod")
						deliveryregion = resultSet.getString("deliveryregion")

						if (purchasemethod.equals("Запрос ценовых предложений посредством электронных закупок")) {
							purchasemethod = "Запрос ценовых"
						}

						sumintenderdocumentation = resultSet.getString("sumintenderdocumentation")
						// When the flag is "1", the sum text is replaced by a note. Otherwise, a
						// space goes before every run of three digits that ends at a non-digit or
						// at the end, so "1234567.50" becomes "1 234 567.50".
						if ("1".equals(sumintenderdocumentation)) {
							plannedsum = "в конкурсной документации"
						} else {
							plannedsum = resultSet.getString("plannedsum").replaceAll("(\\d)(?=(\\d\\d\\d)+([^\\d]|\$))", "\$1 ")
						}

						sourceurl = resultSet.getString("sourceurl")
						// A URL without "://" gets a "//" prefix so the browser treats it as
						// protocol-relative, and an empty URL leaves the lot name unlinked.
						if (sourceurl.trim().length() && sourceurl.indexOf("://") == -1) {
							sourceurl = "//" + sourceurl
						}
						sourceurl = sourceurl.trim().length() ? ("<a target=\"blank\" href=\"${sourceurl}\">${lotname}</a>") : ("${lotname}")

						enddate = resultSet.getString("enddate")

						body.append("<tr id=\"doc-${docid}\"><td>${customer}</td><td>${sourceurl}</td><td>${purchasemethod}</td><td>${plannedsum}</td><td>${deliveryregion}</td><td>${enddate}</td></tr>")
					} catch (Exception e) {
						e.printStackTrace()
						AppEnv.logger.errorLogEntry("handler.cabinet.Search > ${e}")
					}
				}
			}

			// Without rendered rows, response keeps the "not found" text set before the page
			// query.
			if (iCollCount != 0 && body.length() > 0) {
				response = "$paramData<div class='search_page_info'>"
				response += "<div class='pull-right js-view-page-nav'></div>"
				response += "<span>Всего найдено: <b>${prevResultCount}</b>.</span>"
				response += "<span> Показывать на странице по <select class='js-countinpage countinpage'><option value='20'>20</option>"
				response += "<option value='30'>30</option><option value='40'>40</option><option value='50'>50</option></select></span>"
				response += "</div><div class='clearfix' />"

				response += "${bodyHeader} ${body} ${bodyFooter}"
				response += "<div class='search_page_info'><div class='pull-right js-view-page-nav'></div>"
				response += "<span>Всего найдено: <b>${prevResultCount}</b>.</span>"
				response += "<span> Показывать на странице по <select class='js-countinpage countinpage'><option value='20'>20</option>"
				response += "<option value='30'>30</option><option value='40'>40</option><option value='50'>50</option></select></span>"
				response += "</div></div><div class='clearfix' />"
				body = null
			}

			// Timing is appended in both the found and not-found cases.
			long millis = System.currentTimeMillis() - startTime
			response += "<p style=\"color:#FFF;\">work time: millis ${millis}, " + String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes(millis), TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))) + "</p>"

			// CDATA lets the HTML travel inside the handler's response unparsed.
			msgBox("<![CDATA[$response]]>", "datahtml")
		}
		catch(Exception e){
			ma.sendMail(['admin@search.example'], msgError, "${e}")
			AppEnv.logger.errorLogEntry("handler.cabinet.Search > ${e}")
			e.printStackTrace()
			msgBox("Извините, произошла не предвиденная ошибка. Но мы об этом уже знаем.", "datahtml")
		}
		finally{
			resultSet?.close()
			statement?.close()
			statement2?.close()
			dbPool?.returnConnection(connection)
		}
	}
}
