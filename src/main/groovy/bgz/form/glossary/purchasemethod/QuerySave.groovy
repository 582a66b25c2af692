/*
 * Checks that a purchase method glossary form has its name and letter text filled, then sets the
 * glossary document's form name, build rule, name, short name and view text before saving.
 */
package bgz.form.glossary.purchasemethod

import bgz.form.FormUtil

import kz.nextbase.script._Document
import kz.nextbase.script._Glossary
import kz.nextbase.script._Session
import kz.nextbase.script._WebFormData
import kz.nextbase.script.events._FormQuerySave

class QuerySave extends _FormQuerySave {
    private static final LinkedHashMap<String, String> requiredFields = [
            "name": "Метод закупки",
            "shortname": "В письме"
    ]

    @Override
    void doQuerySave(_Session ses, _Document doc, _WebFormData webFormData, String lang) {
        // On a non-null message the save is stopped, leaving the document unchanged.
        String msg = FormUtil.validate( webFormData, requiredFields )
        if( msg != null ) {
            localizedMsgBox(msg)
            stopSave()
            return
        }

        def glos = (_Glossary) doc
        //Имя формы
        glos.setForm("purchasemethod")

        //Правило построения документа
        glos.setDefaultRuleID("purchasemethod")

        glos.setName(webFormData.getValue("name"))

        // The short name is kept as an extra string field rather than a built-in property.
        glos.addStringField("shortname", webFormData.getValue("shortname"))

        glos.setViewText(glos.getName())
    }
}
