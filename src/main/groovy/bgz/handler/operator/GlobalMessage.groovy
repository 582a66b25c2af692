/*
 * Reads glossary rows of form 'global-message' whose viewdate is still ahead, highest viewnumber
 * first, and sends them as one HTML fragment under 'globalmessage'. On any failure it logs and
 * sends a fixed error text instead, and the pooled connection is returned either way.
 */
package bgz.handler.operator

import java.sql.Connection
import java.sql.ResultSet
import java.sql.Statement

import kz.flabs.appenv.AppEnv
import kz.flabs.dataengine.IDBConnectionPool
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

class GlobalMessage extends _DoHandler {
	protected IDBConnectionPool dbPool
	protected Connection connection
	protected ResultSet resultSet
	protected Statement statement

	void doHandler(_Session session, Map<String, String[]> formData, String lang) {

		String globalmessage = ''

		String important = null
		String message = null

		String sqlQuery = """
				SELECT
				    viewtext as message,
				    viewnumber as important
				FROM
				    glossary
				WHERE
				    form = 'global-message' and
				    viewdate > current_date
				ORDER BY viewnumber DESC;
				"""


		try {
			dbPool = session.getCurrentDatabase().dataBase.getConnectionPool()
			connection = dbPool.getConnection()
			statement = connection.createStatement()
			resultSet = statement.executeQuery(sqlQuery)

			while (resultSet.next()) {
				important = resultSet.getString('important')
				message = resultSet.getString('message')
				// Appends in query order, so rows with viewnumbers 5 and 1 give the 5 div before
				// the 1 div.
				globalmessage = "${globalmessage}<div important='${important}'>${message}</div>"
			}


			msgBox("<![CDATA[${globalmessage}]]>", 'globalmessage')
		}
		catch(Exception e) {
			AppEnv.logger.errorLogEntry("${e}")
			msgBox('error globalMessage', 'globalmessage')
		}
		finally {
			// These calls are null-safe because the failure may come before these are set, and the
			// connection goes back to the pool rather than being closed.
			resultSet?.close()
			statement?.close()
			dbPool?.returnConnection(connection)
		}

	}

}
