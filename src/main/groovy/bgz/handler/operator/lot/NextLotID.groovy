/*
 * Looks up the next lot the current user can read in a named view and returns its document id
 * through msgBox under the name "docid". The SQL is built in pieces: a base query selects
 * min(m.docid) from maindocs, joined to readers_maindocs on the user. An unpaid-payment join is
 * added for every view but 'lots', then a per-view status join and WHERE clause. The query runs as
 * a prepared statement with the user name bound. Any exception is logged and answered with an
 * empty docid, and the connection goes back to the pool in all cases.
 */
package bgz.handler.operator.lot

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Statement

import kz.flabs.appenv.AppEnv
import kz.flabs.dataengine.IDBConnectionPool
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

class NextLotID extends _DoHandler {
    /**
     * These fields are set on each doHandler call, so the connection returned in finally is the
     * one taken during that call.
     */
    private IDBConnectionPool dbPool
    private Connection connection
    private ResultSet resultSet
    private Statement statement

    @Override
    public void doHandler(_Session session, Map<String, String[]> formData, String lang) {
        try {
            // A missing or non-numeric 'key' throws here and ends in the catch block, which
            // replies with an empty docid.
            int key = Integer.parseInt((formData.get('key'))[0])
            String sqlQuery = ''
            String docid = ''
            String viewid = 'lots-waiting-results'
            String username = session.getCurrentUserID()
            String fromJoin = null
            String where = null

            // This overwrites the default set above, so a request without viewid gets '' and falls
            // to the final else branch.
            viewid = formData.get('viewid') != null ? formData.get('viewid')[0] : ''

            dbPool = session.getCurrentDatabase().dataBase.getConnectionPool()
            connection = dbPool.getConnection()

            String sqljoin_rm = ''
            String sqlwhere_rm = ''
            // the user name is bound as the query's only parameter
            sqljoin_rm = 'join readers_maindocs rm on rm.username = ?'
            sqlwhere_rm = 'and m.docid = rm.docid '

            sqlQuery = '''
				SELECT
				  min(m.docid) as docid
				FROM
				  maindocs as m
				  ''' + sqljoin_rm + '''
				'''
            // every view except 'lots' is limited to unpaid documents
            if('lots' != viewid){
                // The cf2 alias joined here is referenced by every WHERE clause except the one for
                // 'lots'.
                sqlQuery += """  join custom_fields cf2 on cf2.name = 'payment' AND cf2.value != 'paid'
"""
            }
            // The status joined as cf selects the view, for example 'lots-ended' keeps lots whose
            // status field is 'ended'; 'lots-waiting-results' also requires the viewdate to be
            // before today.
            if (viewid == 'lots') {
                fromJoin = ''
                where = "m.form = 'lot' $sqlwhere_rm AND m.docid > $key"
            } else if (viewid == 'lots-published') {
                fromJoin = """join custom_fields cf on cf.name = 'status' AND cf.value = 'announced'
"""
                where = "m.form = 'lot' $sqlwhere_rm and m.docid = cf.docid and m.docid = cf2.docid AND m.docid > $key"
            } else if (viewid == 'lots-waiting-results') {
                fromJoin = """  join custom_fields cf on cf.name = 'status' AND cf.value = 'announced'
"""
                where = "m.form = 'lot' $sqlwhere_rm and m.docid = cf.docid and m.docid = cf2.docid AND m.docid > $key and date(m.viewdate) < current_date"

            } else if (viewid == 'lots-prolonged') {
                fromJoin = """  join custom_fields cf on cf.name = 'status' AND cf.value = 'prolonged'
"""
                where = "m.form = 'lot' $sqlwhere_rm and m.docid = cf.docid and m.docid = cf2.docid AND m.docid > $key"
            } else if (viewid == 'lots-ended') {
                fromJoin = """  join custom_fields cf on cf.name = 'status' AND cf.value = 'ended'
"""
                where = "m.form = 'lot' $sqlwhere_rm and m.docid = cf.docid and m.docid = cf2.docid AND m.docid > $key"
            } else if (viewid == 'lots-cancelled') {
                fromJoin = """  join custom_fields cf on cf.name = 'status' AND cf.value = 'cancelled'
"""
                where = "m.form = 'lot' $sqlwhere_rm and  m.docid = cf.docid and m.docid = cf2.docid AND m.docid > $key"
            } else if (viewid == 'lots-failed') {
                fromJoin = """  join custom_fields cf on cf.name = 'status' AND cf.value = 'failed'
"""
                where = "m.form = 'lot' $sqlwhere_rm and  m.docid = cf.docid and m.docid = cf2.docid AND m.docid > $key"
            } else {
                fromJoin = ''
                where = "m.form = 'lot' $sqlwhere_rm and m.docid = cf2.docid AND m.docid > $key"
            }

            // fromJoin and where are non-null on every branch, so the concatenation never inserts
            // "null".
            sqlQuery += fromJoin + """
WHERE
  """ + where

            PreparedStatement preparedStatement = connection.prepareStatement(sqlQuery)
            // The reader join holds the statement's only placeholder, so the user name is
            // parameter 1.
            preparedStatement.setString(1, username)
            statement = preparedStatement
            resultSet = preparedStatement.executeQuery()

            // With key 120 and readable matching lots 118, 125 and 130, min gives 125. When
            // nothing matches, the aggregate still yields one row holding NULL.
            if (resultSet.next()) {
                docid = resultSet.getString('docid')
            }

            // A NULL min becomes an empty string, so the caller gets "" when there is no next lot.
            docid = docid == null ? '' : docid
            msgBox("$docid", "docid")
        } catch (Exception e) {
            AppEnv.logger.errorLogEntry("$e")
            msgBox("", "docid")
        } finally {
            // The safe-navigation operator covers a failure before the pool was obtained.
            resultSet?.close()
            statement?.close()
            dbPool?.returnConnection(connection)
        }
    }
}
