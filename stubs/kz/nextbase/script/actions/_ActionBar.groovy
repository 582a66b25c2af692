/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.nextbase.script.actions

/** The action bar of a view page. */
class _ActionBar {
    List<_Action> actions = []

    void addAction(_Action action) {
        actions.add(action)
    }

    String toXML() {
        return '<actionbar>' + actions*.toXML().join('') + '</actionbar>'
    }
}
