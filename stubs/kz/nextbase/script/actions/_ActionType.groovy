/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.nextbase.script.actions

/** Built-in actions of a view's action bar. */
enum _ActionType {
    DELETE_DOCUMENT
}
