/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.flabs.runtimeobj.viewentry

/** The paging of a view: page size, total count and current page. */
class ViewEntryCollection {
    int pageSize
    int count
    int currentPage

    ViewEntryCollection(int pageSize) {
        this.pageSize = pageSize
    }
}
