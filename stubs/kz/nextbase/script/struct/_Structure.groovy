/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.nextbase.script.struct

import kz.nextbase.script._Database

/** The organisation's structure: the employees saved through the employer form. */
class _Structure {
    def db

    _Structure(_Database db) {
        this.db = db
    }

    private List<_Employer> find(String formula) {
        return db.getAllDocumentsIDsByCondition(formula, 896, ['[observer]'] as Set, '[observer]').collect { db.load(new _Employer(this), it) }
    }

    /** The employee with that user id, or null. */
    def getEmployer(String userID) {
        List<_Employer> found = find("form = 'employer' and userid = '" + userID?.replace("'", "''") + "'")
        return found ? found[0] : null
    }

    List<_Employer> getAllEmployers() {
        return find("form = 'employer'")
    }
}
