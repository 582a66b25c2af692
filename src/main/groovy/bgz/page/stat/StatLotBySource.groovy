/*
 * Builds chart data for a report on lots, counting lot documents per author and per 'website'
 * field value over four slices. The slices are all lots registered in a date range, non-announced
 * lots whose closing date falls in the range, and those same lots whose payment field is 'topay'
 * or 'paid'. Each slice runs one grouped SQL query, folds the rows into a TreeMap keyed by author
 * and appends a JavaScript assignment to one string. The finished string is wrapped in a
 * 'datajson' tag and set as this script's XML content.
 */
package bgz.page.stat

import kz.flabs.dataengine.IDBConnectionPool
import kz.nextbase.script._Session
import kz.nextbase.script._Tag
import kz.nextbase.script._WebFormData
import kz.nextbase.script._XMLDocument
import kz.nextbase.script.events._DoScript

import java.sql.Connection
import java.sql.ResultSet
import java.sql.Statement
import java.text.SimpleDateFormat

class StatLotBySource extends _DoScript {
	/**
	 * The pool is kept so that the finally block can return the borrowed connection; the one
	 * statement is reused for all four queries.
	 */
	private IDBConnectionPool dbPool
	private Connection connection
	private ResultSet resultSet
	private Statement statement
	
	public void doProcess(_Session session, _WebFormData formData, String lang){
		try{
			dbPool = session.getCurrentDatabase().dataBase.getConnectionPool()
			connection = dbPool.getConnection()
			statement = connection.createStatement()
			
			Map stat = null
			SimpleDateFormat sqlDateFormat = new SimpleDateFormat('yyyy-MM-dd')
			String todate = null
			String enddate = null
			String status = null
			String author = null
			String count = null
			def data_d = []
			def data_a = []

			String json = "gdata.title = 'Состояние лотов по операторам';"
			String sqlQuery = null
			String whereAuthor = ''
			def keys = null
			
			// The length checks below call length() on these values directly, so both must be
			// non-null; a zero-length value means that bound is left out of every query.
			todate = formData.getValueSilently('todate')
			enddate = formData.getValueSilently('enddate')
			// the dates are put into SQL string literals, so quotes are escaped
			todate = todate?.replace("'", "''")
			enddate = enddate?.replace("'", "''")
			
			// Users without the admin role are limited to lots they authored; the same fragment is
			// put into the WHERE clause of all four queries.
			if (!session.getCurrentAppUser().hasRole('admin')) {
				whereAuthor = " AND author = '${session.getCurrentUserID()?.replace("'", "''")}'"
			}
			
			// The website field is joined by name only, and its docid match sits in the WHERE
			// clause, so each lot counts once per website value it has.
			sqlQuery = """SELECT
  count(m.docid),
  cf.value,
  m.author
FROM
  maindocs m
  join custom_fields cf on cf.name = 'website'
WHERE
  m.form = 'lot' ${whereAuthor} and cf.docid = m.docid
"""
			// The two date fragments share one AND between them. With both dates set, this appends
			// ">= todate AND" and the next step appends "<= enddate" with no leading AND. With
			// only an end date, the next step supplies its own AND.
			if( todate.length() > 0 ){
				sqlQuery += "  AND date(m.regdate) >= '${todate}' ${enddate.length() > 0 ? 'AND' : ''}"
			}
			if (enddate.length() > 0) {
				sqlQuery += "${todate.length() > 0 ? '' : '  AND'} date(m.regdate) <= '${enddate}'"
			}
			sqlQuery += '''
GROUP BY cf.value, m.author
ORDER BY m.author, cf.value;'''
			
			data_a = []
			stat = new TreeMap()
			resultSet = statement.executeQuery( sqlQuery )
			
			// Each row adds one "'website':count" entry under its author. Dots are removed from
			// the author because it becomes a quoted object key in the emitted script. The count
			// is read by the column label 'count'.
			for (; resultSet.next();) {
				author = resultSet.getString('author').replace('.', '')
				status = resultSet.getString('value')
				count = resultSet.getString('count')
				
				if(stat.containsKey(author)){
					stat.get(author).add("'${escapeJs(status)}':${count}")
				}else{
					data_a = []
					data_a.add("'${escapeJs(status)}':${count}")
					stat.put(author, data_a)
				}
			}
			
			data_a = []
			data_d = []
			// Authors are emitted in reverse sorted order. For example, {a:['x':2],
			// b:['y':1,'z':3]} becomes "'b':{'y':1,'z':3},'a':{'x':2}".
			keys = stat.descendingKeySet()
			for(String key : keys){
				data_a = stat.get(key)
				data_d.add("'${escapeJs(key)}':{"+data_a.join(',')+"}")
			}
			
			json += "gdata.added = {" + data_d.join(',') + "};"
			
			// From here on, the date range filters the 'closingdatetime' field instead of the
			// registration date. It is applied through an extra inner join, so with neither date
			// set, lots without a closing date are still counted.
			sqlQuery = """SELECT
  count(m.docid),
  cf.value,
  m.author
FROM
  maindocs m
  join custom_fields cf on cf.docid = m.docid and cf.name = 'website'
  join custom_fields cf2 on cf2.docid = m.docid and cf2.name = 'status' and cf2.value != 'announced'
"""
			// A non-zero length is true in Groovy, so this branch needs both bounds.
			if( todate.length() && enddate.length() ){
				sqlQuery += "  join custom_fields cf3 on cf3.docid = m.docid and cf3.name = 'closingdatetime' and date(cf3.valueasdate) >= '${todate}' and date(cf3.valueasdate) <= '${enddate}'"
			}else if (todate.length() > 0) {
				sqlQuery += "  join custom_fields cf3 on cf3.docid = m.docid and cf3.name = 'closingdatetime' and date(cf3.valueasdate) >= '${todate}'"
			} else if (enddate.length() > 0) {
				sqlQuery += "  join custom_fields cf3 on cf3.docid = m.docid and cf3.name = 'closingdatetime' and date(cf3.valueasdate) <= '${enddate}'"
			}

			sqlQuery += """
WHERE
  m.form = 'lot' ${whereAuthor}
GROUP BY cf.value, m.author
ORDER BY m.author, cf.value;"""

			data_a = []
			stat = new TreeMap()
			resultSet = statement.executeQuery( sqlQuery )
			
			for (; resultSet.next();) {
				author = resultSet.getString('author').replace('.', '')
				status = resultSet.getString('value')
				count = resultSet.getString('count')
				
				if(stat.containsKey(author)){
					stat.get(author).add("'${escapeJs(status)}':${count}")
				}else{
					data_a = []
					data_a.add("'${escapeJs(status)}':${count}")
					stat.put(author, data_a)
				}
			}
			
			data_a = []
			data_d = []
			keys = stat.descendingKeySet()
			for(String key : keys){
				data_a = stat.get(key)
				data_d.add("'${escapeJs(key)}':{"+data_a.join(',')+"}")
			}
			
			json += "gdata.website = {" + data_d.join(',') + "};"
			
			// Same as the previous query, with one extra inner join that keeps only lots whose
			// payment field equals 'topay'.
			sqlQuery = """SELECT
  count(m.docid),
  cf.value,
  m.author
FROM
  maindocs m
  join custom_fields cf on cf.docid = m.docid and cf.name = 'website'
  join custom_fields cf2 on cf2.docid = m.docid and cf2.name = 'status' and cf2.value != 'announced'
  join custom_fields cftopay on cftopay.docid = m.docid and cftopay.name = 'payment' and cftopay.value = 'topay'
"""
			if( todate.length() && enddate.length() ){
				sqlQuery += "  join custom_fields cf3 on cf3.docid = m.docid and cf3.name = 'closingdatetime' and date(cf3.valueasdate) >= '${todate}' and date(cf3.valueasdate) <= '${enddate}'"
			}else if( todate.length() ){
				sqlQuery += "  join custom_fields cf3 on cf3.docid = m.docid and cf3.name = 'closingdatetime' and date(cf3.valueasdate) >= '${todate}'"
			}else if( enddate.length() ){
				sqlQuery += "  join custom_fields cf3 on cf3.docid = m.docid and cf3.name = 'closingdatetime' and date(cf3.valueasdate) <= '${enddate}'"
			}

			sqlQuery += """
WHERE
  m.form = 'lot' ${whereAuthor}
GROUP BY cf.value, m.author
ORDER BY m.author, cf.value;"""

			data_a = []
			stat = new TreeMap()
			resultSet = statement.executeQuery( sqlQuery )
			
			for (; resultSet.next();) {
				author = resultSet.getString('author').replace('.', '')
				status = resultSet.getString('value')
				count = resultSet.getString('count')
				
				if(stat.containsKey(author)){
					stat.get(author).add("'${escapeJs(status)}':${count}")
				}else{
					data_a = []
					data_a.add("'${escapeJs(status)}':${count}")
					stat.put(author, data_a)
				}
			}
			
			data_a = []
			data_d = []
			keys = stat.descendingKeySet()
			for(String key : keys){
				data_a = stat.get(key)
				data_d.add("'${escapeJs(key)}':{"+data_a.join(',')+"}")
			}
			
			json += "gdata.topay = {" + data_d.join(',') + "};"
			
			// Same as the previous query, but keeps only lots whose payment field equals 'paid'.
			sqlQuery = """SELECT
  count(m.docid),
  cf.value,
  m.author
FROM
  maindocs m
  join custom_fields cf on cf.docid = m.docid and cf.name = 'website'
  join custom_fields cf2 on cf2.docid = m.docid and cf2.name = 'status' and cf2.value != 'announced'
  join custom_fields cftopay on cftopay.docid = m.docid and cftopay.name = 'payment' and cftopay.value = 'paid'
"""
			if( todate.length() && enddate.length() ){
				sqlQuery += "  join custom_fields cf3 on cf3.docid = m.docid and cf3.name = 'closingdatetime' and date(cf3.valueasdate) >= '${todate}' and date(cf3.valueasdate) <= '${enddate}'"
			}else if( todate.length() ){
				sqlQuery += "  join custom_fields cf3 on cf3.docid = m.docid and cf3.name = 'closingdatetime' and date(cf3.valueasdate) >= '${todate}'"
			}else if( enddate.length() ){
				sqlQuery += "  join custom_fields cf3 on cf3.docid = m.docid and cf3.name = 'closingdatetime' and date(cf3.valueasdate) <= '${enddate}'"
			}

			sqlQuery += """
WHERE
  m.form = 'lot' ${whereAuthor}
GROUP BY cf.value, m.author
ORDER BY m.author, cf.value;"""

			data_a = []
			stat = new TreeMap()
			resultSet = statement.executeQuery( sqlQuery )
			
			for (; resultSet.next();) {
				author = resultSet.getString('author').replace('.', '')
				status = resultSet.getString('value')
				count = resultSet.getString('count')
				
				if(stat.containsKey(author)){
					stat.get(author).add("'${escapeJs(status)}':${count}")
				}else{
					data_a = []
					data_a.add("'${escapeJs(status)}':${count}")
					stat.put(author, data_a)
				}
			}
			
			data_a = []
			data_d = []
			keys = stat.descendingKeySet()
			for(String key : keys){
				data_a = stat.get(key)
				data_d.add("'${escapeJs(key)}':{"+data_a.join(',')+"}")
			}
			
			json += "gdata.paid = {" + data_d.join(',') + "};"

			// The tag carries the concatenated gdata.title, added, website, topay and paid
			// assignments as its text.
			def tag = new _Tag('datajson', "${json}")
			def xml = new _XMLDocument(tag)
			setContent(xml)
						
		}catch(Exception e){
			// A failure in any query is printed, and the page gets the text error instead of a
			// partial payload.
			e.printStackTrace()
			setContent(new _XMLDocument(new _Tag('datajson', 'error')))
		}finally{
			// dbPool stays null if getting the pool failed, and then nothing is returned.
			resultSet?.close()
			statement?.close()
			dbPool?.returnConnection(connection)
		}
	}

	/** s inside a quoted script string: backslashes, quotes, line breaks and '<' are escaped, so o'neil gives o\'neil. */
	private static String escapeJs(String s) {
		return s?.replace('\\', '\\\\')?.replace("'", "\\'")?.replace('"', '\\"')?.replace('\n', '\\n')?.replace('\r', '\\r')?.replace('<', '\\x3c')
	}
}
