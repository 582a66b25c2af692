/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.nextbase.script

import kz.flabs.runtimeobj.viewentry.ViewEntry

/** One entry of a view as a page shows it. */
class _ViewEntry {
    ViewEntry entry

    _ViewEntry(ViewEntry entry, _Session session) {
        this.entry = entry
    }

    static String escape(String s) {
        return s.replace('&', '&amp;').replace('<', '&lt;').replace('>', '&gt;').replace('"', '&quot;')
    }

    String toXML() {
        Map<String, String> v = entry.values
        return '<entry docid="' + v.docid + '" doctype="' + v.doctype + '" form="' + escape(v.form ?: '') + '">' +
                ['viewtext', 'viewtext1', 'viewtext2', 'viewtext3', 'viewnumber', 'viewdate'].collect {
                    '<' + it + '>' + escape(v.get(it) ?: '') + '</' + it + '>'
                }.join('') + '</entry>'
    }
}
