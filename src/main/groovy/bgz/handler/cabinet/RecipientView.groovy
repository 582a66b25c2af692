/*
 * Renders, as an HTML table, every 'recipient' form document the current user can read, leaving
 * out those flagged as deleted. One parameterized query joins each document with its custom
 * fields, and each result row becomes a table row whose third column lists only the criteria that
 * have values. The rows go between a fixed header and footer, are wrapped in a CDATA section and
 * are passed to msgBox as 'datahtml'. A pooled connection is held in instance fields for the whole
 * call and handed back to the pool in the finally block, whether the call succeeds or fails.
 */
package bgz.handler.cabinet

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Statement
import java.util.concurrent.TimeUnit

import kz.flabs.appenv.AppEnv
import kz.flabs.dataengine.IDBConnectionPool
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

/**
 * Builds the HTML list of mailing subscriptions readable by the current user.
 */
class RecipientView extends _DoHandler{

	/**
	 * Shared between the try body and the finally block, which returns the connection to this
	 * pool.
	 */
	private IDBConnectionPool dbPool
	private Connection connection
	private ResultSet resultSet
    private Statement statement

	/**
	 * Replaces '&' first so that the ampersands of the entities added later are not escaped again;
	 * for example "<a&b>" becomes "&lt;a&amp;b&gt;". Null passes through as null.
	 */
	private static String escapeHtml(String s){
		if (s == null) return null
		return s.replace('&', '&amp;').replace('<', '&lt;').replace('>', '&gt;').replace('"', '&quot;').replace("'", '&#39;')
	}

