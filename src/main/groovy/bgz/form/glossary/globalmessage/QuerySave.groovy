/*
 * Checks a global message form, then stores the message, its live time and an importance number on
 * a glossary entry. If validation fails, the returned text is shown and the save is stopped.
 * Otherwise the live time is parsed with a day-first date-time pattern; one in another format
 * stops the save with a message. Each value is written both
 * as a named field and as the entry's view text, date or number.
 */
package bgz.form.glossary.globalmessage

import bgz.form.FormUtil

import java.util.Date

import kz.nextbase.script._Document
import kz.nextbase.script._Glossary
import kz.nextbase.script._Session
import kz.nextbase.script._WebFormData
import kz.nextbase.script.events._FormQuerySave

class QuerySave extends _FormQuerySave {
    private static final LinkedHashMap<String, String> requiredFields = [
            "message" : "Message",
            "livetime" : "Live time"
    ]

    @Override
    void doQuerySave(_Session ses, _Document doc, _WebFormData webFormData, String lang) {
        String msg = FormUtil.validate(webFormData, requiredFields)
        if (msg != null) {
            localizedMsgBox(msg)
            stopSave()
            return
        }

        Date liveTime = FormUtil.getDateFromString("dd.MM.yyyy kk:mm:ss", webFormData.getValue("livetime"))
        if (liveTime == null) {
            localizedMsgBox("Поле \"" + requiredFields["livetime"] + "\" заполнено неверно")
            stopSave()
            return
        }
        // The second argument, 0, is the default value passed to the call.
        int important = webFormData.getNumberValueSilently("important", 0)

        def glos = (_Glossary) doc
        glos.setForm("global-message")
        glos.addStringField("message", webFormData.getValue("message"))
        glos.addDateField("livetime", liveTime)
        glos.addNumberField("important", important)
        glos.setViewText(webFormData.getValue("message"))
        glos.setViewDate(liveTime)
        glos.setViewNumber(important)
    }
}
