/*
 * Reads every distinct website value from custom_fields, sorted, and returns them as sourceurl
 * entries inside one sourceurls block. On any exception it logs the error and returns a datahtml
 * tag holding the text error instead.
 */
package bgz.page.gloss

import java.sql.Connection
import java.sql.ResultSet
import java.sql.Statement

import kz.flabs.appenv.AppEnv
import kz.flabs.dataengine.IDBConnectionPool
import kz.nextbase.script._Session
import kz.nextbase.script._Tag
import kz.nextbase.script._WebFormData
import kz.nextbase.script._XMLDocument
import kz.nextbase.script.events._DoScript

class SourceUrlList extends _DoScript {

  /**
   * Kept as a field so the finally block can tell whether a pool was ever obtained.
   */
  private IDBConnectionPool dbPool
  private Connection connection
  private ResultSet resultSet
  private Statement statement

  void doProcess(_Session session, _WebFormData formData, String lang) {
    try {
      dbPool = session.getCurrentDatabase().dataBase.getConnectionPool()
      connection = dbPool.getConnection()

      statement = connection.createStatement()

      String response = ""
      String website = null
      String sqlQuery = "SELECT DISTINCT value AS website FROM custom_fields WHERE name = 'website' ORDER BY website;"
      resultSet = statement.executeQuery(sqlQuery)

      while (resultSet.next()) {
        website = resultSet.getString("website")
        // With no matching rows, response stays empty and the result is an empty sourceurls
        // element.
        response += "<sourceurl>${website}</sourceurl>"
      }
      def tag = new _Tag()
      // CDATA keeps the built markup as text of datahtml rather than as parsed child tags.
      tag.addCDATATag("datahtml", "<sourceurls>${response}</sourceurls>")
      def xml = new _XMLDocument(tag)
      this.setContent(xml)

    } catch (Exception e) {
      AppEnv.logger.errorLogEntry("${e}")
      def tag = new _Tag("datahtml", "error")
      def xml = new _XMLDocument(tag)
      this.setContent(xml)
    } finally {
      // hand the connection back to the pool, if one was obtained
      resultSet?.close()
      statement?.close()
      dbPool?.returnConnection( connection )

    }
  }
}
