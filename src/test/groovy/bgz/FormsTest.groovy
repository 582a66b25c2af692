/*
 * Tests the forms' save rules through the runner's save command, which returns the new docid or
 * the form's refusal message. Each test saves glossary entries, operators, lots or recipients. It
 * then reads back the users, glossary, maindocs, readers_maindocs and custom_fields tables to
 * check the view columns and computed fields the save fills in. Refusals are checked as returned
 * text, or through shouldFail as the message of the failed assertion in save. A refused save
 * leaves no row behind.
 */
package bgz

import kz.nextbase.script._Session
import org.junit.Test

import static groovy.test.GroovyAssert.shouldFail

/** The forms' QuerySave rules, run as the host runs them before a save. */
class FormsTest extends BgzTestBase {

    @Test
    void employerFormSavesTheEmployeeWithRolesAndTheSystemUser() {
        int id = operator('op1', ['lotEditor', 'payment'])
        // _Session resolves the saved operator as the current app user, with the docid and roles
        // of the employer document.
        def emp = new _Session('op1').getCurrentAppUser()
        assert emp.docID == id && emp.hasRole('payment') && !emp.hasRole('admin')
        // The system user gets the form's password and email, with BGZ as its application.
        assert rows("SELECT password, email, apps FROM users WHERE userid = 'op1'")[0].values() as List == ['pw-op1', 'op1@example.kz', 'BGZ']
        // Saving STAT and then CRM leaves BGZ,CRM: each save replaces the extra application and
        // BGZ stays.
        save('employer', 'admin', 'docid=' + id, 'userid=op1', 'post=1', 'shortname=o', 'fullname=O', 'email=op1@example.kz', 'enabledapps=STAT')
        save('employer', 'admin', 'docid=' + id, 'userid=op1', 'post=1', 'shortname=o', 'fullname=O', 'email=op1@example.kz', 'enabledapps=CRM')
        assert rows("SELECT apps FROM users WHERE userid = 'op1'")[0][0] == 'BGZ,CRM'

        // Without email the form refuses, and no system user is made.
        assert run('save', 'employer', 'admin', 'userid=op2', 'post=1', 'shortname=o', 'fullname=O') == 'Поле "email" не заполнено'
        assert rows("SELECT * FROM users WHERE userid = 'op2'").isEmpty()
    }

    @Test
    void glossaryFormsSaveTheirEntriesAndStopOnAnEmptyRequiredField() {
        int customer = save('customer', 'admin', 'name=Акимат', 'code=101')
        // Glossary entries carry the name in viewtext and the code in viewtext1.
        assert rows('SELECT viewtext, viewtext1 FROM glossary WHERE docid = ?', [customer])[0].values() as List == ['Акимат', '101']
        assert run('save', 'customer', 'admin', 'name=Акимат') == 'Поле "Код" не заполнено'

        // A global message is stored with form global-message, its importance in viewnumber and
        // its live time parsed into viewdate as a timestamp.
        int message = save('globalmessage', 'admin', 'message=Внимание', 'livetime=31.12.2030 10:00:00', 'important=2')
        def g = rows('SELECT form, viewtext, viewnumber, viewdate FROM glossary WHERE docid = ?', [message])[0]
        assert [g.form, g.viewtext, g.viewnumber as int, g.viewdate.toString()] == ['global-message', 'Внимание', 2, '2030-12-31 10:00:00.0']

        // A post's code becomes its viewnumber: code=7 gives 7.
        int post = save('post', 'admin', 'name=Оператор', 'code=7', 'ranktext=2')
        assert rows('SELECT viewnumber FROM glossary WHERE docid = ?', [post])[0][0] == 7
        // A purchase method saved without shortname is refused, and the refusal names the field В
        // письме.
        assert run('save', 'purchasemethod', 'admin', 'name=Конкурс') == 'Поле "В письме" не заполнено'

        // Settings build a viewtext summary that starts with the status and the mode; without
        // enddatecorrection the save is refused.
        int settings = save('settings', 'admin', 'mailingstatus=on', 'mailingmode=test', 'testrecipient=t@example.kz', 'enddatecorrection=0')
        assert rows('SELECT viewtext FROM glossary WHERE docid = ?', [settings])[0][0].startsWith('Статус рассылки: on; \nРежим рассылки: test;')
        assert run('save', 'settings', 'admin', 'mailingstatus=on', 'mailingmode=test', 'testrecipient=t@example.kz') ==
                'Поле "Коорректировка на \'Дата окончания приема заявок\'" не заполнено'
    }

