/*
 * Validates a lot document before it is saved and fills in its derived fields, returning a message
 * string to block the save. doQuerySave runs the checks in order: the role and payment locks,
 * required fields, the planned sum, the source URL, and for new lots a duplicate search. Once a
 * check fails, later steps don't run and the document is left unchanged. On success it grants read
 * and edit rights, sets registration and status fields (new lots) or logs status changes (existing
 * lots), then builds view text from glossary names.
 */
package bgz.form.lot

import bgz.form.FormUtil

import java.text.DateFormat
import java.text.SimpleDateFormat

import kz.nextbase.script._Document
import kz.nextbase.script._Session

public class QuerySave {
	/**
	 * Maps field names to the labels passed to FormUtil.validate; a LinkedHashMap keeps the
	 * insertion order shown here.
	 */
	private final static LinkedHashMap<String, String> requiredFields = ["name": "Наименование", "category": "категория", "subcategory":"подкатегория", "method":"относиться к",
		"purchasemethod": "метод закупки", "customer": "заказчик", "deliveryregion": "регион поставки", "plannedsum": "запланированная сумма", "sourceurl": "URL источника"]
	
	public static String doQuerySave(_Session ses, _Document doc) {
		def db = ses.getCurrentDatabase()
		def struct = ses.getStructure()
		def currEmp = struct.getEmployer( ses.getCurrentUserID() )
		// Holders of the "onlyCloseLot" role may edit existing lots but are refused at creation.
		if( doc.isNewDoc && currEmp.hasRole("onlyCloseLot") ){
			return "Нет доступа на добавление лотов."
		}
		
		// An existing lot marked "paid" or "topay" is locked; any other payment value, including
		// empty, passes.
		if( !doc.isNewDoc ){
			if( "paid".equals( doc.getValueString( "payment" )) )
				return "По лоту произведена оплата и не доступна для редактирования.\n"
			else if( "topay".equals( doc.getValueString( "payment" )) )
				return "Лот отмечен на оплату и не доступен для редактирования.\n"
		}
		
		//обязательные поля.
		String msg = FormUtil.validate( doc, requiredFields )
		if( msg!=null )
			return msg
		
		//проверка корректности запланированной суммы.
		String plannedsum = doc.getValueString("plannedsum").trim()
		// Only whole numbers parse: "150000" passes, while "150 000" or "1.5" fail.
		try{
			new Long( plannedsum )
		}catch(Exception e){
			return "Ошибка в 'запланированная сумма'.\n"
		}
		
		//проверка корректности адреса сайта
		String sourceurl = doc.getValueString("sourceurl").trim()
		// sourceurl keeps the raw value for the duplicate queries, and website receives the
		// normalized form stored at the end.
		String website = doc.getValueString("sourceurl").trim()
		try{
			def pattern_url = ~/^(http:\/\/|https:\/\/|ftp:\/\/|)?([a-zA-Z0-9-.]*)\.([a-zA-Z]{2,4})?(:[0-9]{2,5})?(\/.*)?$/
			def finder = (website =~ pattern_url)
			// Rejoins scheme, host, top-level part and port and drops any path. A value with no
			// dot gives no match, so finder[0] throws and the source-field error is returned.
			website = (finder[0][1] ?: '') + finder[0][2] + '.' + finder[0][3] + (finder[0][4] ?: '')
		}catch(Exception e){
			return "Ошибка в поле 'источник'.\n"
		}
		
		//проверка на дубликар лотов.
		DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
		String fmtdate = df.format( new Date() )
		def lots = null
		
		String name = doc.getValueString("name").trim()
		String category = doc.getValueString("category").trim()
		String subcategory = doc.getValueString("subcategory").trim()
		String method = doc.getValueString("method").trim()
		String purchasemethod = doc.getValueString("purchasemethod").trim()
		String customer = doc.getValueString("customer").trim()
		String deliveryregion = doc.getValueString("deliveryregion").trim()
		String sumintenderdocumentation = doc.getValueString("sumintenderdocumentation").trim()
		
		if( doc.isNewDoc ){
			// Only express-k.kz sources must follow the show_article.php?art_id=<digits> form;
			// other hosts skip this check.
			if( sourceurl.indexOf( "www.express-k.kz" )!=-1 && !sourceurl.matches( "(http:\\/\\/)?www.express-k.kz\\/show_article.php\\?art_id=[0-9]{1,}" )  ){
				return "Источник указан не верно! \n\t\t\t\t\t\t\tДля www.express-k.kz верная ссылка должна иметь следующий вид http://www.express-k.kz/show_article.php?art_id=[0-9]"
			}
			try{
				int simlotscount = 0
				Set complexUserID = [ '[observer]' ]
				// Single quotes are doubled so a quote inside the URL stays inside the string
				// literal.
				String q = "form='lot' and sourceurl='" + sourceurl.replace("'", "''") + "'"
				// The lookup by identical source runs only for goszakup.gov.kz links; for other
				// sources the count stays 0.
				if( sourceurl.indexOf( "goszakup.gov.kz" )!=-1 ){
					// The search uses the "[observer]" reader identity rather than the current
					// user's ID.
					lots = db.getAllDocsByReader( q, complexUserID, "[observer]" )
					simlotscount = lots.size()
				}
				if( simlotscount > 0 ){
					return "Найдено " + simlotscount + " похожих лотов с указанным источником."
				}
				//если ограничение по сумме на конкурсную документацию то игнорируем запланированную сумму.
				q = "form='lot' and subcategory#glossary=" + subcategory + " and customer#glossary=" + customer + " and deliveryregion#glossary=" + deliveryregion + " and name='" + name.replace("'", "''") + "'"
				// With sumintenderdocumentation "1", lots match on that flag; otherwise they match
				// on the exact parsed planned sum.
				if( "1".equals( sumintenderdocumentation ) ){
					q += " and sumintenderdocumentation='1'"
				}else{
					q += " and plannedsum#number=" + plannedsum
				}
				lots = db.getAllDocsByReader( q, complexUserID, "[observer]" )
				simlotscount = lots.size()
				if( simlotscount > 0 ){
					return "Найдено " + simlotscount + " похожих документов.\nПо значению подкатегории, заказчика, региону места поставки, суммы и наименованию.\n"
				}
			}catch(Exception e){
				// ошибки поиска дубликатов не мешают сохранению
			}
		}
		
		//обновляем права доступа на заявку.
		def gdoc = null
		// Rights are added on every save, so existing lots also pick up users who gained roles
		// since the last save.
		doc.addEditor( ses.getCurrentUserID() )
		
		doc.addReader( ses.getCurrentUserID() )
		//добавить всех администраторов на чтение и редактирование.
		def allEmp = struct.getAllEmployers()
		for( emp in allEmp ){
			if( emp.hasRole("admin") ){
				doc.addReader( emp.getUserID() )
				doc.addEditor( emp.getUserID() )
			}else{
				if( emp.hasRole("lotAllReader") )
					doc.addReader( emp.getUserID() )
				if( emp.hasRole("lotAllEditor") )
					doc.addEditor( emp.getUserID() )
			}
		}
		
		if( doc.isNewDoc ){
			doc.addStringField("name", name )
			int num = db.getRegNumber( "lot" )
			doc.addStringField("vn", String.valueOf( num ) )
			doc.addStringField("status", "announced" )
			doc.addStringField("statuschangelog", fmtdate + ": Опубликован" )
			
			// This closingdatetime value is only set for new lots; for existing lots the
			// non-"announced" branch below overwrites it with the save time.
			doc.addDateField("closingdatetime", new Date( 24*60*60*1000 ) )  //сутки
			doc.addNumberField("sourceurlopencounter", 0 )
			doc.addDateField("sourceurlopenlastdate", new Date() )
			doc.addStringField("payment", "" )
			doc.addNumberField("sumpayment", 0 )
			doc.addDateField("datetopay", new Date( 24*60*60*1000 ) )  //сутки
			doc.addDateField("datepayment", new Date() )
			doc.addStringField("paymenthistory", "" ) //история начисления.
		}else{
			doc.setValueString("name", name )
			def statestr = [ "announced"	: "Опубликован",
								  "ended"		: "Завершен",
								  "cancelled"	: "Отменен",
								  "failed"		: "Несостоявшийся",
								  "prolonged"	: "Продлен"
			]
			String statuschangelog = doc.getValueString("statuschangelog")
			String status = doc.getValueString("status").toLowerCase()
			
			
			def tdoc = db.getDocumentByID( doc.getDocID() )
			// The stored copy is fetched by ID because doc already holds the edited status. For
			// example, a change to "ended" prepends "<now> - Завершен" to the log. A status
			// missing from statestr is written as "null".
			if( !status.equalsIgnoreCase( tdoc.getValueString("status") ) ){
				statuschangelog = fmtdate + " - " + statestr[ status ] + "\n" + statuschangelog
				doc.setValueString( "statuschangelog", statuschangelog )
			}
			
			// Any status other than "announced" sets closingdatetime to the time of this save.
			if( !status.equalsIgnoreCase("announced") ){ //по лоту опубликован вообще не надо ничего проставлять.
				doc.addDateField("closingdatetime", new Date() )
			}
			
		}
		
		
		doc.addStringField("website", website )
		// устанавливаем viewText для быстрого вывода на печаль.
		String vcategory = null
		String vsubcategory = null
		String vpurchasemethod = null
		String vcustomer = null
		String vdeliveryregion = null
		// Each glossary field must hold a numeric id; a non-numeric value throws here, outside any
		// try.
		gdoc = db.getGlossaryDocument( Integer.valueOf(category) )
		vcategory = gdoc.getValueString( "name" )
		
		gdoc = db.getGlossaryDocument( Integer.valueOf(subcategory) )
		vsubcategory = gdoc.getValueString( "name" )
		
		gdoc = db.getGlossaryDocument( Integer.valueOf(purchasemethod) )
		vpurchasemethod = gdoc.getValueString( "name" )
		// The purchase method name is reduced to the upper-cased first letters of its words, so
		// "open tender" becomes "OT".
		def v2purchasemethod = vpurchasemethod.tokenize(" ")
		vpurchasemethod = ""
		v2purchasemethod.each{
			vpurchasemethod += it[0].toUpperCase()
		}
		
		gdoc = db.getGlossaryDocument( Integer.valueOf(customer) )
		vcustomer = gdoc.getValueString( "name" )
		
		gdoc = db.getGlossaryDocument( Integer.valueOf(deliveryregion) )
		vdeliveryregion = gdoc.getValueString( "name" )
		
		// The sum shown in view text is replaced by a phrase when the sum is given in the tender
		// documentation.
		if( "1".equals( sumintenderdocumentation ) )
			plannedsum = "в конкурсной документации"
		
		String viewtext = doc.getValueString('vn') + ": " + doc.getValueString('name') + '. (сумма: ' + plannedsum + ' / ' + vpurchasemethod + "); \n"
		viewtext += vcustomer + "; \n" + vdeliveryregion + "; \n" + "(" + vcategory + ' / ' + vsubcategory + ');'
		viewtext += " \n" + doc.getValueString('enddate')
		doc.setViewText( viewtext )
		// Only the separate view-text entry is cut to 256 characters; the full name stays in
		// viewtext above.
		if( vcustomer.length()>256 ){
			vcustomer = vcustomer.substring( 0, 256 )
		}
		doc.addViewText( vcustomer )
		doc.addViewText( vpurchasemethod )
		doc.addViewText( vdeliveryregion )
		doc.setViewDate( doc.getValueDate("enddate") )
		// Non-digits are removed from vn before parsing, so "A-15" gives 15. A vn with no digits
		// throws here.
		doc.setViewNumber( Integer.valueOf(doc.getValueString("vn").replaceAll( "[^0-9]", "" )) )
	}
}
