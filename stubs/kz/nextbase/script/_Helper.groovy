/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.nextbase.script

import java.text.SimpleDateFormat

/** Helpers of the platform: a date from the text of a form field. */
class _Helper {
    static final List<String> DATE_PATTERNS = ['dd.MM.yyyy HH:mm:ss', 'dd.MM.yyyy HH:mm', 'dd.MM.yyyy', 'yyyy-MM-dd HH:mm:ss', 'yyyy-MM-dd']

    /** The date in the first pattern that reads all of the text, or null. */
    static Date convertStringToDate(String text) {
        for (String p : DATE_PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(p)
            f.setLenient(false)
            def pos = new java.text.ParsePosition(0)
            Date d = f.parse(text.trim(), pos)
            if (d != null && pos.index == text.trim().length()) {
                return d
            }
        }
        return null
    }
}
