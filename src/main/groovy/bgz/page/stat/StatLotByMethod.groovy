/*
 * Counts lot documents per author and per purchase method, and returns the counts to the page as
 * JavaScript assignment text inside a datajson tag. Two queries run in turn on one statement. The
 * first, "added", counts lots by registration date. The second, "closed", counts lots whose status
 * is not announced, filtered by closing date. Each result set is folded into an author-keyed map
 * and rendered as nested object text, and the pooled connection is handed back at the end.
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

class StatLotByMethod extends _DoScript {
  /**
   * These fields hold the pool, connection, statement and result set for one doProcess call; the
   * connection is returned in the finally block.
   */
  private IDBConnectionPool dbPool
  private Connection connection
  private ResultSet resultSet
  private Statement statement

  /**
   * A null method never reaches here because callers substitute 'not_set', which falls through to
   * the unspecified label along with any unknown value.
   */
  String getMethodName(String method) {
    if (method.equals('contest')) {
      return 'конкурс'
    } else if (method.equals('price-offer')) {
      return 'ценовое предложение'
    } else {
      return 'не указано'
    }
  }

  @Override
  void doProcess(_Session session, _WebFormData formData, String lang) {
    try {
      dbPool = session.getCurrentDatabase().dataBase.getConnectionPool()
      connection = dbPool.getConnection()
      statement = connection.createStatement()

      Map<String, List<String>> stat = null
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
      String whereAuthor = ""
      def keys = null

      //конкурс: созданные в разрезе автора
      //цп: созданные в разрезе автора
      todate = formData.getValueSilently('todate')
      enddate = formData.getValueSilently('enddate')
      // normalize the dates so that only yyyy-MM-dd goes into the SQL
      if (todate) todate = sqlDateFormat.format(sqlDateFormat.parse(todate))
      if (enddate) enddate = sqlDateFormat.format(sqlDateFormat.parse(enddate))

      //начало added
      if (!session.getCurrentAppUser().hasRole("admin")) {
        whereAuthor = " AND author = '${session.getCurrentUserID()?.replace("'", "''")}'"
      }
      sqlQuery = """SELECT
  count(m.docid),
  m.author,
  cf.value as method
  --cf_ws.value as site
FROM
  maindocs m
  left join custom_fields cf on cf.name = \'method\' and m.docid = cf.docid
  --join custom_fields cf_ws on cf_ws.name = \'website\' and m.docid = cf_ws.docid
WHERE
  m.form = 'lot' ${whereAuthor}
"""
      // When both bounds are set, this fragment ends with AND and the next one adds no AND of its
      // own; when only enddate is set, the next fragment supplies the leading AND.
      if (todate.length() > 0) {
        sqlQuery += "  AND date(m.regdate) >= '${todate}' ${enddate.length() > 0 ? "AND" : ""}"
      }
      if (enddate.length() > 0) {
        sqlQuery += "${todate.length() > 0 ? "" : "  AND"} date(m.regdate) <= '${enddate}'"
      }
      sqlQuery += """
GROUP BY method, m.author
ORDER BY m.author, method;"""
      data_a = []
      // TreeMap keeps the authors sorted so that descendingKeySet can emit them in reverse order
      // later.
      stat = new TreeMap<String, List<String>>()
      resultSet = statement.executeQuery(sqlQuery)
      while (resultSet.next()) {
        // Dots are stripped from author names because the names become keys in the generated
        // object text.
        author = resultSet.getString('author').replace('.', "")
        // The method join is a left join, so lots with no method field come back as null and are
        // labelled as unspecified.
        status = getMethodName(resultSet.getString('method') ?: 'not_set')
        count = resultSet.getString('count')

        // A new list is created for each new author, so authors never share a count list.
        if (stat.containsKey(author)) {
          stat[author].add("\"${status}\":${count}")
        } else {
          data_a = []
          data_a.add("\"${status}\":${count}")
          stat.put(author, data_a)
        }
      }
      data_a = []
      data_d = []
      keys = stat.descendingKeySet()
      for (String key : keys) {
        data_a = stat[key]
        // An author op1 with rows for contest 3 and price-offer 2 renders as
        // "op1":{"конкурс":3,"ценовое предложение":2}.
        data_d.add("\"${key}\":{${data_a.join(',')}}")
      }
      json += "gdata.added = {${data_d.join(',')}};"

      //начало closed
      sqlQuery = """SELECT
  count(m.docid),
  m.author,
  cf.value as method
  --cf_ws.value as site
FROM
  maindocs m
  left join custom_fields cf on cf.name = \'method\' and m.docid = cf.docid
  --join custom_fields cf_ws on cf_ws.name = \'website\' and m.docid = cf_ws.docid
  join custom_fields cf2 on cf2.docid = m.docid and cf2.name = \'status\' and cf2.value != \'announced\'
"""
      // The date range here applies to closingdatetime through an inner join, so when any bound is
      // given, lots without that field are left out.
      if (todate.length() && enddate.length()) {
        sqlQuery += "  join custom_fields cf3 on cf3.docid = m.docid and cf3.name = 'closingdatetime' and date(cf3.valueasdate) >= '${todate}' and date(cf3.valueasdate) <= '${enddate}'"
      } else if (todate.length() > 0) {
        sqlQuery += "  join custom_fields cf3 on cf3.docid = m.docid and cf3.name = 'closingdatetime' and date(cf3.valueasdate) >= '${todate}'"
      } else if (enddate.length() > 0) {
        sqlQuery += "  join custom_fields cf3 on cf3.docid = m.docid and cf3.name = 'closingdatetime' and date(cf3.valueasdate) <= '${enddate}'"
      }
      sqlQuery += """
WHERE
  m.form = 'lot' ${whereAuthor}
GROUP BY method, m.author
ORDER BY m.author, method;"""
      data_a = []
      stat = new TreeMap<String, List<String>>()
      resultSet = statement.executeQuery(sqlQuery)
      while (resultSet.next()) {
        author = resultSet.getString('author').replace('.', "")
        status = getMethodName(resultSet.getString('method') ?: 'not_set')
        count = resultSet.getString('count')

        if (stat.containsKey(author)) {
          stat[author].add("\"${status}\":${count}")
        } else {
          data_a = []
          data_a.add("\"${status}\":${count}")
          stat.put(author, data_a)
        }
      }
      data_a = []
      data_d = []
      keys = stat.descendingKeySet()
      for (String key : keys) {
        data_a = stat[key]
        data_d.add("\"${key}\":{${data_a.join(',')}}")
      }
      json += "gdata.closed = {${data_d.join(',')}};"

      def tag = new _Tag('datajson', "${json}")
      def xml = new _XMLDocument(tag)
      setContent(xml)
    } catch (Exception e) {
      e.printStackTrace()
      setContent(new _XMLDocument(new _Tag('datajson', 'error')))
    } finally {
      // The ?. skips the return when the pool was never obtained.
      resultSet?.close()
      statement?.close()
      dbPool?.returnConnection(connection)
    }
  }
}
