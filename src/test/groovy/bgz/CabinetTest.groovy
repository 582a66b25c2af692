/*
 * Exercises the client cabinet handlers through the runner. Each test seeds glossaries, recipients
 * or lots with the base class helpers, then calls a handler by its class name as a given user. It
 * asserts on the returned text or HTML and on custom_fields rows. Recipients saved as client show
 * only in client's view, and a stranger's view is empty. ChangePassword works only after the
 * operator's CreateClientUser has made a login for the recipient.
 */
package bgz

import kz.flabs.dataengine.h2.SystemDatabase
import org.junit.Test

/** The client's cabinet: its mailings, removing one, lot search, password. */
class CabinetTest extends BgzTestBase {

    @Test
    void recipientViewListsTheUsersMailingsWithTheirCriteria() {
        glossaries()
        // Saved on the cabinet form as client, so it appears in client's view and not in
        // stranger's; the angle brackets check that the view escapes them as &lt;Own&gt;.
        int own = save('recipient/cabinet', 'client', 'org=<Own>', 'name=N', 'email=c@example.kz', 'phone=1', 'tags=дороги',
                'summin=1000', 'deliveryregion=' + ids.region, 'containstags=мост', 'excludecontainstags=1')
        int removed = save('recipient/cabinet', 'client', 'org=Removed', 'name=N', 'email=c@example.kz', 'phone=1')
        // RemoveDoc keeps the row: it sets asdeleted to 1 and switches the mailing to manual, and
        // the view then leaves the document out; a trailing comma in keys is accepted.
        assert run('handler', 'handler.cabinet.RemoveDoc', 'client', 'keys=' + removed + ',') == 'msg: ok'
        assert field(removed, 'asdeleted', 'valueasnumber') == 1 && field(removed, 'mailingmode') == 'manual'

        String html = run('handler', 'handler.cabinet.RecipientView', 'client')
        assert html.contains("value=\"896:${own}\"") && html.contains('&lt;Own&gt;') && !html.contains('Removed')
        assert html.contains('Ключевые слова</span>дороги</li>') && html.contains('Регион места поставки</span>Алматы</li>')
        assert html.contains('Исключить из найденных содержащий слова</span>мост</li>') && html.contains('Сумма</span> от 1000</li>')
        assert run('handler', 'handler.cabinet.RecipientView', 'stranger').contains('info-empty-list')
        // With no keys parameter RemoveDoc answers with an error instead of ok.
        assert run('handler', 'handler.cabinet.RemoveDoc', 'client') == 'msg: error'
    }

    @Test
    void searchFindsLotsByTheRecipientsFilterOrByTheFormsFields() {
        glossaries()
        // paper is below summin 1000 and old ended five days ago, so only road passes the Roads
        // filter.
        int road = lot('Ремонт дороги'), paper = lot('Покупка бумаги', 'plannedsum=500')
        int old = lot('Старая дорога', 'enddate=' + inDays(-5))
        int r = recipient('Roads', 'tags=дороги', 'summin=1000')
        // key= runs the stored filter of that recipient; sums are printed with spaces between
        // thousands, 1500000 as 1 500 000.
        String byKey = run('handler', 'handler.cabinet.search.Search', 'client', 'key=' + r)
        assert byKey.contains('Всего найдено: <b>1</b>') && byKey.contains("<tr id=\"doc-${road}\"><td>Акимат</td>") && byKey.contains('1 500 000')

        // The comma-separated tags match road and paper, but excludecontainstags=1 turns
        // containstags into an exclusion, so ремонт removes Ремонт дороги and leaves the paper
        // lot.
        String byTags = run('handler', 'handler.cabinet.search.Search', 'client', 'tags=дороги, бумаги', 'containstags=ремонт', 'excludecontainstags=1')
        assert byTags.contains('Всего найдено: <b>1</b>') && byTags.contains("doc-${paper}\"")
        // A category alone finds all three lots, the ended one included, until
        // search_only_active=1 drops it.
        String all = run('handler', 'handler.cabinet.search.Search', 'client', 'categorys=' + ids.category)
        assert all.contains('Всего найдено: <b>3</b>') && all.contains("doc-${old}\"")
        assert !run('handler', 'handler.cabinet.search.Search', 'client', 'categorys=' + ids.category, 'search_only_active=1').contains("doc-${old}\"")
        assert run('handler', 'handler.cabinet.search.Search', 'client', 'tags=самолёт').contains('Не найдено по запросу открытых лотов')
        // A key that is not a number gives an apology as datahtml instead of a result table.
        assert run('handler', 'handler.cabinet.search.Search', 'client', 'key=x').startsWith('datahtml: Извините')
        int byCategory = recipient('Cats', 'categorys=' + ids.category + ',')
        assert run('handler', 'handler.cabinet.search.Search', 'client', 'key=' + byCategory).contains('Всего найдено: <b>3</b>')
        // SearchDemo accepts the same recipient key for a guest and finds the same three lots.
        assert run('handler', 'handler.cabinet.search.SearchDemo', 'guest', 'key=' + byCategory).contains('Всего найдено: <b>3</b>')

        // Only Старая дорога holds the word дорога as written, so only it is found; the demo shows
        // its name without a link, with a hint to log in.
        String demo = run('handler', 'handler.cabinet.search.SearchDemo', 'guest', 'tags=дорога', 'summax=2000000')
        assert demo.contains('Всего найдено: <b>1</b>') && demo.contains("<tr id=\"doc-${old}\"><td><a title=\"авторизуйтесь чтобы увидеть ссылку\">Старая дорога</a>")
    }

    @Test
    void changePasswordChecksTheNewAndOldPasswordsAndSavesBoth() {
        operator('admin', ['admin'])
        int r = recipient('Client LLP')
        run('handler', 'handler.operator.client.CreateClientUser', 'admin', 'keys=' + r)
        // CreateClientUser stores the generated password in psw and makes the login client_llp
        // from the organisation name.
        String old = field(r, 'psw')
        // Each of these calls breaks one rule only: the repeat differs, the new password is too
        // short or holds a space and !, or the old one is wrong.
        assert change(old, 'new_pass1', 'new_pass2') == 'changeresponse: error_pwd_reenter'
        assert change(old, 'short', 'short') == 'changeresponse: error_pwd_regexp'
        assert change(old, 'bad pass!', 'bad pass!') == 'changeresponse: error_pwd_regexp'
        assert change('wrong-old', 'new_pass1', 'new_pass1') == 'changeresponse: error_sys_pwd'
        assert change(old, 'new_pass1', 'new_pass1') == 'changeresponse: ok'
        // A successful change writes both the recipient's psw field and the system user's
        // password.
        assert field(r, 'psw') == 'new_pass1' && new SystemDatabase().getUser('client_llp').password == 'new_pass1'
        // A user with no recipient document gets error_doc_not_found.
        assert run('handler', 'handler.cabinet.user.ChangePassword', 'nobody', 'oldpwd=a', 'newpwd=new_pass1', 'renewpwd=new_pass1') ==
                'changeresponse: error_doc_not_found'
    }

    /**
     * Runs ChangePassword as client_llp, the login that CreateClientUser made from Client LLP.
     */
    static String change(String oldpwd, String newpwd, String renewpwd) {
        return run('handler', 'handler.cabinet.user.ChangePassword', 'client_llp', 'oldpwd=' + oldpwd, 'newpwd=' + newpwd, 'renewpwd=' + renewpwd)
    }
}
