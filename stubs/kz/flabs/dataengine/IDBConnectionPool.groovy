/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.flabs.dataengine

import java.sql.Connection

/** Hands out JDBC connections (autocommit off) and takes them back. */
interface IDBConnectionPool {
    Connection getConnection()

    void returnConnection(Connection connection)
}
