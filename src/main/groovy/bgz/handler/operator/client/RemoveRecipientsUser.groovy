/*
 * Deletes the system accounts linked to recipient documents whose mailing mode is not "auto". One
 * SQL query joins maindocs to custom_fields to list those documents with their lgn values. For
 * each row, the matching system user is fetched and, if it has a password, deleted. That
 * document's lgn and psw fields are then blanked, a reader is added and the document is saved as
 * "[supervisor]". The connection, statement and result set live in fields so the finally block can
 * release them whatever happens. Errors are logged and printed but not rethrown.
 */
package bgz.handler.operator.client

import java.sql.Connection
import java.sql.ResultSet
import java.sql.Statement

import kz.flabs.appenv.AppEnv
import kz.flabs.dataengine.IDBConnectionPool
import kz.flabs.dataengine.IDatabase
import kz.flabs.dataengine.h2.SystemDatabase
import kz.flabs.users.User
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

class RemoveRecipientsUser extends _DoHandler {
    private IDBConnectionPool dbPool
    private Connection connection
    private ResultSet resultSet
    private Statement statement
    private IDatabase idb

    @Override
    public void doHandler(_Session session, Map<String, String[]> formData, String lang) {
        try{
            try{
                session.getCurrentAppUser()
                User usr = null
                def sysDB = new SystemDatabase()
                def db = session.getCurrentDatabase()
                def doc = null
                idb = session.getCurrentDatabase().dataBase
                dbPool = idb.getConnectionPool()
                // The connection is borrowed from the application database's pool, so the finally
                // block hands it back with returnConnection rather than closing it.
                connection = dbPool.getConnection()

                statement = connection.createStatement()
                // The WHERE clause ties both the mailingmode and lgn joins to m.docid, so only
                // recipients having both fields are returned. contractenddate and pwd come from
                // optional left joins and are selected but never read in the loop.
                String sqlQuery =
                        "\n\t\t\t\tSELECT" +
                        "\n\t\t\t\t  m.docid," +
                        "\n\t\t\t\t  viewtext," +
                        "\n\t\t\t\t  to_char(viewdate, 'DD-MM-YYYY') as viewdate," +
                        "\n\t\t\t\t  cf_mm.value as mailingmode," +
                        "\n\t\t\t\t  cf_lgn.value as lgn," +
                        "\n\t\t\t\t  cf_pwd.value as pwd," +
                        "\n\t\t\t\t  cf_ced.valueasdate as contractenddate" +
                        "\n\t\t\t\tFROM maindocs m" +
                        "\n\t\t\t\t  inner JOIN custom_fields cf_mm ON cf_mm.name = 'mailingmode' and cf_mm.value != 'auto'" +
                        "\n\t\t\t\t  left join custom_fields cf_ced on cf_ced.name = 'contractenddate' and m.docid = cf_ced.docid" +
                        "\n\t\t\t\t  left join custom_fields cf_lgn on cf_lgn.name = 'lgn'" +
                        "\n\t\t\t\t  left join custom_fields cf_pwd on cf_pwd.name = 'pwd' and m.docid = cf_pwd.docid" +
                        "\n\t\t\t\tWHERE" +
                        "\n\t\t\t\t  m.form = 'recipient' and" +
                        "\n\t\t\t\t  m.docid = cf_mm.docid and" +
                        "\n\t\t\t\t  m.docid = cf_lgn.docid;" +
                        "\n\t\t\t\t"

                System.out.println(sqlQuery)
                resultSet = statement.executeQuery(sqlQuery)
                // Each row is handled on its own, and a delete that returns false leaves that
                // document untouched before the next row is read.
                while (resultSet.next()) {
                    usr = sysDB.getUser(resultSet.getString("lgn"))
                    // Only users with a non-null password are deleted, and the rest are just
                    // printed to stdout.
                    if (usr.getPassword() != null){
                        if (sysDB.deleteUser(usr.getDocID())){
                            System.out.println("delete user: " + usr.getDocID() + ", " + usr)
                            doc = db.getDocumentByID(resultSet.getInt("docid"))
                            // The login fields are blanked only after the account delete succeeds,
                            // so a document keeps its lgn and psw while its account still exists.
                            doc.replaceStringField("lgn","")
                            doc.replaceStringField("psw","")
                            doc.addReader("asmith")
                            doc.save("[supervisor]")
                            usr = null
                        }
                    }else {
                        System.out.println(usr.getPassword() + " : " + "****")
                    }
                }
            }catch(Exception e){
                AppEnv.logger.errorLogEntry(e)
                println(e)
            }
        }finally{
            // The ?. operator skips anything still null, so an exception before the statement or
            // result set existed still reaches returnConnection. The result set is closed before
            // the statement that produced it.
            resultSet?.close()
            statement?.close()
            dbPool?.returnConnection(connection)
        }
    }
}
