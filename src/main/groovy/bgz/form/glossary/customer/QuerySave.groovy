/*
 * Checks a submitted customer form and copies it into a glossary entry. doQuerySave first passes
 * the form data and requiredFields to FormUtil.validate. A non-null result is shown to the user
 * and the save is stopped. Otherwise the document is cast to a glossary and its form, name, code
 * and view text are set.
 */
package bgz.form.glossary.customer

import bgz.form.FormUtil

import kz.nextbase.script._Document
import kz.nextbase.script._Glossary
import kz.nextbase.script._Session
import kz.nextbase.script._WebFormData
import kz.nextbase.script.events._FormQuerySave

class QuerySave extends _FormQuerySave {
    private static final LinkedHashMap<String, String> requiredFields = [
            "name" : "Название",
            "code" : "Код"
    ]

    @Override
    void doQuerySave(_Session ses, _Document doc, _WebFormData webFormData, String lang) {
        String msg = FormUtil.validate(webFormData, requiredFields)
        if (msg != null) {
            localizedMsgBox(msg)
            stopSave()
            // Returning here keeps invalid input from being written onto the document.
            return
        }

        def glos = (_Glossary) doc
        glos.setForm("customer")
        glos.setName(webFormData.getValue("name"))
        glos.setCode(webFormData.getValue("code"))
        // The view text reads the name back from the entry, so it must follow setName; the code is
        // then added after it.
        glos.setViewText(glos.getName())
        glos.addViewText(glos.getCode())
    }
}
