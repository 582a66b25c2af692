/*
 * Builds an HTML summary of lot counts per subcategory, grouped under parent categories, and sets
 * it as the script's XML content. doProcess borrows a connection from the current database's pool
 * and runs one query that yields a row per parent/subcategory pair with correlated counts. It
 * walks the rows in order and opens a new category block whenever catid changes. The joined markup
 * goes into a CDATA "datahtml" tag. The finally block hands the connection back to the pool
 * whenever a pool was obtained.
 */
package bgz.page.stat

import java.sql.Connection
import java.sql.ResultSet
import java.sql.Statement

import kz.flabs.dataengine.IDBConnectionPool
import kz.nextbase.script._Session
import kz.nextbase.script._Tag
import kz.nextbase.script._WebFormData
import kz.nextbase.script._XMLDocument
import kz.nextbase.script.events._DoScript

public class StatCategory extends _DoScript{
	
	/**
	 * These are fields rather than locals so the finally block can reach the pool and connection
	 * obtained inside the inner try.
	 */
	private IDBConnectionPool dbPool = null
	private Connection connection = null
	private ResultSet resultSet = null
	private Statement statement = null
	
	@Override 
	public void doProcess(_Session session, _WebFormData formData, String lang){
		try{
			try{
				dbPool = session.getCurrentDatabase().dataBase.getConnectionPool()
				connection = dbPool.getConnection()
				statement = connection.createStatement()
				
				String catname = null, subcatname = null
				boolean start = false
				// catid starts at 0, so the first row opens a category block unless its own catid
				// is 0.
				int catid = 0, subcatid = 0, all, today, published, prolonged, ended, cancelled, failed
				all = today = published = prolonged = ended = cancelled = failed = 0
				
				// Slot 0 opens the outer wrapper and slot 2 closes it; slot 1 collects every
				// category block, and the three are joined with no separator at the end.
				def body = []
				body[0] = "<div style='padding:4px;background-color:#FFF;'>"
				body[1] = ""
				body[2] = "</div>"
				
				// Rows come from direct tree links (length 1, ancestor != descendant) whose
				// descendant glossary entry has form 'subcategory'. Each count matches 'lot'
				// documents whose 'subcategory' custom field points at that descendant, and the
				// status counts also need a 'status' field with the given value. Ordering by
				// catname keeps a category's rows adjacent, which the catid grouping below relies
				// on.
				String sqlQuery = """
select
  ancestor as catid,
  (select viewtext from glossary where docid = gtp.ancestor) as catname,
  (select viewtext from glossary where docid = gtp.descendant) as subcatname,
-- all
  (select count(m.docid)
      from maindocs m
      join custom_fields cf on m.docid = cf.docid and m.form = 'lot' and cf.name = 'subcategory' and cf.valueasglossary = gtp.descendant
  ) as all,
-- today
  (select count(m.docid)
      from maindocs m
      join custom_fields cf
      on m.docid = cf.docid and date(m.regdate) = current_date and m.form = 'lot' and cf.name = 'subcategory' and cf.valueasglossary = gtp.descendant
  ) as today,
-- published
  (select count(m.docid)
      from maindocs m
      join custom_fields cf on cf.name = 'subcategory' and cf.valueasglossary = gtp.descendant
      join custom_fields cf2 on cf2.name = 'status' and cf2.value = 'announced'
      where m.form = 'lot' and cf.docid = m.docid and cf2.docid = m.docid
  ) as published,
-- prolonged
  (select count(m.docid)
      from maindocs m
      join custom_fields cf on cf.name = 'subcategory' and cf.valueasglossary = gtp.descendant
      join custom_fields cf2 on cf2.name = 'status' and cf2.value = 'prolonged'
      where m.form = 'lot' and cf.docid = m.docid and cf2.docid = m.docid
  ) as prolonged,
-- ended
  (select count(m.docid)
      from maindocs m
      join custom_fields cf on cf.name = 'subcategory' and cf.valueasglossary = gtp.descendant
      join custom_fields cf2 on cf2.name = 'status' and cf2.value = 'ended'
      where m.form = 'lot' and cf.docid = m.docid and cf2.docid = m.docid
  ) as ended,
-- cancelled
  (select count(m.docid)
      from maindocs m
      join custom_fields cf on cf.name = 'subcategory' and cf.valueasglossary = gtp.descendant
      join custom_fields cf2 on cf2.name = 'status' and cf2.value = 'cancelled'
      where m.form = 'lot' and cf.docid = m.docid and cf2.docid = m.docid
  ) as cancelled,
-- failed
  (select count(m.docid)
      from maindocs m
      join custom_fields cf on cf.name = 'subcategory' and cf.valueasglossary = gtp.descendant
      join custom_fields cf2 on cf2.name = 'status' and cf2.value = 'failed'
      where m.form = 'lot' and cf.docid = m.docid and cf2.docid = m.docid
  ) as failed
from
  glossary_tree_path gtp
  join glossary gl on gl.docid = gtp.descendant
where
  ancestor != descendant and
  length = 1 and
  gl.form = 'subcategory'
order by catname, subcatname
"""
				resultSet = statement.executeQuery(sqlQuery)
				while (resultSet.next()){
					all = resultSet.getInt("all")
					today = resultSet.getInt("today")
					published = resultSet.getInt("published")
					prolonged = resultSet.getInt("prolonged")
					ended = resultSet.getInt("ended")
					cancelled = resultSet.getInt("cancelled")
					failed = resultSet.getInt("failed")
					subcatname = resultSet.getString("subcatname")
					
					// With rows (cat 5, A), (cat 5, B), (cat 7, C): the first row opens cat 5, B
					// is appended to it, and C closes cat 5's list before opening cat 7.
					if (catid != resultSet.getInt("catid") ){
						catid = resultSet.getInt("catid")
						catname = resultSet.getString("catname")
						
						// Before the first category nothing is open. After that, this closes the
						// ul, the section div and the category div.
						if (start ) body[1] += "</ul></div></div>"
						
						body[1] += "<div class='categorys' id='cat${catid}'>"
							
							// B Заголовок группы
							body[1] += "<div class='catst' style='position:relative;'><div class='exp' style='position:absolute;right:0;z-index:3;padding:0 2px;font-size:1.3em;'>-</div>"
								body[1] += " <div class='title' style='position:relative;font-weight:bold;padding:2px;background-color:#F0F2F7;border-bottom:1px solid #E5EAF5;'>"
									body[1] += " ${catname}"
								body[1] += " </div>"
							body[1] += "</div>"
							// E Заголовок группы
							// B Детали категории
							body[1] += "<div class='section' id='catchild${catid}' style='padding:2px;margin-left:20px;background-color:#FFF;border-left:1px solid #E5EAF5;'>"
								body[1] += "<ul>"
						
					}
					// start records that a block is open, so the closing tags after the loop are
					// emitted only if at least one row was read.
					start = true
					// A subcategory with no lots gets a short zero-total line instead of the
					// per-status breakdown.
					if (all != 0){
						body[1] += "<li style='padding:1px;border-bottom:1px dotted #CCC;'>"
							body[1] += "<span style='float:right;background-color:#F5F7FA;'>[Сег-я:<b>${today}</b> | Все:<b>${all}</b> | "+
								"<span title='Опубликованный'><span class='lot-status announced' /> <b>${published}</b></span> | "+
								"<span title='Продленные'><span class='lot-status prolonged' /> <b>${prolonged}</b></span> | "+
								"<span title='Завершенные'><span class='lot-status ended' /> <b>${ended}</b></span> | "+
								"<span title='Отмененные'><span class='lot-status cancelled' /> <b>${cancelled}</b></span> | "+
								"<span title='Несостоявшиеся'><span class='lot-status failed' /> <b>${failed}</b></span></span>"
						body[1] += "${subcatname}</li>"
					}else{
						body[1] += "<li style='padding:1px;border-bottom:1px dotted #CCC;'><span style='float:right;'>[Все: <b>0</b>]</span>${subcatname}</li>"
					}
				}
				// With an empty result, body[1] stays empty and the output is just the empty
				// wrapper div.
				if (start){
					body[1] += "</ul></div></div>"
				}
				
				// CDATA keeps the generated HTML as character data inside the XML document instead
				// of as XML elements.
				def tag = new _Tag("datahtml", "<![CDATA[${body.join('')}]]>")
				def xml = new _XMLDocument(tag)
				setContent(xml)
				
			}catch(Exception e){
				// On any failure the stack trace is printed and the page gets the text error.
				e.printStackTrace()
				setContent(new _XMLDocument(new _Tag("datahtml", "error")))
			}			
		}finally{
			// If the session or pool lookup threw, dbPool is still null and the safe-navigation
			// call skips the return.
			resultSet?.close()
			statement?.close()
			dbPool?.returnConnection(connection)
		}
	}
	
}
