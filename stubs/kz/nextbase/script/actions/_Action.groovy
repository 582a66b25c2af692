/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.nextbase.script.actions

/** A button of a view's action bar: caption, hint, and what it does (a name or a built-in type). */
class _Action {
    String caption
    String hint
    Object type
    String URL = ''

    _Action(String caption, String hint, Object type) {
        this.caption = caption
        this.hint = hint
        this.type = type
    }

    String toXML() {
        return '<action type="' + type + '" url="' + URL.replace('&', '&amp;') + '" hint="' + hint + '">' + caption + '</action>'
    }
}
