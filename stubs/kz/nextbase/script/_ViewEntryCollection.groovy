/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.nextbase.script

import kz.flabs.runtimeobj.viewentry.ViewEntryCollection
import kz.flabs.users.User

/** One page of a view as a page shows it: its entries, the total count and the page. */
class _ViewEntryCollection {
    User user
    ViewEntryCollection collection
    List<_ViewEntry> entries = []

    _ViewEntryCollection(User user, ViewEntryCollection collection) {
        this.user = user
        this.collection = collection
    }

    void add(_ViewEntry entry) {
        entries.add(entry)
    }

    int getCount() {
        return collection.count
    }

    String toXML() {
        return '<query count="' + collection.count + '" currentpage="' + collection.currentPage + '" maxpage="' +
                Math.max(1, (int) Math.ceil(collection.count / (double) collection.pageSize)) + '">' + entries*.toXML().join('') + '</query>'
    }
}
