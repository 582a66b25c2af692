/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.flabs.runtimeobj.viewentry

import kz.flabs.dataengine.IDatabase

import java.sql.ResultSet

/** One row of a view: the document's id, type, form and view columns, read from a result set. */
class ViewEntry {
    Map<String, String> values = [:]

    ViewEntry(IDatabase db, ResultSet rs) {
        def meta = rs.getMetaData()
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            values.put(meta.getColumnLabel(i).toLowerCase(), rs.getString(i))
        }
    }
}
