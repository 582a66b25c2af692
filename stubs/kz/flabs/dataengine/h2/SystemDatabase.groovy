/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.flabs.dataengine.h2

import kz.flabs.dataengine.Database
import kz.flabs.users.User

import java.sql.Connection
import java.sql.ResultSet

/** The platform's user store (the users table). */
class SystemDatabase {
    /** The saved user, or a new one with no password when the login is unknown. */
    User getUser(String userID) {
        User user = new User(userID)
        Database.INSTANCE.withConnection { Connection c ->
            def ps = c.prepareStatement('SELECT docid, password, email, apps FROM users WHERE userid = ?')
            ps.setString(1, userID)
            ResultSet rs = ps.executeQuery()
            if (rs.next()) {
                user.docID = rs.getInt('docid')
                user.password = rs.getString('password')
                user.email = rs.getString('email')
                rs.getString('apps')?.split(',')?.findAll { it }?.each { user.addEnabledApp(it, new UserApplicationProfile(it, 0)) }
            }
        }
        return user
    }

    boolean deleteUser(int docID) {
        return Database.INSTANCE.withConnection { Connection c ->
            def ps = c.prepareStatement('DELETE FROM users WHERE docid = ?')
            ps.setInt(1, docID)
            return ps.executeUpdate() > 0
        }
    }
}
