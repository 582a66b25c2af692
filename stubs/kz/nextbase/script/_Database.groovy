/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.nextbase.script

import groovy.sql.Sql
import kz.flabs.dataengine.Database
import kz.flabs.runtimeobj.viewentry.ViewEntry
import kz.flabs.runtimeobj.viewentry.ViewEntryCollection

import java.sql.Connection

/**
 * The current database of a session: documents and glossaries by id or by formula. A formula is
 * a list of conditions joined by "and": a column of the document (form, author, regdate,
 * viewtext...) or a field name, optionally with #number, #glossary, #datetime or #date, then
 * an operator and a quoted text or a number, e.g. "form = 'lot' and plannedsum#number = 100".
 */
class _Database {
    static final int PAGE_SIZE = 20
    static final List<String> COLUMNS = ['docid', 'form', 'author', 'regdate', 'lastupdate', 'viewtext', 'viewtext1', 'viewtext2',
                                         'viewtext3', 'viewnumber', 'viewdate', 'parentdocid', 'parentdoctype', 'doctype']
    static final Map<String, String> FIELD_COLUMNS = ['text': 'value', 'number': 'valueasnumber', 'glossary': 'valueasglossary',
                                                      'datetime': 'valueasdate', 'date': 'valueasdate']
    static final Map<String, String> CASTS = ['text': 'text', 'number': 'numeric', 'glossary': 'int', 'datetime': 'timestamp', 'date': 'timestamp'];

    def session
    Database dataBase = Database.INSTANCE

    _Database(_Session session) {
        this.session = session
    }

