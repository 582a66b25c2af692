/*
 * Checks the operator handlers that manage a recipient's mailing mode and cabinet login. Each test
 * saves an admin and some recipients, runs a handler named under the prefix H, then reads
 * custom_fields, maindocs and the system user table. Logins made by CreateClientUser are what
 * TerminateContract, ReActivatePsw and RemoveRecipientsUser later act on, so those tests call it
 * first.
 */
package bgz

import kz.flabs.dataengine.h2.SystemDatabase
import org.junit.Test

/** The operator's client handlers: mailing mode, cabinet users, contract termination. */
class ClientHandlersTest extends BgzTestBase {
    /**
     * Package prefix joined to each handler class name below.
     */
    static final String H = 'handler.operator.client.'

    @Test
    void changeMailingModeTogglesAutoAndManual() {
        operator('admin', ['admin'])
        int r = recipient('Org')
        // An auto recipient flips to manual with viewnumber 0, and a second run flips it back to
        // auto with viewnumber 1.
        assert run('handler', H + 'ChangeMailingMode', 'admin', 'keys=' + r + ',') == 'mailingmode: 1'
        assert field(r, 'mailingmode') == 'manual' && rows('SELECT viewnumber FROM maindocs WHERE docid = ?', [r])[0][0] == 0
        run('handler', H + 'ChangeMailingMode', 'admin', 'keys=' + r)
        assert field(r, 'mailingmode') == 'auto' && rows('SELECT viewnumber FROM maindocs WHERE docid = ?', [r])[0][0] == 1
        // Without keys the handler answers error.
        assert run('handler', H + 'ChangeMailingMode', 'admin') == 'mailingmode: error'
    }

    @Test
    void createClientUserMakesALoginFromTheOrganisationOnce() {
        operator('admin', ['admin'])
        int r = recipient('ТОО Ромашка-2')
        assert run('handler', H + 'CreateClientUser', 'admin', 'keys=' + r + ',') == 'resp: 1'
        // ТОО Ромашка-2 becomes the lowercase transliterated login too_romashka-2. The password is
        // that login, a dash and twelve letters or digits.
        assert field(r, 'lgn') == 'too_romashka-2' && field(r, 'psw') ==~ /too_romashka-2-[0-9a-zA-Z]{12}/
        assert new SystemDatabase().getUser('too_romashka-2').password == field(r, 'psw')
        // A recipient that already has a login gets resp: 0 and keeps it.
        assert run('handler', H + 'CreateClientUser', 'admin', 'keys=' + r) == 'resp: 0'
        assert run('handler', H + 'CreateClientUser', 'admin', 'keys=x') == 'resp: error ids param'
        operator('op', ['mailing'])
        // A non-numeric key is reported as a bad ids parameter, and an operator holding only
        // mailing gets no_access.
        assert run('handler', H + 'CreateClientUser', 'op', 'keys=' + r) == 'resp: no_access'
    }

    @Test
    void terminateContractLocksExpiredClientsAndReActivatePswRestoresThem() {
        operator('admin', ['admin', 'mailing', 'controllerMailing'])
        int expired = recipient('Old LLP', 'contractenddate=' + inDays(-2))
        int current = recipient('New LLP')
        // Plain LLP has expired but has no login, yet it still appears in the notice with an empty
        // login.
        recipient('Plain LLP', 'contractenddate=' + inDays(-2))
        run('handler', H + 'CreateClientUser', 'admin', 'keys=' + expired + ',' + current)
        String psw = field(expired, 'psw')

        // An expired client's system password is replaced by a fixed lock value while psw keeps
        // the old one. The client also goes to manual mode and is flagged contractautodeactivated.
        // Current clients are left as they were.
        run('handler', H + 'TerminateContract', 'admin')
        assert new SystemDatabase().getUser('old_llp').password == '-+-blabla-+-'
        assert new SystemDatabase().getUser('new_llp').password == field(current, 'psw')
        assert field(expired, 'mailingmode') == 'manual' && field(expired, 'contractautodeactivated', 'valueasnumber') == 1
        assert field(current, 'mailingmode') == 'auto'
        // A single notice goes to the admin, listing each expired recipient with its login and the
        // outcome.
        assert mails().size() == 1 && mails()[0].startsWith('To: admin@example.kz\nSubject: Уведомление о завершении контракта\n')
        assert mails()[0].contains('Old LLP, old_llp, ') && mails()[0].contains('su ok') && !mails()[0].contains('New LLP')
        assert mails()[0].contains('Plain LLP, , ') && mails()[0].contains('снят с авто.рассылки, </a>')

        // ReActivatePsw refuses a recipient that was not auto-deactivated. Otherwise it restores
        // the psw value as the system password and clears the flag.
        assert run('handler', H + 'ReActivatePsw', 'admin', 'key=' + current) == 'datahtml: deact_not_correct'
        assert run('handler', H + 'ReActivatePsw', 'admin', 'key=' + expired) == 'datahtml: su_save_ok'
        assert new SystemDatabase().getUser('old_llp').password == psw
        assert field(expired, 'contractautodeactivated', 'valueasnumber') == 0
        operator('op', ['lotEditor'])
        // An operator with only lotEditor gets no access.
        assert run('handler', H + 'ReActivatePsw', 'op', 'key=' + expired) == 'datahtml: no access'
    }

    @Test
    void removeRecipientsUserDeletesTheLoginsOfManualRecipients() {
        operator('admin', ['admin'])
        int manual = recipient('Manual LLP', 'mailingmode=manual')
        int auto = recipient('Auto LLP')
        run('handler', H + 'CreateClientUser', 'admin', 'keys=' + manual + ',' + auto)
        // RemoveRecipientsUser deletes the system user and blanks lgn and psw for manual
        // recipients only; auto ones keep their login.
        run('handler', H + 'RemoveRecipientsUser', 'admin')
        assert new SystemDatabase().getUser('manual_llp').password == null && field(manual, 'lgn') == '' && field(manual, 'psw') == ''
        assert new SystemDatabase().getUser('auto_llp').password != null && field(auto, 'lgn') == 'auto_llp'
    }
}
