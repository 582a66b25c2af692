/*
 * Builds an HTML fragment that lists glossary subcategories grouped under their parent categories,
 * and sends it with msgBox under "datahtml". The rows come from a closure table: `length = 1` and
 * `ancestor != descendant` keep only direct parent-child links, sorted by category text and then
 * subcategory text. The `ismulti` form value picks checkboxes, or a hidden category input with
 * subcategory radio buttons. Any exception logs the error and sends "error" instead. The pooled
 * connection is returned in `finally`.
 */
package bgz.handler.operator.glossary

import kz.flabs.appenv.AppEnv
import kz.flabs.dataengine.IDBConnectionPool
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

import java.sql.Connection
import java.sql.ResultSet
import java.sql.Statement

class Subcategory extends _DoHandler {
	/**
	 * Database handles are kept as instance fields, so `finally` can reach the connection
	 * whichever step fails.
	 */
	protected IDBConnectionPool dbPool
	protected Connection connection
	protected ResultSet resultSet
	protected Statement statement

	@Override
	void doHandler(_Session session, Map<String, String[]> formData, String lang) {
		try {
			boolean isMulti = true
			String inputType = "checkbox", inputTypeCat = "checkbox", subcategorydocid = null, categorydocid = null, category = null, subcategory = null, prevCategory = ""

			final String sqlQuery =
					"""
				select
				  descendant as subcategorydocid,
				  ancestor as categorydocid,
				  (select viewtext from glossary where docid = gtp.ancestor) as category,
				  (select viewtext from glossary where docid = gtp.descendant) as subcategory
				from
				  glossary_tree_path gtp
				  join glossary gl on gl.docid = gtp.descendant
				where
				  ancestor != descendant and
				  length = 1 and
				  gl.form = 'subcategory'
				order by category, subcategory"""

			dbPool = session.getCurrentDatabase().dataBase.getConnectionPool()
			connection = dbPool.getConnection()
			statement = connection.createStatement()
			resultSet = statement.executeQuery(sqlQuery)

			StringBuilder body = new StringBuilder()

			body.append("<div id='selectsubcategory' style='padding:4px;background-color:#FFF;'>")

			try{
				// A missing `ismulti` key throws when indexed, the exception is swallowed, and
				// multi-select stays on; any value except "false" also keeps it on.
				isMulti = !"false".equals( formData.get("ismulti")[0] )

				if (!isMulti){
					inputTypeCat = "hidden"
					inputType = "radio"
				}
			}catch(Exception ig){/*ignore*/}

			while(resultSet.next()){
				subcategorydocid = resultSet.getString("subcategorydocid")
				categorydocid = resultSet.getString("categorydocid")
				category = resultSet.getString("category")
				subcategory = resultSet.getString("subcategory")

				// Groups are detected by comparing category text, so the ORDER BY on category
				// keeps each group's rows adjacent.
				if( !prevCategory.equals(category) ){
					// The empty start value means the first group has no previous group to close.
					if(prevCategory.length() > 0)
						body.append("</div></div>")

					prevCategory = category

					body.append("<div class='categorys' id='cat${escapeHtml(categorydocid)}'>")
					body.append(" <div class='catst'><div class='exp'>-</div>")
					body.append(" <div class='title'>")
					body.append("  <label class='${isMulti ? 'list' : ''}'><input type='${inputTypeCat}' class='cat' name='cat' value='${escapeHtml(categorydocid)}' title='${escapeHtml(category)}' />${escapeHtml(category)}</label>")
					body.append(" </div>")
					body.append("</div>")

					body.append("<div class='section' id='catchild${escapeHtml(categorydocid)}'>")
				}

				if( prevCategory.equals(category) ){
					body.append("<label class='list'>")
					body.append("<input type='${inputType}' class='sub' name='sub' value='${escapeHtml(subcategorydocid)}' title='${escapeHtml(subcategory)}' /> ${escapeHtml(subcategory)}")
					body.append("</label>")
				}
			}

			// the last group's section and category divs are closed before the outer one
			if(prevCategory.length() > 0)
				body.append("</div></div>")
			body.append("</div>")
			msgBox("${body}","datahtml")
		} catch (Exception e) {
			AppEnv.logger.errorLogEntry("${e}")
			msgBox("error", "datahtml")
		} finally {
			// Safe navigation skips the return when obtaining the pool itself failed.
			resultSet?.close()
			statement?.close()
			dbPool?.returnConnection(connection)
		}
	}

	private static String escapeHtml(String s) {
		if (s == null) return s
		// The ampersand is replaced first, so the entities added by later replacements are not
		// escaped again; "<a>" becomes "&lt;a&gt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")
	}
}
