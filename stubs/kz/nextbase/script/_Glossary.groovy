/* Stand-in for the document platform that the bgz scripts run in (not the real platform). */
package kz.nextbase.script

import groovy.sql.Sql

/**
 * A glossary entry: a document kept in the glossary tables. Saving it also rebuilds its rows in
 * glossary_tree_path (itself at length 0, each ancestor through the parent one step further).
 */
class _Glossary extends _Document {
    String defaultRuleID

    _Glossary(_Database db) {
        super(db)
    }

    protected String table() { 'glossary' }

    protected String fieldsTable() { 'custom_fields_glossary' }

    protected String readersTable() { 'readers_glossary' }

    protected String editorsTable() { 'editors_glossary' }

    void setName(String name) { addStringField('name', name) }

    String getName() { getValueString('name') }

    void setCode(String code) {
        boolean number = code?.trim()?.isNumber()
        addField('code', number ? NUMBER : TEXT, [number ? new BigDecimal(code.trim()) : code])
    }

    String getCode() { getValueString('code') }

    protected void write(Sql sql, String user) {
        super.write(sql, user)
        sql.execute('DELETE FROM glossary_tree_path WHERE descendant = ?', [docID])
        sql.execute('INSERT INTO glossary_tree_path (ancestor, descendant, length) VALUES (?, ?, 0)', [docID, docID])
        if (parentDocID > 0 && parentDocID != docID) {
            sql.execute('INSERT INTO glossary_tree_path (ancestor, descendant, length) ' +
                    'SELECT ancestor, ?, length + 1 FROM glossary_tree_path WHERE descendant = ? AND ancestor != ?', [docID, parentDocID, docID])
        }
    }
}
