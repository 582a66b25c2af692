/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.nextbase.script

/** A page's XML content around one root tag. */
class _XMLDocument {
    def root

    _XMLDocument(_Tag root) {
        this.root = root
    }

    String toXML() {
        return root.toXML()
    }
}
