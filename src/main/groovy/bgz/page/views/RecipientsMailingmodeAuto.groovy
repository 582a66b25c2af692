/*
 * Builds one page of a list of recipient documents whose custom field mailingmode is auto, reading
 * them directly from the database with two SQL queries. The first counts the matches for paging,
 * and the second fetches one page of rows ordered by registration date. Users outside the observer
 * group see only documents for which they are listed as readers. The rows are wrapped as view
 * entries and set as content after an action bar whose buttons depend on the user's roles, and the
 * pooled connection is handed back in the finally block.
 */
package bgz.page.views

import java.sql.Connection
import java.sql.ResultSet
import java.sql.Statement

import kz.flabs.appenv.AppEnv
import kz.flabs.dataengine.IDBConnectionPool
import kz.flabs.dataengine.IDatabase
import kz.flabs.runtimeobj.viewentry.ViewEntry
import kz.flabs.runtimeobj.viewentry.ViewEntryCollection
import kz.nextbase.script._Session
import kz.nextbase.script._ViewEntry
import kz.nextbase.script._ViewEntryCollection
import kz.nextbase.script._WebFormData
import kz.nextbase.script.actions._Action
import kz.nextbase.script.actions._ActionType
import kz.nextbase.script.events._DoScript

class RecipientsMailingmodeAuto extends _DoScript{

	private IDBConnectionPool dbPool
	private Connection connection
	private ResultSet resultSet
	private Statement statement
	private IDatabase idb

	@Override
	void doProcess(_Session session, _WebFormData formData, String lang) {
		try {
			try{
				def emp = session.getCurrentAppUser()
				// Page defaults to 1, and a negative value is made positive, so -3 becomes page 3.
				int page = Math.abs(formData.getNumberValueSilently("page", 1))
				int limit = emp.getCountDocInView()
				limit = (limit > 1) ? limit : 20
				// A user setting of 0 or 1 falls back to 20 rows, so page 3 with a limit of 20
				// gives offset 40; page 0 or 1 gives offset 0.
				int offset = page > 1 ? (page - 1)*limit : 0
				idb = session.getCurrentDatabase().dataBase
				dbPool = idb.getConnectionPool()
				connection = dbPool.getConnection()
				statement = connection.createStatement()
				boolean isObserver = emp.getListOfGroups().contains ("[observer]") //пользователь с наблюдателем для него проверка на чтение не нужна
				// For observers both fragments are empty, so every matching document is counted
				// and listed. Otherwise single quotes in the user ID are doubled to keep it inside
				// the SQL string literal.
				String sqlRAFrom = !isObserver ? "INNER JOIN READERS_MAINDOCS RM ON RM.USERNAME IN ('${session.currentUserID?.toString()?.replace("'", "''")}')" : "" //только если он не наблюдатель
				String sqlRAWhere = !isObserver ? "and RM.docid = m.docid" : ""
				// Uses the same joins and filters as the page query, so the total matches the rows
				// being paged.
				String sqlQueryCount = """
				SELECT
				  count(m.docid)
				FROM maindocs m
				  inner JOIN custom_fields cf_status ON cf_status.name = 'mailingmode' and value = 'auto'
				  ${sqlRAFrom}
				WHERE
				  m.form = 'recipient' and
				  m.docid = cf_status.docid
				  ${sqlRAWhere};
				"""
				String sqlQuery = """
				SELECT
				  m.docid,
				  m.doctype,
				  m.ddbid,
				  m.HAS_ATTACHMENT,
				  m.form,
				  viewtext,
				  viewtext1,
				  viewtext2,
				  viewtext3,
				  viewnumber,
				  to_char(viewdate, 'DD-MM-YYYY') as viewdate
				FROM maindocs m
				  inner JOIN custom_fields cf_status ON cf_status.name = 'mailingmode' and value = 'auto'
				  ${sqlRAFrom}
				WHERE
				  m.form = 'recipient' and
				  m.docid = cf_status.docid
				  ${sqlRAWhere}
				ORDER BY regdate asc
				OFFSET ${offset} LIMIT ${limit};
				"""
				System.out.println(sqlQuery)
				ViewEntryCollection vec = new ViewEntryCollection(limit)
				vec.setCurrentPage(page)
				resultSet = statement.executeQuery(sqlQueryCount)
				// A count query returns a single row, so next() is called without a check.
				resultSet.next()
				vec.setCount(resultSet.getInt("count"))
				vec.setCurrentPage(page)
				resultSet.close()
				def wrappedVec = new _ViewEntryCollection(session.getUser(), vec)
				resultSet = statement.executeQuery(sqlQuery)
				while(resultSet.next()) {
					ViewEntry ve = new ViewEntry(idb, resultSet)
					wrappedVec.add(new _ViewEntry(ve, session))
				}

				def actionBar = session.createActionBar()
				if (emp.hasRole("mailing")) {
					actionBar.addAction(new _Action(getLocalizedWord("Добавить", lang), getLocalizedWord("Добавить", lang), ViewUtil.ACTION_NEW_DOCUMENT))
					// Delete is offered only to users who hold both the mailing and delete roles.
					if (emp.hasRole("delete")) {
						actionBar.addAction(
								new _Action(getLocalizedWord("Удалить", lang), getLocalizedWord("Удалить", lang), _ActionType.DELETE_DOCUMENT)
						)
					}
				}
				setContent(actionBar)

				setContent(wrappedVec)
			}catch(Exception e) {
				AppEnv.logger.errorLogEntry("${e}")
				println(e)
			}
		}finally {
			// The pool is null when the failure came before it was obtained, and then no
			// connection is handed back.
			resultSet?.close()
			statement?.close()
			if( dbPool != null )
				dbPool.returnConnection(connection)
		}
	}
}
