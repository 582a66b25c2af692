/*
 * Saves an employee edited through a web form. It checks the required fields with
 * FormUtil.validate, and on failure shows the message and cancels the save. Otherwise it copies
 * the form values onto the document as an _Employer and rebuilds its list of enabled applications,
 * with "BGZ" added in every case. Finally it sets the display text from the full name.
 */
package bgz.form.employer

import bgz.form.FormUtil

import kz.nextbase.script._Document
import kz.nextbase.script._Helper
import kz.nextbase.script._Session
import kz.nextbase.script._WebFormData
import kz.nextbase.script.events._FormQuerySave
import kz.nextbase.script.struct._Employer
import kz.nextbase.script.struct._UserApplicationProfile

/**
 * Обработчик сохранения сотрудника
 */
class QuerySave extends _FormQuerySave {

    //Обязательные поля <ИмяПоля><НазваниеПоля>
    private static final LinkedHashMap<String,String> requiredFields = ["userid"       :"Пользователь",
                                                                        "post"         :"Должность",
                                                                        "shortname"    :"Короткое имя",
                                                                        "fullname"     :"Полное имя",
                                                                        "email"        :"email"]

    @Override
    void doQuerySave(_Session ses, _Document doc, _WebFormData webFormData, String lang) {
        //Валидация
        String msg = FormUtil.validate(webFormData, requiredFields)
        if (msg != null){
            //Текст ошибки включает в себя недостающие поля
            localizedMsgBox(msg)
            // The return is needed so the copying below never runs for a form that failed
            // validation.
            stopSave()
            return
        }

        // The cast throws if the saved document is not an _Employer.
        def emp = (_Employer) doc

        emp.setUserID(webFormData.getValueSilently("userid"))//идентификатор пользователя
        emp.setFullName(webFormData.getValueSilently("fullname"))//полное имя
        emp.setShortName(webFormData.getValueSilently("shortname"))//короткое имя
        emp.setComment(webFormData.getValueSilently("comment"))//описание
        emp.setIndex(webFormData.getValueSilently("index"))//индекс
        emp.setRank(webFormData.getValueSilently("rank"))//ранг (ключ сортировки)
        emp.setPhone(webFormData.getValueSilently("phone"))//телефон
        emp.setPostID(webFormData.getValueSilently("post"))//идентификатор должности
        emp.setSendTo(webFormData.getValueSilently("sendto"))
        emp.setObl(webFormData.getValueSilently("obl"))
        emp.setRegion(webFormData.getValueSilently("region"))
        emp.setVillage(webFormData.getValueSilently("village"))
        emp.setListOfRoles(webFormData.getListOfValuesSilently("role"))//роли
        emp.setPassword(webFormData.getValueSilently("password"))//пароль
        emp.setEmail(webFormData.getValueSilently("email"))//почта
        emp.setMessenger(webFormData.getValueSilently("instmsgaddress"))//мессенджер
        emp.setDepID(webFormData.getValueSilently("depid"))//идентификатор отдела
        String birthDate = webFormData.getValueSilently("birthdate")
        // Groovy truth skips both a null and an empty birthdate value.
        if(birthDate){
            def bd = _Helper.convertStringToDate(birthDate)
            // If the text can't be converted, the birth date already on the employee is left
            // unchanged.
            if(bd){
                emp.setBirthDate(bd)//дата рождения
            }
        }
        //добавляем приложения для которых авторизуется пользователь в системе
        def apps = webFormData.getListOfValuesSilently("enabledapps")
        if(apps.length > 0){
            // The list is cleared so that the submitted apps replace the stored ones instead of
            // being appended to them.
            emp.clearEnabledAppsList()
            println "set enable app::: bgz"
            emp.addEnabledApp(new _UserApplicationProfile("BGZ","0"))
            for(int i = 0;i<apps.length;i++){
                // Blank entries are skipped. For example, ["", "X"] yields BGZ plus X only.
                if(apps[i].length() > 0){
                    def profile = new _UserApplicationProfile(apps[i], "0")
                    if(profile.needQuestAnsw()){
                        // The questions and answers come from form fields named after the app,
                        // such as question_X and answer_X.
                        profile.addQuestionAnswer((String[]) webFormData.getListOfValuesSilently("question_"+profile.getAppName()),(String[]) webFormData.getListOfValuesSilently("answer_"+profile.getAppName()))
                    }
                    emp.addEnabledApp(profile)
                }
            }
        }else{
            // This branch does not clear the list, so any stored apps remain and BGZ is added to
            // them.
            println "set enable app: bgz"
            emp.addEnabledApp(new _UserApplicationProfile("BGZ","0"))
        }
        // This runs after setFullName, so the display text uses the full name just submitted.
        emp.setViewText(emp.getFullName())//представление
    }

}
