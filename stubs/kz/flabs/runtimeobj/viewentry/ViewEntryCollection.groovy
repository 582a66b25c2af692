/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.flabs.runtimeobj.viewentry

/** One page of view entries with the total count. */
class ViewEntryCollection {
    int pageSize
    int count
    int currentPage
    List<ViewEntry> entries = []

    ViewEntryCollection(int pageSize) {
        this.pageSize = pageSize
    }
}