	@Override
	void doHandler(_Session session, Map<String, String[]> formData, String lang){
		long startTime = System.currentTimeMillis()
		String buffstr = ''
		// The only query parameter, matched against readers_maindocs.username.
		String userid = session.getCurrentUserID()
		String docid = null, sqlQuery = ''
		int summin = 0, summax = 0
		StringBuilder body = new StringBuilder()

		String bodyHeader = """<div class="list_table">
								<div class="table_head">
									<div class="col col1"><input rel="tooltip" title="Отметить все" type="checkbox" name="chbox" class="all" value="" /></div>
									<div class="col col2">Рассылка</div>
									<div class="col col3">Содержание</div>
								</div>
								<div class="table_body">"""
		String bodyFooter = "</div></div>"

		try{
			// Assigned before the connection is taken, so if this line throws, dbPool stays null
			// and the finally block returns nothing.
			dbPool = session.getCurrentDatabase().dataBase.getConnectionPool()
			connection = dbPool.getConnection()

			// The inner joins require a reader entry for the user, an 'org' field and an
			// 'asdeleted' field not equal to 1, so a document lacking either field is left out.
			// The other criteria use left joins and come back as NULL when absent. The delivery
			// region is shown by its glossary viewtext, and rows are sorted by org.
			sqlQuery = """
SELECT distinct m.docid,
    m.doctype as doctype,
    (cf_org.value) as org,
    (cf_cattext.value) as categorystext,
    (cf_tags.value) as tags,
    (cf_containstags.value) as containstags,
    (cf_excctags.valueasnumber) as excludecontainstags,
    (cf_summin.valueasnumber) as summin,
    (cf_summax.valueasnumber) as summax,
    (SELECT viewtext FROM glossary WHERE docid = cf_dr.valueasglossary) as deliveryregionname
  FROM
    maindocs m
    INNER JOIN readers_maindocs rm             ON rm.username = ?
    INNER JOIN custom_fields cf_asdeleted      ON cf_asdeleted.name = 'asdeleted' and cf_asdeleted.valueasnumber != 1
    INNER JOIN custom_fields cf_org            ON cf_org.name = 'org'
    LEFT JOIN custom_fields cf_cattext         ON m.docid = cf_cattext.docid and cf_cattext.name = 'categorystext'
    LEFT JOIN custom_fields cf_tags            ON m.docid = cf_tags.docid and cf_tags.name = 'tags'
    LEFT JOIN custom_fields cf_containstags    ON m.docid = cf_containstags.docid and cf_containstags.name = 'containstags'
    LEFT JOIN custom_fields cf_excctags        ON m.docid = cf_excctags.docid and cf_excctags.name = 'excludecontainstags'
    LEFT JOIN custom_fields cf_summin          ON m.docid = cf_summin.docid and cf_summin.name = 'summin'
    LEFT JOIN custom_fields cf_summax          ON m.docid = cf_summax.docid and cf_summax.name = 'summax'
    LEFT JOIN custom_fields cf_dr              ON m.docid = cf_dr.docid and cf_dr.name = 'deliveryregion'
  WHERE
    m.form = 'recipient' and
    m.docid = rm.docid and
    m.docid = cf_asdeleted.docid and
    m.docid = cf_org.docid
  ORDER BY org
"""
			PreparedStatement preparedStatement = connection.prepareStatement(sqlQuery)
			preparedStatement.setString(1, userid)
			statement = preparedStatement
			resultSet = preparedStatement.executeQuery()
			while (resultSet.next()) {
				docid = resultSet.getString('docid')
				body.append("""
					<div class="table_row">
					 <div class="col col1"><input type="checkbox" name="chbox" value="${resultSet.getString('doctype')}:${docid}" class=""/></div>
					 <div class="col col2">
					  <a href="#delivery/${docid}"><span class="icon-edit"></span><span class="hidden-phone">${escapeHtml(resultSet.getString('org'))}</span></a>
					  <div class="line-separ" />
					  <a class="" href="#search/${docid}"><span class="icon-search"></span><span class="hidden-phone">найти лоты по содержанию</span></a>
					 </div>
					 <div class="col col3">
					  <div><ul>""")
				// Each optional text field adds a list item only when it has non-whitespace
				// content, and its value is HTML-escaped.
				buffstr = resultSet.getString('categorystext')
				if (buffstr && buffstr.trim().length() > 0) body.append('<li><span class="field-title">Выбранные категории</span>' + escapeHtml(buffstr) + '</li>')
				buffstr = resultSet.getString('tags')
				if (buffstr && buffstr.trim().length() > 0) body.append('<li><span class="field-title">Ключевые слова</span>' + escapeHtml(buffstr) + '</li>')
				buffstr = resultSet.getString('deliveryregionname')
				if (buffstr && buffstr.trim().length() > 0) body.append('<li><span class="field-title">Регион места поставки</span>' + escapeHtml(buffstr) + '</li>')
				buffstr = resultSet.getString('containstags')
				if (buffstr && buffstr.trim().length() > 0){
					// getInt returns 0 for SQL NULL, so when the flag is missing the words are
					// shown as required rather than excluded.
					if (resultSet.getInt('excludecontainstags') == 1)
						body.append('<li><span class="field-title">Исключить из найденных содержащий слова</span>' + escapeHtml(buffstr) + '</li>')
					else
						body.append('<li><span class="field-title">Содержащий слова</span>' + escapeHtml(buffstr) + '</li>')
				}
				// Missing bounds also read as 0, and zero or negative values count as no bound. A
				// summin of 1000 with a summax of 0 gives " от 1000", bounds of 1000 and 5000 give
				// " от 1000 до 5000", and no bounds gives no Sum item.
				summin = resultSet.getInt('summin')
				summax = resultSet.getInt('summax')
				buffstr = ''
				if (summin > 0 && summax > 0) buffstr = ' от ' + summin + ' до ' + summax
				else if (summin > 0) buffstr = ' от ' + summin
				else if (summax > 0) buffstr = ' до ' + summax
				if (buffstr) body.append('<li><span class="field-title">Сумма</span>' + buffstr + '</li>')
				body.append('  </ul></div>')
				body.append(' </div>')
				body.append('</div>')
			}
			// The body is empty only when the loop appended no row, and in that case the
			// placeholder text is shown instead.
			if (!body.toString())
				body.append("""<p class="info-empty-list">
							Здесь может быть ваш список рассылок, с заданными вами параметрами.<br/>
							Создайте рассылку и получайте требуемую информацию, на электронную почту.</p>""")

			long millis  = System.currentTimeMillis() - startTime
			// Appends the elapsed time in white text. The seconds are the remainder after whole
			// minutes, so 125000 ms prints "2 min, 5 sec".
			body.append('<p style="color:#FFF;">work time: millis ' + millis + ', ' + String.format('%d min, %d sec', TimeUnit.MILLISECONDS.toMinutes(millis), TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))) + '</p>')
			// The header and footer are added only here, so the placeholder and the timing line
			// also sit inside the table body markup.
			msgBox('<![CDATA['+bodyHeader+' '+ body.toString() +' '+bodyFooter+']]>', 'datahtml')

		}catch(Exception e){
			// A failure while querying or rendering is logged, and a generic apology is sent as
			// 'datahtml' in place of the table.
			AppEnv.logger.errorLogEntry("${e}")
			e.printStackTrace()
			msgBox('Извините, произошла не предвиденная ошибка.', 'datahtml')
		}finally{
			// Runs on both paths, and the ?. operator skips the return when the pool was never
			// obtained; the statement and its result set are closed first.
			resultSet?.close()
			statement?.close()
			dbPool?.returnConnection(connection)
		}
	}
}
