/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.nextbase.script

import groovy.sql.Sql

import java.sql.Connection
import java.sql.Timestamp
import java.text.SimpleDateFormat

/**
 * A document: its form, author, view columns, readers, editors and named fields, each field a
 * type (1 text, 2 date, 3 number, 8 glossary) and one or more values. save() writes it to
 * maindocs, custom_fields and readers_maindocs/editors_maindocs; _Database reads it back.
 */
class _Document {
    static final int TEXT = 1
    static final int DATE = 2
    static final int NUMBER = 3
    static final int GLOSSARY = 8
    static final String DATE_FORMAT = 'dd.MM.yyyy HH:mm:ss'

    protected def db
    int docID
    boolean isNewDoc = true
    String form = ''
    String author
    String viewText = ''
    List<String> viewTexts = []
    Number viewNumber
    Date viewDate
    int parentDocID
    int parentDocType
    Set<String> readers = new LinkedHashSet<String>()
    Set<String> editors = new LinkedHashSet<String>()
    Map<String, Map> fields = new LinkedHashMap<String, Map>()

    _Document(_Database db) {
        this.db = db
    }

    protected String table() { 'maindocs' }

    protected String fieldsTable() { 'custom_fields' }

    protected String readersTable() { 'readers_maindocs' }

    protected String editorsTable() { 'editors_maindocs' }

    void addField(String name, int type, List values) {
        fields.put(name, [type: type, values: values.findAll { it != null }])
    }

    void addStringField(String name, String value) { addField(name, TEXT, [value]) }

    void addNumberField(String name, Number value) { addField(name, NUMBER, [value]) }

    void addDateField(String name, Date value) { addField(name, DATE, [value]) }

    void addGlossaryField(String name, Object value) {
        addField(name, GLOSSARY, (value instanceof Collection ? value : [value]).collect { Integer.valueOf(it.toString()) })
    }

    void setValueString(String name, String value) { addStringField(name, value) }

    void setValueNumber(String name, Number value) { addNumberField(name, value) }

    void replaceStringField(String name, String value) { addStringField(name, value) }

    void addReader(String user) { readers.add(user) }

    void addEditor(String user) { editors.add(user) }

    void clearReaders() { readers.clear() }

    void clearEditors() { editors.clear() }

    /** The main view text; the extra ones (viewtext1..3) are added after it again. */
    void setViewText(String text) {
        viewText = text
        viewTexts.clear()
    }

    void addViewText(String text) { viewTexts.add(text) }

    String getDocumentForm() { form }

    String getFullURL() {
        return "Provider?type=edit&element=document&id=${form}&docid=${docID}"
    }

    static String asString(Object v) {
        if (v instanceof Date) {
            return new SimpleDateFormat(DATE_FORMAT).format((Date) v)
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString()
        }
        return v == null ? '' : v.toString()
    }

    protected List values(String name) {
        Map f = fields.get(name)
        return f == null ? [] : (List) f.values
    }

    String getValueString(String name) {
        if (name == 'form') {
            return form
        }
        if (name == 'author') {
            return author ?: ''
        }
        List v = values(name)
        return v ? asString(v[0]) : ''
    }

    String[] getValue(String name) {
        return values(name).collect { asString(it) } as String[]
    }

    List<String> getValueGlossary(String name) {
        return values(name).collect { asString(it) }
    }

    int getValueNumber(String name) {
        List v = values(name)
        if (!v) {
            throw new Exception("field \"$name\" is missing")
        }
        return new BigDecimal(asString(v[0]).trim()).intValue()
    }

    Date getValueDate(String name) {
        List v = values(name)
        return v && v[0] instanceof Date ? (Date) v[0] : null
    }

    boolean save() {
        return save(db.session.currentUserID)
    }

    boolean save(String user) {
        db.dataBase.withConnection { Connection c -> write(new Sql(c), user) }
        isNewDoc = false
        return true
    }

    protected void write(Sql sql, String user) {
        List view = [form, viewText, viewTexts[0], viewTexts[1], viewTexts[2], viewNumber,
                     viewDate == null ? null : new Timestamp(viewDate.time), parentDocID, parentDocType]
        if (isNewDoc) {
            author = author ?: user
            docID = (int) sql.firstRow('INSERT INTO ' + table() + ' (form, viewtext, viewtext1, viewtext2, viewtext3, viewnumber, viewdate, ' +
                    'parentdocid, parentdoctype, author) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING docid', view + [author]).docid
        } else {
            sql.executeUpdate('UPDATE ' + table() + ' SET form = ?, viewtext = ?, viewtext1 = ?, viewtext2 = ?, viewtext3 = ?, viewnumber = ?, ' +
                    'viewdate = ?, parentdocid = ?, parentdoctype = ?, lastupdate = now() WHERE docid = ?', view + [docID])
            [fieldsTable(), readersTable(), editorsTable()].each { sql.execute('DELETE FROM ' + it + ' WHERE docid = ?', [docID]) }
        }
        fields.each { String name, Map f ->
            f.values.each { v ->
                int t = (int) f.type
                sql.execute('INSERT INTO ' + fieldsTable() + ' (docid, name, type, value, valueasnumber, valueasdate, valueasglossary, fts) ' +
                        'VALUES (?, ?, ?, ?, ?, ?, ?, to_tsvector(CAST(? AS text)))',
                        [docID, name, t, asString(v), t == NUMBER ? new BigDecimal(asString(v)) : null,
                         t == DATE ? new Timestamp(((Date) v).time) : null, t == GLOSSARY ? (Integer) v : null, asString(v)])
            }
        }
        readers.each { sql.execute('INSERT INTO ' + readersTable() + ' (docid, username) VALUES (?, ?)', [docID, it]) }
        editors.each { sql.execute('INSERT INTO ' + editorsTable() + ' (docid, username) VALUES (?, ?)', [docID, it]) }
    }

    /** Loads the saved document; false when there is none with that id. */
    protected boolean read(Sql sql, int id) {
        def row = sql.firstRow('SELECT * FROM ' + table() + ' WHERE docid = ?', [id])
        if (row == null) {
            return false
        }
        docID = id
        isNewDoc = false
        form = row.form
        author = row.author
        viewText = row.viewtext ?: ''
        viewTexts = [row.viewtext1, row.viewtext2, row.viewtext3].findAll { it != null }
        viewNumber = (Number) row.viewnumber
        viewDate = row.viewdate == null ? null : new Date(((Timestamp) row.viewdate).time)
        parentDocID = (int) row.parentdocid
        parentDocType = (int) row.parentdoctype
        fields.clear()
        sql.eachRow('SELECT * FROM ' + fieldsTable() + ' WHERE docid = ? ORDER BY id', [id]) { r ->
            int t = (int) r.type
            def v = t == NUMBER ? r.valueasnumber : t == DATE ? (r.valueasdate == null ? null : new Date(((Timestamp) r.valueasdate).time)) :
                    t == GLOSSARY ? r.valueasglossary : r.value
            Map f = fields.get(r.name)
            if (f == null) {
                addField((String) r.name, t, [v])
            } else if (v != null) {
                f.values.add(v)
            }
        }
        readers = new LinkedHashSet<String>(sql.rows('SELECT username FROM ' + readersTable() + ' WHERE docid = ?', [id])*.username)
        editors = new LinkedHashSet<String>(sql.rows('SELECT username FROM ' + editorsTable() + ' WHERE docid = ?', [id])*.username)
        return true
    }
}