    /** SQL condition over "m" for the formula, and its parameters. */
    static List where(String formula, String fieldsTable) {
        List<String> parts = []
        List params = []
        String rest = formula
        def cond = ~/^\s*([\w-]+)(?:#(\w+))?\s*(!=|<>|<=|>=|=|<|>)\s*('(?:[^']|'')*'|[-\d.]+)\s*(?:\band\b|$)/
        while (rest.trim()) {
            def m = cond.matcher(rest)
            if (!m.find()) {
                throw new IllegalArgumentException("formula not understood: $formula")
            }
            String name = m.group(1).toLowerCase()
            String kind = m.group(2) ?: 'text'
            String value = m.group(4).startsWith("'") ? m.group(4)[1..-2].replace("''", "'") : m.group(4)
            if (!FIELD_COLUMNS.containsKey(kind)) {
                throw new IllegalArgumentException("unknown field kind #$kind in: $formula")
            }
            if (COLUMNS.contains(name)) {
                parts.add('m.' + name + ' ' + m.group(3) + ' CAST(? AS ' + (name.endsWith('date') ? 'timestamp' : CASTS[kind]) + ')')
                params.add(value)
            } else {
                parts.add('m.docid IN (SELECT docid FROM ' + fieldsTable + ' WHERE name = ? AND ' + FIELD_COLUMNS[kind] + ' ' + m.group(3) +
                        ' CAST(? AS ' + CASTS[kind] + '))')
                params.addAll([m.group(1), value])
            }
            rest = rest.substring(m.end())
        }
        return [parts ? parts.join(' AND ') : 'true', params]
    }

    /** Reader condition: none for observers and supervisors, else one of the users must read it. */
    private static List readers(Collection<String> users, String readersTable) {
        if (users.contains('[observer]') || users.contains('[supervisor]')) {
            return ['true', []]
        }
        return ['m.docid IN (SELECT docid FROM ' + readersTable + ' WHERE username IN (' + users.collect { '?' }.join(', ') + '))', users as List]
    }

    /** Ids of the rows of table that match the formula and extraCond (readers, or a glossary form: an SQL condition and its parameters). */
    private List<Integer> ids(String table, String fieldsTable, String formula, List extraCond, String tail) {
        List w = where(formula, fieldsTable)
        return (List<Integer>) dataBase.withConnection { Connection c ->
            new Sql(c).rows('SELECT m.docid FROM ' + table + ' m WHERE ' + w[0] + ' AND ' + extraCond[0] + ' ' + tail,
                    (List) w[1] + (List) extraCond[1])*.docid
        }
    }

    /** The document read into doc, or null when there is none with that id. */
    def <T extends _Document> T load(T doc, int id) {
        return dataBase.withConnection { Connection c -> doc.read(new Sql(c), id) } ? doc : null
    }

    def getDocumentByID(int id) {
        return load(new _Document(this), id)
    }

    def getGlossaryDocument(int id) {
        return load(new _Glossary(this), id)
    }

    def getGlossaryDocument(String form, String formula) {
        List docs = getGlossaryDocs(form, formula)
        return docs ? (_Glossary) docs[0] : null
    }

    /** The glossaries of the formula, of the given form unless it is empty. */
    List<_Glossary> getGlossaryDocs(String form, String formula) {
        return ids('glossary', 'custom_fields_glossary', formula, form ? ['m.form = ?', [form]] : ['true', []], 'ORDER BY m.docid')
                .collect { getGlossaryDocument(it) }
    }

    List<_Document> getAllDocsByReader(String formula, Set<String> complexUserID, String absoluteUserID) {
        return getAllDocumentsIDsByCondition(formula, 896, complexUserID, absoluteUserID).collect { getDocumentByID(it) }
    }

    List<Integer> getAllDocumentsIDsByCondition(String formula, int docType, Set<String> complexUserID, String absoluteUserID) {
        return ids('maindocs', 'custom_fields', formula, readers(complexUserID + [absoluteUserID], 'readers_maindocs'),
                'AND m.doctype = ' + docType + ' ORDER BY m.docid')
    }

    /** One page (from 1) of the documents that the current user may read, newest first. */
    def getCollectionOfDocuments(String formula, int page, boolean expand) {
        List w = where(formula, 'custom_fields')
        def emp = session.getCurrentAppUser()
        List r = readers([session.currentUserID] + (emp == null ? [] : emp.getListOfGroups()), 'readers_maindocs')
        String cond = ' FROM maindocs m WHERE ' + w[0] + ' AND ' + r[0]
        List params = (List) w[1] + (List) r[1]
        ViewEntryCollection vec = new ViewEntryCollection(PAGE_SIZE)
        vec.currentPage = Math.max(page, 1)
        def result = new _ViewEntryCollection(session.getUser(), vec)
        dataBase.withConnection { Connection c ->
            Sql sql = new Sql(c)
            vec.count = (int) sql.firstRow('SELECT count(*) AS n' + cond, params).n
            sql.query('SELECT m.docid, m.doctype, m.form, m.viewtext, m.viewtext1, m.viewtext2, m.viewtext3, m.viewnumber, ' +
                    "to_char(m.viewdate, 'DD-MM-YYYY') AS viewdate" + cond + ' ORDER BY m.regdate DESC, m.docid DESC OFFSET ' +
                    (vec.currentPage - 1) * PAGE_SIZE + ' LIMIT ' + PAGE_SIZE, params) { rs ->
                while (rs.next()) {
                    result.add(new _ViewEntry(new ViewEntry(dataBase, rs), session))
                }
            }
        }
        return result
    }

    /** The documents of the formula from item page * pageSize on, at most pageSize of them. */
    def getDocsCollection(String formula, int page, int pageSize) {
        return new _DocumentCollection(ids('maindocs', 'custom_fields', formula, ['true', []],
                'ORDER BY m.docid OFFSET ' + page * pageSize + ' LIMIT ' + pageSize).collect { getDocumentByID(it) })
    }

    /** The next number of the counter named key; the counter is kept in the database. */
    int getRegNumber(String key) {
        return (int) dataBase.withConnection { Connection c ->
            new Sql(c).firstRow('INSERT INTO counters (keyword, lastnum) VALUES (?, 1) ' +
                    'ON CONFLICT (keyword) DO UPDATE SET lastnum = counters.lastnum + 1 RETURNING lastnum', [key]).lastnum
        }
    }
}

/** Documents found by a formula, as getDocsCollection hands them out. */
class _DocumentCollection {
    private final List<_Document> documents

    _DocumentCollection(List<_Document> documents) {
        this.documents = documents
    }

    int getCount() {
        return documents.size()
    }

    def getNthDocument(int n) {
        return documents[n]
    }
}
