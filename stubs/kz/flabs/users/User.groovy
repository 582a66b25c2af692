/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.flabs.users

import kz.flabs.dataengine.Database
import kz.flabs.dataengine.h2.UserApplicationProfile

import java.sql.Connection
import java.sql.ResultSet

/** A system user (login, password, email, enabled applications), kept in the users table. */
class User {
    int docID
    String userID
    String password
    String email
    Map<String, UserApplicationProfile> enabledApps = [:]

    User(String userID) {
        this.userID = userID
    }

    void addEnabledApp(String appName, UserApplicationProfile profile) {
        enabledApps.put(appName, profile)
    }

    /** Writes the user; returns its docid, or -1 when it could not be saved. */
    int save(Set<String> complexUserID, String absoluteUserID) {
        try {
            return (int) Database.INSTANCE.withConnection { Connection c ->
                def ps = c.prepareStatement('INSERT INTO users (userid, password, email, apps) VALUES (?, ?, ?, ?) ' +
                        'ON CONFLICT (userid) DO UPDATE SET password = EXCLUDED.password, email = EXCLUDED.email, apps = EXCLUDED.apps RETURNING docid')
                ps.setString(1, userID)
                ps.setString(2, password)
                ps.setString(3, email)
                ps.setString(4, enabledApps.keySet().join(','))
                ResultSet rs = ps.executeQuery()
                rs.next()
                docID = rs.getInt(1)
                return docID
            }
        } catch (Exception e) {
            System.err.println(e)
            return -1
        }
    }

    String toString() {
        return userID
    }
}
