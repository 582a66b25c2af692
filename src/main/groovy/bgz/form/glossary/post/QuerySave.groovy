/*
 * Checks that a post glossary form has its name and code filled, then sets the glossary document's
 * form name, build rule, name, numeric code, rank text and view fields before saving.
 */
package bgz.form.glossary.post

import bgz.form.FormUtil

import kz.nextbase.script._Document
import kz.nextbase.script._Glossary
import kz.nextbase.script._Session
import kz.nextbase.script._WebFormData
import kz.nextbase.script.events._FormQuerySave

class QuerySave extends _FormQuerySave {
    private static final LinkedHashMap<String, String> requiredFields = [
            "name": "Название",
            "code": "Код"
    ]

    @Override
    void doQuerySave(_Session ses, _Document doc, _WebFormData webFormData, String lang) {
        // A non-null message means a required field is empty, so the save is stopped before the
        // document is changed.
        String msg = FormUtil.validate( webFormData, requiredFields )
        if( msg != null ) {
            localizedMsgBox(msg)
            this.stopSave()
            return
        }

        def glos = (_Glossary) doc
        //Имя формы
        glos.setForm("post")

        //Правило построения документа
        glos.setDefaultRuleID("post")

        //Наименование
        glos.setName(webFormData.getValue("name"))

        //Код
        glos.setCode(String.valueOf(webFormData.getNumberValueSilently("code", 0)))

        glos.addStringField("ranktext", webFormData.getValue("ranktext"))

        //Толко для представления в представлениях
        glos.setViewText(glos.getName())
        // The same default of 0 is used as for the stored code, so the view number and the code
        // agree.
        glos.setViewNumber(webFormData.getNumberValueSilently("code", 0))
    }
}
