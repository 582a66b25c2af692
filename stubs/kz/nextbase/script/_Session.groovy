/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.nextbase.script

import kz.flabs.dataengine.h2.SystemDatabase
import kz.flabs.users.User
import kz.nextbase.script.actions._ActionBar
import kz.nextbase.script.struct._Employer
import kz.nextbase.script.struct._Structure

/** The session of the user that a form, handler, page or job runs for. */
class _Session {
    String currentUserID
    def currentDatabase

    _Session(String currentUserID) {
        this.currentUserID = currentUserID
        this.currentDatabase = new _Database(this)
    }

    def getStructure() {
        return new _Structure(currentDatabase)
    }

    def getEmployer(_Structure structure, String userID) {
        return structure.getEmployer(userID)
    }

    /** The employee saved for the current user through the employer form, or null. */
    def getCurrentAppUser() {
        return getStructure().getEmployer(currentUserID)
    }

    User getUser() {
        return new SystemDatabase().getUser(currentUserID)
    }

    def createActionBar() {
        return new _ActionBar()
    }

    def getMailAgent() {
        return new _MailAgent()
    }
}
