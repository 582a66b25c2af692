/*
 * Moves lot documents between payment states for an admin user. The form's pc value picks topay,
 * paid or cancelPay. The handler builds a select for the lots that may make that move, and
 * updateLot rewrites their payment, history and date custom fields in one batch. The connection is
 * taken from the pool into a field before updateLot runs, updateLot uses it with the shared
 * statement field, and the finally block returns it to the pool. The reply holds the number of
 * lots updated, or an error text.
 */
package bgz.handler.operator.lot

import bgz.form.FormUtil

import java.sql.Connection
import java.sql.ResultSet
import java.sql.Statement
import java.text.SimpleDateFormat

import kz.flabs.appenv.AppEnv
import kz.flabs.dataengine.IDBConnectionPool
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

class Payment extends _DoHandler {
	private IDBConnectionPool dbPool
	private Connection connection
	private ResultSet resultSet
	private Statement statement

	@Override
	void doHandler(_Session session, Map<String, String[]> formData, String lang) {
		try{
			def struct = session.getStructure()
			def emp = struct.getEmployer(session.getCurrentUserID())
			if(!emp.hasRole('admin')){
				msgBox('no access','resp')
				return
			}
			SimpleDateFormat dateformat = new SimpleDateFormat('yyyy-MM-dd HH:mm:ss')
			String cdate = dateformat.format(new Date())
			dbPool = session.getCurrentDatabase().dataBase.getConnectionPool()
			connection = dbPool.getConnection()

			// slog starts every history entry with the timestamp and the current user id.
			String paymenthistory = null,  slog = "${cdate} ${session.getCurrentUserID()}: ", selectQuery = '', res = '',
			payst = null, paymentStatus = ''

			String todate = ''
			if(formData.get("todate") != null){
				todate = formData.get("todate")[0]
				// The parsed date is only used to check the format; the raw todate string is what
				// goes into the query.
				Date dd = FormUtil.getDateFromString("yyyy-MM-dd",todate)
				if(dd == null){
					msgBox('Date time format error', 'resp')
					return
				}
			}

			// A pc outside 1 to 3 skips every update, so the reply is the empty res.
			int pc = Integer.parseInt(formData.get("pc")[0])
			def paycmd = [1:'topay',2:'paid',3:'cancelPay']
			def docids = []
			if(paycmd[pc]){
				payst = paycmd[pc]

				try{
					// Empty pieces are skipped, so "5,,7" gives [5, 7]; if an empty keys is given, the
					// select has no docid filter. A key that is not a number, or no keys at all, is an error.
					for(String id : formData.get("keys")[0].split(",")){
						if(id.length() > 0){
							docids.add(Integer.parseInt(id))
						}
					}
				}
				catch(Exception e){
					msgBox('error keys','resp')
					return
				}

				// topay takes any lot whose payment is neither topay nor paid, optionally limited
				// by todate; paid and cancelPay act only on lots that are currently topay.
				if(payst.equals('topay')){
					paymentStatus = 'topay'
					paymenthistory = "${slog} На оплату\n"
					selectQuery = getPaymentSelectQuery("'topay', 'paid'", false, docids,todate)
				}
				else if(payst.equals('cancelPay')){
					paymentStatus = ''
					paymenthistory = "${slog} Снято с оплаты\n"
					// A null date makes updateLot leave the date fields alone when cancelling.
					cdate = null
					selectQuery = getPaymentSelectQuery("'topay'", true, docids,'')
				}
				else if(payst.equals('paid')){
					paymentStatus = 'paid'
					paymenthistory = "${slog} В оплаченные\n"
					selectQuery = getPaymentSelectQuery("'topay'", true, docids,'')
				}

				// Groovy turns the int count into the String res.
				res = updateLot(paymentStatus, selectQuery, paymenthistory, cdate)
			}

			msgBox("${res}", 'resp')
			AppEnv.logger.normalLogEntry("Payment process is complite, ${paymenthistory}")
		}
		catch(Exception e){
			AppEnv.logger.errorLogEntry("${e}")
			e.printStackTrace()
			connection?.rollback()
			msgBox('error','resp')
		}
		finally{
			resultSet?.close()
			statement?.close()
			dbPool?.returnConnection(connection)
		}
	}

	/**
	 * Reads the matching docids first, then sends every update in one batch and commits it; it
	 * returns the match count, and with zero matches nothing is written.
	 */
	private int updateLot(String paymentStatus, String selectQuery, String paymenthistory, String datepayment){
		String docid = null, updateQuery = null
		def docids = []
		statement = connection.createStatement()
		resultSet = statement.executeQuery(selectQuery)
		while(resultSet.next()){
			docids.add(resultSet.getString('docid'))
		}

		if(docids){
			docid = docids.join(',')
			// The in-list holds only docids read back from the select, not the raw form keys.
			updateQuery = "update custom_fields set value='${paymentStatus}' where docid in (${docid}) and name='payment';"
			statement.addBatch(updateQuery)
			// quotes in the history text (e.g. from the user id) are doubled for the SQL literal
			updateQuery = "update custom_fields set value='${paymenthistory?.replace("'", "''")}'||value where docid in (${docid}) and name='paymenthistory';"
			statement.addBatch(updateQuery)
			// topay stamps datetopay and paid stamps datepayment.
			if(datepayment){
				String datefield = 'datepayment'
				if(paymentStatus.equals('topay')){
					datefield = 'datetopay'
				}
				updateQuery = "update custom_fields set valueasdate='${datepayment}' where docid in (${docid}) and name='${datefield}';"
				statement.addBatch(updateQuery)
			}
			statement.executeBatch()
			connection.commit()
			statement.clearBatch()
		}
		return docids.size()
	}

	/**
	 * For example, ("'topay'", true, [4, 9], '') gives "cf_payment.value in ('topay')" plus " and
	 * m.docid in (4,9)". Announced lots are always excluded, as are lots whose lastupdate equals
	 * regdate or is more than 120 days old.
	 */
	private String getPaymentSelectQuery(String inPay, boolean isin, docids, String todate){
		String sqlQuery = "", docid = "", spayment = isin ? " in (${inPay})" : " not in (${inPay})"
		if(docids.size()>0){
			docid = " and m.docid in (${docids.join(',')})"
		}
		sqlQuery = """
		  SELECT m.docid
		  FROM maindocs as m
		     inner join custom_fields as cf_status on cf_status.docid = m.docid and cf_status.name='status' and cf_status.value!='announced'
		     inner join custom_fields as cf_payment on cf_payment.docid = m.docid and cf_payment.name='payment' and cf_payment.value ${spayment} """

		// With an empty todate the closingdatetime join is left out entirely.
		if(todate.length())
			sqlQuery += """
		      inner join custom_fields as cf_cdt on cf_cdt.docid = m.docid and cf_cdt.name='closingdatetime' and date(cf_cdt.valueasdate)<='${todate.replace("'", "''")}' """
		    
		sqlQuery += """
		  where
		    m.regdate != m.lastupdate and date(m.lastupdate) > (current_date - 120) and m.form='lot'
		    ${docid} """
		return sqlQuery
	}
}
