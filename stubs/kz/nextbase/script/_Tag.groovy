/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.nextbase.script

/** An XML element of a page's content, with text or child elements. */
class _Tag {
    String name
    String value
    List<_Tag> children = []

    _Tag() {
        this('response', null)
    }

    _Tag(String name, String value) {
        this.name = name
        this.value = value
    }

    void addCDATATag(String name, String value) {
        children.add(new _Tag(name, '<![CDATA[' + value + ']]>'))
    }

    String toXML() {
        return '<' + name + '>' + (value ?: '') + children*.toXML().join('') + '</' + name + '>'
    }
}
