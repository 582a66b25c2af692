/*
 * Reports the state of the mailing settings to the client as a 'datahtml' message box. Users
 * without the 'mailing' role get an empty message. Otherwise the first 'settings' glossary
 * document is read: a status other than 'on' gives the disabled notice, while 'on' with mode
 * 'test' gives the test-mode notice. Any exception is logged and answered with an empty message.
 */
package bgz.handler.operator

import kz.flabs.appenv.AppEnv
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

/*
Проверка состояния настроек рассылки
 */

public class SettingCheck extends _DoHandler{

    @Override
    public void doHandler(_Session session,  Map<String, String[]> formData, String lang){

        try{
            def docs
            def doc
            String message = ''

            def cdb = session.getCurrentDatabase()
            def struct = session.getStructure()
            def emp = struct.getEmployer(session.getCurrentUserID())

            // Users without the role get the same empty reply as a failure and nothing is read.
            if(!emp.hasRole('mailing')){
                msgBox('', 'datahtml')
                return
            }

            //Получаем настройки
            docs = cdb.getGlossaryDocs('settings', "form = 'settings'")
            // With no settings document the message stays empty.
            if(docs.size()){
                doc = docs[0]
                if(doc.getValueString('mailingstatus').equals('on')){
                    if(doc.getValueString('mailingmode').equals('test')){
                        message = 'Рассылка работает в тестовом режиме'
                    }

                    if(!doc.getValueString('enddatecorrection').equals('0')){
                    }
                }else{
                    message = 'Автоматическая рассылка отключена в настройках'
                }

            }
            // Empty when mailing is on and the mode is not 'test'.
            msgBox("${message}", 'datahtml')


        }catch (Exception e){
            AppEnv.logger.errorLogEntry("${e}")
            msgBox('', 'datahtml')
        }


        return

    }
}
