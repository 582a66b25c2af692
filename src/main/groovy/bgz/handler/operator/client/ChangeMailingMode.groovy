/*
 * Flips the mailing mode of recipient documents between 'auto' and 'manual'. Document ids arrive
 * as one comma-separated string in the 'keys' form field. 'Auto' pairs with view number 1 and
 * 'manual' with 0. Each changed document is saved as supervisor, and the client receives the count
 * of successful saves through a 'mailingmode' message box.
 */
package bgz.handler.operator.client

import kz.flabs.appenv.AppEnv
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

/*
Изменение режима отправки писем
 */
public class ChangeMailingMode extends _DoHandler {
    @Override
    public void doHandler(_Session session, Map<String, String[]> formData, String lang) {
        try{
            def cdb = session.getCurrentDatabase()
            def doc
            Integer c = 0
            // For "12,,15" the empty piece is skipped and only ids 12 and 15 are processed.
            formData.get("keys")[0].split(',').each {kid->
                if(kid.length()>0){
                    try{
                        doc = cdb.getDocumentByID(Integer.parseInt(kid))
                        // Documents of any other form are left unchanged and not counted.
                        if(doc.getValueString('form').equals('recipient')){
                            if(doc.getValueString('mailingmode').equals('auto')){
                                doc.setValueString('mailingmode', 'manual')
                                doc.setViewNumber(0)
                            }else{
                                doc.setValueString('mailingmode', 'auto')
                                doc.setViewNumber(1)
                            }

                            //Сохраняем документ в БД
                            if(doc.save('[supervisor]')){
                                // Only saves that return true are counted, so with two recipients
                                // and one failed save the reply is "1".
                                c++
                            }
                        }
                    }catch (Exception e){
                        AppEnv.logger.errorLogEntry("${e}")
                        // Returning here ends only this id's closure call, so the loop goes on
                        // with the next id.
                        return e.printStackTrace()
                    }
                }

            }

            msgBox("${c}", 'mailingmode')
        }catch(Exception e){
            AppEnv.logger.errorLogEntry("${e}")
            // Reached on failures outside the per-id block, such as reading the 'keys' field.
            msgBox('error', 'mailingmode')
        }
        return

    }
}