    @Test
    void lotFormNumbersTheLotAndBuildsItsViewFromTheGlossaries() {
        glossaries()
        int first = lot('Ремонт дороги')
        int second = lot('Ремонт моста')
        // vn numbers lots from 1 in saving order, since setup empties the counters table, so the
        // second lot gets 2.
        assert field(first, 'vn') == '1' && field(second, 'vn') == '2'
        // New lots start as announced with an empty payment.
        assert field(first, 'status') == 'announced' && field(first, 'payment') == ''
        def m = rows('SELECT viewtext, viewtext1, viewtext2, viewtext3, viewnumber FROM maindocs WHERE docid = ?', [first])[0]
        // The view text joins vn, name, sum and the purchase method's shortname, then the
        // customer, the region and the category / subcategory names from the glossaries.
        assert m.viewtext.startsWith('1: Ремонт дороги. (сумма: 1500000 / ОК); \nАкимат; \nАлматы; \n(Строительство / Дороги);')
        assert [m.viewtext1, m.viewtext2, m.viewtext3, m.viewnumber as int] == ['Акимат', 'ОК', 'Алматы', 1]
        // website keeps only the scheme and host of sourceurl.
        assert field(first, 'website') == 'http://tenders.example.kz'
        // Only admin is given read access to the lot.
        assert rows('SELECT username FROM readers_maindocs WHERE docid = ?', [first])*.username == ['admin']
    }

    @Test
    void lotFormRefusesMissingFieldsBadValuesDuplicatesAndPaidLots() {
        glossaries()
        // With most fields missing, the refusal names the source URL.
        assert run('save', 'lot', 'admin', 'name=x') == 'Поле "URL источника" не заполнено'
        // overriding keeps the three command words, which hold no '=', and appends the fields; a
        // non-numeric planned sum has its own message ending in a newline.
        assert run(overriding(['save', 'lot', 'admin'], ['name=x', 'category=1', 'subcategory=2', 'method=m', 'purchasemethod=3',
                'customer=4', 'deliveryregion=5', 'plannedsum=many', 'sourceurl=http://a.kz'] as String[])) == "Ошибка в 'запланированная сумма'.\n"
        // An empty customer counts as not filled.
        assert run(overriding(['save', 'lot', 'admin'], ['name=x', 'category=1', 'subcategory=2', 'method=m', 'purchasemethod=3',
                'customer=', 'deliveryregion=5', 'plannedsum=1', 'sourceurl=http://a.kz'] as String[])) == 'Поле "заказчик" не заполнено'
        int id = lot('Ремонт дороги')
        // The same name, sum and customer with another source URL counts as a similar document,
        // and the save is refused.
        String dup = run(['save', 'lot', 'admin', 'name=Ремонт дороги', 'category=' + ids.category, 'subcategory=' + ids.subcategory,
                          'method=goods', 'purchasemethod=' + ids.purchasemethod, 'customer=' + ids.customer, 'deliveryregion=' + ids.region,
                          'plannedsum=1500000', 'sourceurl=http://other.kz/1', 'sumintenderdocumentation=0'] as String[])
        assert dup.startsWith('Найдено 1 похожих документов.')
        // A quote in the name and the URL must not break the duplicate checks. The same name is
        // still found, and so is the same URL under another name.
        lot("Дом 'Уют'", "sourceurl=http://goszakup.gov.kz/a'b")
        assert shouldFail { lot("Дом 'Уют'") }.message.contains('Найдено 1 похожих документов.')
        assert shouldFail { lot('Склад', "sourceurl=http://goszakup.gov.kz/a'b") }.message.contains('Найдено 1 похожих лотов с указанным источником.')

        // Once payment is paid, any edit of the lot is refused.
        sql("UPDATE custom_fields SET value = 'paid' WHERE docid = ? AND name = 'payment'", [id])
        assert run('save', 'lot', 'admin', 'docid=' + id, 'name=Новое имя') == 'По лоту произведена оплата и не доступна для редактирования.\n'

        // The onlyCloseLot role alone cannot add lots.
        operator('closer', ['onlyCloseLot'])
        assert run('save', 'lot', 'closer', 'name=x') == 'Нет доступа на добавление лотов.'
    }

