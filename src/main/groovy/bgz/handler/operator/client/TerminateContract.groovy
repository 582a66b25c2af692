package bgz.handler.operator.client

import java.sql.Connection
import java.sql.ResultSet
import java.sql.Statement

import kz.flabs.appenv.AppEnv
import kz.flabs.dataengine.IDBConnectionPool
import kz.flabs.dataengine.h2.SystemDatabase
import kz.flabs.users.User
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

class TerminateContract extends _DoHandler{
    private static String TAG = "TerminateContract"
    private IDBConnectionPool dbPool
    private Connection connection
    private ResultSet resultSet
    private Statement statement

    @Override
    void doHandler(_Session session, Map<String, String[]> formData, String lang){
        println "run: ${TAG}, user: ${session.getCurrentUserID()}"
        def controllerrecipient = [], dataMap = ['password': '-+-blabla-+-']
        int _docid               = 0        // docid в строке курсора
        String org               = null     // организация ДЗО в строке курсора
        String contractenddate   = null     // дата завершение соглашения в строке курсора
        String login             = null     // логин в строке курсора
        String mailingmode       = null     // значение поля mailingmode с карточке клиента
        String psw               = null     // значение поля psw с карточке клиента
        int contractautodeactivated  = 0        // признак повторной (без изменения статуса) деактивации документа/пользователя
        String responseMsgTitle  = "Уведомление о завершении контракта"     // заголовок для аторассылки
        String responseMsg       = ''           // строка с результатом по текущему соглашению - выводится и отчет о рассылке
        String docSaveMsg        = ''           // строка с результатом сохранения документа
        String sysUserSaveMsg    = ''           // строка с результатом сохраения данных пользователя в системной базе

        try {
            dbPool = session.getCurrentDatabase().dataBase.getConnectionPool()
            connection = dbPool.getConnection()

            User user = null
            def sysDB = new SystemDatabase(),
                ma = session.getMailAgent()
            def db = session.getCurrentDatabase(),
                doc = null,
                struct = session.getStructure(),
                allEmp = struct.getAllEmployers()

            // Получиение Email всех сотрудников с ролью controllerMailing
            for(emp in allEmp) {
              if(emp.hasRole('controllerMailing')) {
                controllerrecipient.add(emp.getEmail())
              }
            }

            String sqlQuery = """
SELECT m.docid,
    (cf_org.value) as org,
    (cf_ced.valueasdate) as contractenddate,
    (cf_lgn.value) as login,
    (cf_mailmode.value) as mailingmode,
    (cf_psw.value) as psw,
    (cf_ctrdeact.valueasnumber) as contractautodeactivated
  FROM
    maindocs m
    INNER JOIN custom_fields cf_ced      ON cf_ced.name = 'contractenddate' and cf_ced.valueasdate <= current_date - 1
    INNER JOIN custom_fields cf_org      ON cf_org.name = 'org'
    LEFT JOIN custom_fields cf_lgn       ON cf_lgn.name = 'lgn' and cf_lgn.docid = m.docid
    LEFT JOIN custom_fields cf_mailmode  ON cf_mailmode.name = 'mailingmode' and cf_mailmode.docid = m.docid
    LEFT JOIN custom_fields cf_psw       ON cf_psw.name = 'psw' and cf_psw.docid = m.docid
    LEFT JOIN custom_fields cf_ctrdeact  ON cf_ctrdeact.name = 'contractautodeactivated' and cf_ctrdeact.docid = m.docid
  WHERE
    m.form = 'recipient' and
    m.docid = cf_ced.docid and
    m.docid = cf_org.docid
  ORDER BY org"""

            statement = connection.createStatement()
            resultSet = statement.executeQuery(sqlQuery)

            while(resultSet.next()) {
                _docid                  = resultSet.getInt("docid")
                org                     = resultSet.getString("org")
                contractenddate         = resultSet.getString("contractenddate")
                login                   = resultSet.getString("login")
                psw                     = resultSet.getString("psw")
                mailingmode             = resultSet.getString("mailingmode")
                contractautodeactivated = resultSet.getInt("contractautodeactivated") ?: 0
                sysUserSaveMsg          = ''
// обработке подлежат:
// - документы, в которых указан логин или установлен признак авторассылки
// - повторно не обрабатываются документы, по которым ранеее была произведена деактивация  автоматически
                if(contractautodeactivated != 1 && (login.length() != 0 || mailingmode.equals("auto"))) {  // повторную (без изменения статуса) обработку документа с авторассылкой предотвращаем
                    doc = db.getDocumentByID(_docid)
// - если логин указан, то заменяем пароль пользователя
                    if(login.length() > 0 ) {
                        user = sysDB.getUser(login)
                        if(user.getPassword() != null && user.getPassword().equals(psw)) {    // дополнительная проверка на совпадение пароля в системной базе и регистрационной карточки организации
                            if(saveUser(user, dataMap)) {
                                sysUserSaveMsg = "su ok"
                            }
                            else {
                                sysUserSaveMsg = "su fail"
                            }
                        }
                        else {
                            sysUserSaveMsg = "su not found"
                        }
                    }
// - в карточке клиента переводим значение поля mailingmode в статус "manual", а поле 'contractautodeactivated' (признак авто отключения/деактивации) в '1'
                    doc.setValueString("mailingmode", "manual")     // устанавливаем признак: Ручная рассылка
                    doc.setValueNumber("contractautodeactivated", 1)
// - пересчитываем документ и сохраняем
                    doc.setViewNumber(0)
                    if(doc.save("[supervisor]")) {
                        docSaveMsg = "док. клиента сохранен - снят с авто.рассылки"
                    }
                    else {
                        docSaveMsg = "ошибка при сохранении док. клиента"
                    }

                    responseMsg += "<a href='${doc.getFullURL()}' target='blank'>${org}, ${login}, ${contractenddate}, ${docSaveMsg}, ${sysUserSaveMsg}</a><br/>"
                } // end if
            } // end of while

// рассылка статуса выполнения всем из списка рассылки контроллеров
            if(controllerrecipient && responseMsg.length() > 0) {
                ma.sendMail(controllerrecipient, responseMsgTitle, "${responseMsgTitle} <br/> ${responseMsg}")
            }
 // логирование
            AppEnv.logger.normalLogEntry("${TAG} > ${responseMsg}")
        }
        catch (Exception e){
            AppEnv.logger.errorLogEntry("${TAG}\n ${e}")
            e.printStackTrace()
        }
        finally {
            resultSet?.close()
            statement?.close()
            dbPool?.returnConnection(connection)
        }
    } // end of doHandler

// Cохранение изменений пользователя в системной базе
def saveUser(User user, def dataMap){
    try {
        //forming list of roles
        Set complexUserID = ["[observer]"]
        String userid = "admin"
        user.setPassword(dataMap['password'])
        if (user.save(complexUserID, userid) != -1) {
            AppEnv.logger.normalLogEntry("${TAG} > ${user} ******* terminated")
            return true
        }
    }
    catch (Exception e){
        AppEnv.logger.errorLogEntry("${TAG}\n ${e}")
        e.printStackTrace()
        return false
    }
    return false
}
}
