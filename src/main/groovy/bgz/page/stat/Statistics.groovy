/*
 * Builds chart data about 'lot' documents for the current session and returns it as script text
 * inside a single 'datajson' XML tag. A first query counts lots per registration date and author,
 * and a second counts them per author and status value. Users without the admin role only see
 * their own lots. An optional 'todate' form value adds a lower date bound to each query. Both
 * queries run on one pooled connection, which is handed back to the pool in the finally block.
 */
package bgz.page.stat

import java.text.SimpleDateFormat
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Statement

import kz.flabs.dataengine.IDBConnectionPool
import kz.nextbase.script._Session
import kz.nextbase.script._Tag
import kz.nextbase.script._WebFormData
import kz.nextbase.script._XMLDocument
import kz.nextbase.script.events._DoScript

class Statistics extends _DoScript {

    /**
     * These fields are shared by doProcess and runQuery: the connection is opened once and reused,
     * and statement keeps the most recently prepared query.
     */
    private IDBConnectionPool dbPool
    private Connection connection
    private ResultSet resultSet
    private Statement statement

    void doProcess(_Session session, _WebFormData formData, String lang){

        try {
            dbPool = session.getCurrentDatabase().dataBase.getConnectionPool()
            connection = dbPool.getConnection()
            List<String> authorParams = []


            Map stat = null
            SimpleDateFormat sqlDateFormat = new SimpleDateFormat ('yyyy-MM-dd')

            String todate = ''
            String status = null
            String regDate = null
            String author = null
            int count = 0

            int max = 0

            def data_d = []
            def data_a = []

            String json = "gdata.title = 'Добавленные лоты по дате';"

            String sqlQuery = null
            String whereAuthor = ''
            def keys = null


            todate = formData.getValueSilently ('todate')

            // For non-admins, the author clause's placeholder comes before the date placeholder in
            // both queries. For that reason each params list is started as a copy of authorParams
            // before todate is appended.
            if(!session.getCurrentAppUser().hasRole('admin')){
                // the user id is passed as a statement parameter
                String userId = "${session.getCurrentUserID()}".toString()
                whereAuthor = " AND author = ?"
                authorParams.add(userId)
            }

            List<String> params = new ArrayList<String>(authorParams)

            sqlQuery = """
SELECT
  count(docid),
  date(regdate) as mregdate,
  author
FROM
  maindocs
WHERE
  form = 'lot' $whereAuthor
"""

            // An empty todate leaves the query without a date bound. Otherwise the string is
            // passed as-is and cast to a date by the database.
            if(todate.length() > 0){
                sqlQuery += " AND date(regdate) >= CAST(? AS DATE)"
                params.add(todate)
            }

            sqlQuery += '''
GROUP BY mregdate, author
ORDER BY mregdate desc, count desc
'''


            data_a = []
            stat = new TreeMap()
            resultSet = runQuery(sqlQuery, params)
            while(resultSet.next()){

                author = resultSet.getString('author').replace('.', '')
                regDate = resultSet.getString('mregdate')
                count = new Integer(resultSet.getString('count'))

                // This keeps the largest single author-per-day count, so rows with counts 3 and 7
                // give max 7.
                if(max < count){
                    max = count
                }

                // The TreeMap groups entries by date string. The first row for a date creates its
                // list, and later rows for that date append to it.
                if(stat.containsKey(regDate)){

                    stat.get(regDate).add("'${escapeJs(author)}':${count}")

                }else{


                    data_a = []
                    data_a.add ("'${escapeJs(author)}':${count}")
                    stat.put(regDate, data_a)

                }
            }

            data_a = []
            data_d = []
            // Keys are read in reverse sorted order, so key 'b' is emitted before 'a'.
            keys = stat.descendingKeySet()

            for (String key in keys) {

                data_a = stat.get(key)
                // A date key d with rows x:2 and y:1 becomes 'd':{'x':2,'y':1}.
                data_d.add("'${key}':{${data_a.join(',')}}")

            }

            json += "gdata.data = {${data_d.join(',')}}; gdata.max = ${max};"

            sqlQuery = """
SELECT
  count(m.docid),
  cf.value as cfstatus,
  m.author
FROM
  maindocs m,
  custom_fields cf
WHERE
  m.docid = cf.docid AND
  m.form = 'lot' AND
  m.author in (SELECT DISTINCT author FROM maindocs WHERE form='lot' $whereAuthor) AND
  cf.name = 'status'
"""

            params = new ArrayList<String>(authorParams)

            // In this query todate filters on the closingdatetime custom field, not on regdate.
            if(todate.length() > 0){
                sqlQuery += " AND m.docid in (select docid from custom_fields where name='closingdatetime' and date(valueasdate) >= CAST(? AS DATE))"
                params.add(todate)
            }

            sqlQuery += '''
GROUP BY cfstatus, m.author
ORDER BY m.author, cfstatus;
'''

            data_a = []
            stat = new TreeMap()
            resultSet = runQuery(sqlQuery, params)
            while(resultSet.next()){

                author = resultSet.getString('author').replace('.', '')
                status = resultSet.getString('cfstatus')
                count = new Integer(resultSet.getString('count'))

                // Grouping here is by author, with one 'status':count entry per status value.
                if(stat.containsKey(author)){

                    stat.get(author).add("'${escapeJs(status)}':${count}")

                }else{


                    data_a = []
                    data_a.add ("'${escapeJs(status)}':${count}")
                    stat.put(author, data_a)

                }
            }

            data_a = []
            data_d = []
            keys = stat.descendingKeySet()

            for (String key in keys) {

                data_a = stat.get(key)
                data_d.add("'${escapeJs(key)}':{${data_a.join(',')}}")

            }

            json += "gdata.byoperator = {${data_d.join(',')}};"


            // The whole accumulated script string, data and byoperator included, becomes the tag's
            // content.
            def tag = new _Tag ('datajson', "${json}")
            def xml = new _XMLDocument (tag)
            setContent (xml)
        } catch (Exception e) {
            // On any failure the stack trace is printed and the page gets the text error.
            e.printStackTrace()
            setContent (new _XMLDocument (new _Tag ('datajson', 'error')))
        } finally {
            // If getting the pool failed, dbPool is still null and the safe call skips returning
            // the connection.
            statement?.close()
            dbPool?.returnConnection(connection)
        }
    }

    /**
     * Parameters are bound as strings in list order, using 1-based JDBC indexes.
     */
    private ResultSet runQuery(String sql, List<String> params) {
        // the previous query's statement, and with it its result set, is closed first
        statement?.close()
        PreparedStatement ps = connection.prepareStatement(sql)
        statement = ps
        params.eachWithIndex { String p, int i -> ps.setString(i + 1, p) }
        return ps.executeQuery()
    }

    /** s inside a quoted script string: backslashes, quotes, line breaks and '<' are escaped, so o'neil gives o\'neil. */
    private static String escapeJs(String s) {
        return s?.replace('\\', '\\\\')?.replace("'", "\\'")?.replace('"', '\\"')?.replace('\n', '\\n')?.replace('\r', '\\r')?.replace('<', '\\x3c')
    }
}
