/*
 * Builds a per-operator breakdown of lot statuses for a statistics page. One SQL query counts
 * 'lot' documents grouped by author and by their 'status' custom field. The rows are folded into a
 * map keyed by author and emitted as a JavaScript snippet that sets gdata.title and gdata.data,
 * wrapped in a datajson tag. Non-admin users see only their own lots. The connection comes from
 * the session database's pool and is handed back in finally.
 */
package bgz.page.stat

import java.sql.Connection
import java.sql.ResultSet
import java.sql.Statement
import java.text.SimpleDateFormat

import kz.flabs.dataengine.IDBConnectionPool
import kz.nextbase.script._Session
import kz.nextbase.script._Tag
import kz.nextbase.script._WebFormData
import kz.nextbase.script._XMLDocument
import kz.nextbase.script.events._DoScript

class StatLotStatusByOperator extends _DoScript {

    private IDBConnectionPool dbPool
    private Connection connection
    private ResultSet resultSet
    private Statement statement

    @Override
    void doProcess(_Session session, _WebFormData formData, String lang) {
        try {
            dbPool = session.getCurrentDatabase().dataBase.getConnectionPool()
            connection = dbPool.getConnection()
            statement = connection.createStatement()

            // A TreeMap keeps authors sorted, which the descendingKeySet call below relies on.
            Map stat = new TreeMap()
            SimpleDateFormat sqlDateFormat = new SimpleDateFormat('yyyy-MM-dd')

            String status = null
            String author = ''
            String whereAuthor = ''

            // non-admin users only see their own lots
            if (!session.getCurrentAppUser().hasRole('admin')) {
                // Single quotes in the user ID are doubled so the value stays inside the SQL
                // string literal.
                whereAuthor = " AND author = '${session.getCurrentUserID()?.replace("'", "''")}'"
            }

            String sqlQuery = """
SELECT
  count(m.docid),
  cf.value,
  m.author
FROM
  maindocs m
  inner join custom_fields cf on m.docid = cf.docid and cf.name = 'status'
WHERE
  m.form = 'lot' ${whereAuthor}
GROUP BY cf.value, m.author
ORDER BY m.author, cf.value;
"""

            String count = null
            def data_d = []
            def data_a = []
            String json = "gdata.title = 'Состояние лотов по операторам';"
            resultSet = statement.executeQuery(sqlQuery)
            while (resultSet.next()) {
                // Dots are stripped from author names, so two authors differing only by dots share
                // one map entry.
                author = resultSet.getString('author').replace('.', '')
                status = resultSet.getString('value')
                count = resultSet.getString('count')

                if (stat.containsKey(author)) {
                    // Each pair is stored as a ready fragment such as 'open':3.
                    stat.get(author).add("'${escapeJs(status)}':${count}")
                } else {
                    data_a = []
                    data_a.add("'${escapeJs(status)}':${count}")
                    stat.put(author, data_a)
                }
            }
            data_a = []
            data_d = []
            // Authors are emitted in reverse order, so "boris" comes before "anna".
            def keys = stat.descendingKeySet()
            for (String key : keys) {
                data_a = stat.get(key)
                // Produces an entry such as 'ivanov':{'open':3,'closed':5}.
                data_d.add("'${escapeJs(key)}':{${data_a.join(',')}}")
            }
            json += "gdata.data = {${data_d.join(',')}};"
            def tag = new _Tag('datajson', "${json}")
            def xml = new _XMLDocument(tag)
            setContent(xml)
        } catch (Exception e) {
            // On failure the trace is printed and the page gets the text error.
            e.printStackTrace()
            setContent(new _XMLDocument(new _Tag('datajson', 'error')))
        } finally {
            // If the pool lookup failed, dbPool is null and nothing is returned to it.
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