    @Test
    void editingALotsStatusLogsTheChange() {
        glossaries()
        int id = lot('Ремонт дороги')
        // Resaving with status=ended returns the same docid. The first line of the log ends with
        // Завершен, and closingdatetime becomes today.
        assert save('lot', 'admin', 'docid=' + id, 'status=ended') == id
        assert field(id, 'statuschangelog').split('\n')[0].endsWith(' - Завершен')
        assert field(id, 'closingdatetime', 'date(valueasdate)').toString() == new Date().format('yyyy-MM-dd')
    }

    @Test
    void recipientFormSetsAccessAndViewAndNeedsTheContractDateOutsideTheCabinet() {
        operator('admin', ['admin'])
        operator('mailer', ['mailing'])
        int id = recipient('ТОО Ромашка', 'tags=дороги', 'containstags=мост', 'excludecontainstags=1')
        def m = rows('SELECT viewtext, viewnumber FROM maindocs WHERE docid = ?', [id])[0]
        // The view joins org, name, phone and email with the tags. Because excludecontainstags=1,
        // the containstags words are listed as an exclusion.
        assert m.viewtext == 'ТОО Ромашка. Иван. 123. client@example.kz. Ключевые слова [дороги]; исключить [мост]'
        assert m.viewnumber == 1 && field(id, 'lgn') == '' && field(id, 'asdeleted', 'valueasnumber') == 0
        // Both the admin and the operator with the mailing role are readers of the recipient.
        assert rows('SELECT username FROM readers_maindocs WHERE docid = ? ORDER BY username', [id])*.username == ['admin', 'mailer']

        // Outside the cabinet, the contract end date is required.
        assert run('save', 'recipient', 'admin', 'org=A', 'name=B', 'email=c@example.kz', 'phone=1', 'contractenddate=') == 'Поле "Дата завершения контракта" не заполнено'
        // The cabinet form needs no contract date and takes the saving user as lgn; viewnumber is
        // 1 even though the mode is manual.
        int cabinet = save('recipient/cabinet', 'client1', 'org=A', 'name=B', 'email=c@example.kz', 'phone=1', 'mailingmode=manual')
        assert field(cabinet, 'lgn') == 'client1' && rows('SELECT viewnumber FROM maindocs WHERE docid = ?', [cabinet])[0][0] == 1
    }

    @Test
    void changingARecipientsFilterRestartsItsMailingFromToday() {
        operator('admin', ['admin'])
        int id = recipient('ТОО Ромашка', 'tags=дороги')
        // Back-dates the last mailing time so that a reset shows up.
        sql("UPDATE custom_fields SET valueasdate = '2020-01-01' WHERE docid = ? AND name = 'lastmailingnewtime'", [id])
        // Resaving the same tags keeps the old date; changing them resets it to today at midnight.
        save('recipient', 'admin', 'docid=' + id, 'tags=дороги')
        assert field(id, 'lastmailingnewtime', 'valueasdate').toString() == '2020-01-01 00:00:00.0'
        save('recipient', 'admin', 'docid=' + id, 'tags=мосты')
        assert field(id, 'lastmailingnewtime', 'valueasdate').toString() == new Date().format('yyyy-MM-dd') + ' 00:00:00.0'
    }
}
