/*
 * Scheduled job that gathers the e-mail of every employee holding the controllerMailing role. It
 * then queries recipient documents whose contractenddate is before today and sends those
 * controllers one HTML message that links to each such recipient. Rows whose
 * contractautodeactivated value is 1 are left out of the list. The pooled JDBC connection is kept
 * in instance fields for the run and handed back to the pool in the finally block, even when the
 * query or the mail send throws.
 */
package bgz.handler.operator.mailing.notify

import java.sql.Connection
import java.sql.ResultSet
import java.sql.Statement

import kz.flabs.appenv.AppEnv
import kz.flabs.dataengine.IDBConnectionPool
import kz.flabs.dataengine.h2.SystemDatabase
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoScheduledHandler

/**
 * Сотрудники Контрагента (recipient), у которых договор прекратил свое действие.
 * Выборка формируется запросом по полю contractenddate сотрудников (recipient) с contractenddate<today;
 * записи с признаком contractautodeactivated = 1 пропускаются.
 * Список отправляется сотрудникам с ролью controllerMailing.
 */
class ApproachingCompletionDateContract extends _DoScheduledHandler {
    private static String TAG = "ApproachingCompletionDateContract"
    /**
     * Connection, statement and result set are fields so the finally block can reach the
     * connection, and each call to doHandler overwrites them.
     */
    private IDBConnectionPool dbPool
    private Connection connection
    private ResultSet resultSet
    private Statement statement
    int doHandler(_Session session, String lang){
        println ("run: ${TAG}")
        // Addresses collected from the structure; if this list stays empty, no mail is sent below.
        def controllerrecipient = []

        int _docid = 0
        String org = null
        String contractenddate = null
        String login = null
        String mailingmode = null
        int contractautodeactivated = 0
        // Serves as both the mail subject and the opening line of the body.
        String responseMsgTitle = "Уведомление об окончании срока контракта, \n" +
                               "\t\t\t\t\t\t\t\t\tна следующий день будут сняты с рассылки автоматом и закрыт доступ к кабинету"
        String responseMsg = ""
        try {
            dbPool = session.getCurrentDatabase().dataBase.getConnectionPool()
            connection = dbPool.getConnection()

            new SystemDatabase()

            def ma = session.getMailAgent()
            def db = session.getCurrentDatabase()
            def doc = null

            def struct = session.getStructure()
            def allEmp = struct.getAllEmployers()
            for(emp in allEmp){
                if(emp.hasRole('controllerMailing')) {
                    controllerrecipient.add(emp.getEmail())
                }
            }


            // The two INNER JOINs keep only recipient documents that have both an org field and a
            // contractenddate earlier than the current date. Login, mailing mode and the
            // deactivation flag are LEFT JOINed, so a missing one comes back as null. Ordering by
            // org keeps each organisation's entries together in the mail.
            String sqlQuery =
                    """
SELECT m.docid,
    (cf_org.value) as org,
    (cf_ced.valueasdate) as contractenddate,
    (cf_lgn.value) as login,
    (cf_mailmode.value) as mailingmode,
    (cf_ctrdeact.valueasnumber) as contractautodeactivated
  FROM
    maindocs m
    INNER JOIN custom_fields cf_ced      ON cf_ced.name = 'contractenddate' and date(cf_ced.valueasdate) < date(current_date)
    INNER JOIN custom_fields cf_org      ON cf_org.name = 'org'
    LEFT JOIN custom_fields cf_lgn       ON cf_lgn.name = 'lgn' and cf_lgn.docid = m.docid
    LEFT JOIN custom_fields cf_mailmode  ON cf_mailmode.name = 'mailingmode' and cf_mailmode.docid = m.docid
    LEFT JOIN custom_fields cf_ctrdeact  ON cf_ctrdeact.name = 'contractautodeactivated' and cf_ctrdeact.docid = m.docid
  WHERE
    m.form = 'recipient' and
    m.docid = cf_ced.docid and
    m.docid = cf_org.docid
  ORDER BY org"""

            statement = connection.createStatement()
            resultSet = statement.executeQuery(sqlQuery)

            while (resultSet.next()) {
                _docid = resultSet.getInt("docid")
                org = resultSet.getString("org")
                contractenddate = resultSet.getString("contractenddate")
                login = resultSet.getString("login")
                mailingmode = resultSet.getString("mailingmode")
                // getInt yields 0 for a SQL NULL, so a recipient without this field counts as not
                // deactivated and is listed.
                contractautodeactivated = resultSet.getInt("contractautodeactivated")

                if(contractautodeactivated == 1){
                    continue
                }

                doc = db.getDocumentByID(_docid)
                // Each kept row adds one link, e.g. org X and login y become the text "X, y, <end
                // date>" followed by a br tag.
                responseMsg += "<a href='${doc.getFullURL()}' target='_blank'>${org}, ${login}, ${contractenddate}</a><br/>"

            }

            // Sends only when at least one controller address exists and at least one row passed
            // the filter; otherwise the run only logs.
            if(controllerrecipient && responseMsg.length()>0) {
                ma.sendMail(controllerrecipient, responseMsgTitle, "${responseMsgTitle} <br/> ${responseMsg}")
            }

            AppEnv.logger.normalLogEntry("${TAG} > ${responseMsg}")
            return 0
        } catch (Exception e) {
            AppEnv.logger.errorLogEntry("${TAG} > ${e}")
            e.printStackTrace()
            return -1
        } finally {
            // dbPool is null only if getting the pool failed before any connection was taken.
            resultSet?.close()
            statement?.close()
            dbPool?.returnConnection(connection)
        }
    }
}
