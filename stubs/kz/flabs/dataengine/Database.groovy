/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.flabs.dataengine

import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException

/**
 * The one PostgreSQL database of the stand-in. Its address is the system property bgz.db.url,
 * by default database BGZ on this machine as user postgres. init() creates the database when
 * it is missing and then the tables of bgz-schema.sql.
 */
class Database implements IDatabase, IDBConnectionPool {
    static final Database INSTANCE = new Database()

    String getUrl() {
        return System.getProperty('bgz.db.url', 'jdbc:postgresql://localhost:5432/BGZ?user=postgres')
    }

    IDBConnectionPool getConnectionPool() {
        return this
    }

    Connection getConnection() {
        Connection c = DriverManager.getConnection(getUrl())
        c.setAutoCommit(false)
        // day-first dates, as the scripts write them ('17-04-2013')
        c.createStatement().execute('SET DateStyle TO ISO, DMY')
        return c
    }

    void returnConnection(Connection connection) {
        if (connection != null && !connection.isClosed()) {
            connection.rollback()
            connection.close()
        }
    }

    /** Runs the closure on one connection in one transaction: committed when it returns. */
    def withConnection(Closure work) {
        Connection c = getConnection()
        try {
            def result = work(c)
            c.commit()
            return result
        } finally {
            returnConnection(c)
        }
    }

    void init() {
        try {
            getConnection().close()
        } catch (SQLException e) {
            if (e.getSQLState() != '3D000') {
                throw e
            }
            String admin = getUrl().replaceFirst('/[^/?]+(\\?|$)', '/postgres$1')
            String name = getUrl().replaceFirst('^.*/([^/?]+)(\\?.*)?$', '$1')
            Connection c = DriverManager.getConnection(admin)
            try {
                c.createStatement().execute('CREATE DATABASE "' + name + '"')
            } finally {
                c.close()
            }
        }
        String schema = Database.getResourceAsStream('/bgz-schema.sql').getText('UTF-8')
        withConnection { Connection c ->
            schema.replaceAll('(?m)^--.*$', '').split(';').each { String s ->
                if (s.trim()) {
                    c.createStatement().execute(s)
                }
            }
        }
    }
}
