/*
 * Static helpers that check required form fields and read numbers or dates, returning null or 0
 * instead of throwing.
 */
package bgz.form

import kz.nextbase.script._Document
import kz.nextbase.script._WebFormData

final class FormUtil {
    public static final String VALUE_EMPTY = ""

    /**
     * requiredFields maps item names to labels; the return inside each only ends that closure
     * call, so every field is checked and msg names the last empty one, or stays null.
     */
    static String validate(_WebFormData webFormData, requiredFields){
        String msg = null
        requiredFields.each{ k, v ->
            if (webFormData.getValueSilently(k).length() == 0 ) {
                msg = "Поле \"" + v + "\" не заполнено"
                return msg
            }
        }

        System.out.println "FormUtil.validate: $msg"
        return msg
    }

    /**
     * Same check against a saved document's values.
     */
    static String validate(_Document doc, requiredFields){
        String msg = null
        requiredFields.each{ k, v ->
            if (doc.getValueString(k).length() == 0 ) {
                msg = "Поле \"" + v + "\" не заполнено"
                return msg
            }
        }

        System.out.println "FormUtil.validate: $msg"
        return msg
    }

    /**
     * Any read failure yields 0.
     */
    static int getValueInt(_Document doc, String itemName) {
        try {
            return doc.getValueNumber(itemName)
        } catch (Exception ignored) {}
        return 0
    }

    /**
     * Unparseable input gives null.
     */
    static Date getDateFromString(String format, String strdate) {
        try {
            return new Date().parse(format, strdate)
        } catch (Exception e) {
        }
        return null
    }
}
