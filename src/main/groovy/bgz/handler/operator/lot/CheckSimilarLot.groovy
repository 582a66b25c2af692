/*
 * Counts unpaid lots whose name, planned sum and customer match the submitted form, and returns
 * that count to the client in a message box. Form values are parsed, placed into a condition
 * string and queried as observer; any failure is logged instead of thrown.
 */
package bgz.handler.operator.lot

import kz.flabs.appenv.AppEnv
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

/**
 * проверка есть ли лоты с такими же параметрами
 */

public class CheckSimilarLot extends _DoHandler {

    void doHandler(_Session session, Map<String, String[]> formData, String lang) {
        try {
            Set complexUserID = ['[observer]']
            def docids = []
            String name = formData.get('name')[0].trim()
            // Spaces are stripped so "1 500 000" parses as 1500000.
            int plannedsum = Integer.parseInt(formData.get('plannedsum')[0].replaceAll(' ',''))
            // The Long round trip turns " 042" into "42".
            String customer = String.valueOf(Long.parseLong(formData.get('customer')[0].trim()))
            def cdb = session.getCurrentDatabase()
            // Doubling quotes keeps a name like O'Neil inside the quoted literal.
            String quotedName = name.replace("'", "''")
            String sf = "form = 'lot' and name = '${quotedName}' and plannedsum#number = ${plannedsum} and customer#glossary = ${customer} and payment != 'paid'" // ищем только неоплаченные
            docids = cdb.getAllDocumentsIDsByCondition(sf, 896, complexUserID, "[observer]")

            msgBox("${docids.size()}", 'similarcount')
        }catch(Exception e){
            // Parse failures also land here, so no message box is sent.
            AppEnv.logger.errorLogEntry("${e}")
            println(e)
        }
    }

}
