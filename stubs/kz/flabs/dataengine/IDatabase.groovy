/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.flabs.dataengine

/** The application database that the scripts reach through session.getCurrentDatabase().dataBase. */
interface IDatabase {
    IDBConnectionPool getConnectionPool()
}
