/*
 * Checks the mail-outs and the contract jobs, run either as handlers for given recipient ids or as
 * scheduled jobs. Mail is captured as files in the mail agent's outbox. A settings entry is saved
 * first, since its status and mode decide whether mail goes out at all and whether it goes to the
 * real address or to the test recipient. Dates in custom_fields and maindocs are shifted by SQL to
 * place lots and recipients in the windows the jobs select. Results are read back from the mails
 * and the fields.
 */
package bgz

import kz.nextbase.script._MailAgent
import org.junit.Test

/** Mail-outs by hand and on schedule, and the scheduled contract jobs. */
class MailingTest extends BgzTestBase {

    /**
     * Saves the settings glossary entry with a fixed test recipient and no end date correction.
     */
    void settings(String status, String mode) {
        save('settings', 'admin', 'mailingstatus=' + status, 'mailingmode=' + mode, 'testrecipient=tester@example.kz', 'enddatecorrection=0')
    }

    /**
     * Each mail file starts with a To: line, so the mails for one address are found by that
     * prefix.
     */
    List<String> mailsTo(String address) {
        return mails().findAll { it.startsWith('To: ' + address + '\n') }
    }

    @Test
    void providerMailingNewSendsEachRecipientTheLotsOfTheDayThatMatchItsFilter() {
        glossaries()
        settings('on', 'live')
        lot('Ремонт дороги')
        lot('Покупка бумаги', 'plannedsum=500')
        lot('Старая дорога', 'enddate=' + inDays(-5))
        int step = recipient('Step', 'mailingstepbytime=1', 'email=step@example.kz')
        // Moves the step recipient's last mailing ten days back, so its window covers all three
        // lots.
        sql("UPDATE custom_fields SET valueasdate = valueasdate - interval '10 days' WHERE docid = ? AND name = 'lastmailingnewtime'", [step])
        sql("UPDATE maindocs SET regdate = regdate - interval '1 minute'") // the step recipient's window ends at the run's second
        int roads = recipient('Roads', 'tags=дороги', 'email=roads@example.kz')
        int cats = recipient('Cats', 'categorys=' + ids.category + ',', 'email=cats@example.kz')
        int rich = recipient('Rich', 'summin=1000000', 'summax=2000000', 'email=rich@example.kz')
        int none = recipient('None', 'containstags=дороги', 'excludecontainstags=1', 'summin=1000000', 'email=none@example.kz')
        // ids are joined by dashes with a trailing one. Each recipient that got lots is listed
        // with its count, so None, whose filter matches nothing, is missing from the list.
        assert run('handler', 'handler.operator.mailing.ProviderMailingNew', 'admin', "ids=$step-$roads-$cats-$rich-$none-") ==
                'resp: <![CDATA[Рассылка произведена по следующим адресам\n\n[step@example.kz] лотов 3\n[roads@example.kz] лотов 1\n[cats@example.kz] лотов 2\n[rich@example.kz] лотов 1\n]]>'
        String body = mailsTo('roads@example.kz')[0]
        assert body.contains('(лотов 1)') && body.contains('>Ремонт дороги</a>') && body.contains('1 500 000') && !body.contains('Покупка бумаги')
        assert mailsTo('rich@example.kz').size() == 1 && mailsTo('none@example.kz').isEmpty()
        // The admin's report counts recipients that got mail against those asked: 4 of 5.
        assert mailsTo('admin@example.kz')[0].contains('Получили рассылку всего: 4 / 5')

        // Unknown ids find no lots, and an error report goes to the test recipient.
        assert run('handler', 'handler.cabinet.mailing.ProviderMailingNew', 'admin', 'ids=999-') == 'resp: <![CDATA[Рассылка не произведена, лотов не найдено]]>'
        assert mailsTo('tester@example.kz')[0].contains('Subject: provider mailing new error')
        // Without ids the handler answers error.
        assert run('handler', 'handler.operator.mailing.ProviderMailingNew', 'admin') == 'resp: error'
    }

    @Test
    void schedulerMailingNewSendsYesterdaysLotsToAutoRecipientsInLiveMode() {
        glossaries()
        settings('on', 'live')
        int a = lot('Ремонт дороги')
        lot('Сегодняшний лот')
        // Only the lot registered a day earlier is yesterday's; the lot from today is left out.
        sql("UPDATE maindocs SET regdate = regdate - interval '1 day' WHERE docid = ?", [a])
        int auto = recipient('Auto', 'email=auto@example.kz')
        recipient('Manual', 'email=manual@example.kz', 'mailingmode=manual')
        // Scheduled runs return 0. Only the auto recipient gets mail, and its lastmailingnewtime
        // moves to today.
        assert run('schedule', 'handler.operator.mailing._SchedulerMailingNew') == '0'
        String body = mailsTo('auto@example.kz')[0]
        assert body.contains('>Ремонт дороги</a>') && !body.contains('Сегодняшний лот')
        assert mailsTo('manual@example.kz').isEmpty() && mailsTo('admin@example.kz')[0].contains('Получили рассылку всего: 1 / 1')
        assert field(auto, 'lastmailingnewtime', 'date(valueasdate)').toString() == new Date().format('yyyy-MM-dd')

        _MailAgent.outbox.deleteDir()
        // With mailingstatus off in the stored settings, the next run sends nothing.
        sql("UPDATE custom_fields_glossary SET value = 'off' WHERE name = 'mailingstatus'")
        run('schedule', 'handler.operator.mailing._SchedulerMailingNew')
        assert mails().isEmpty()
    }

    @Test
    void schedulerMailingResultSendsYesterdaysClosedLotsToRecipientsThatTrackResults() {
        glossaries()
        // Test mode sends every mail to the test recipient, tagged [testmode].
        settings('on', 'test')
        int a = lot('Ремонт дороги'), open = lot('Открытый лот')
        // st=5 gives the status that the mail shows as продлен. Its closingdatetime is then moved
        // to yesterday so the job picks the lot up.
        run('handler', 'handler.operator.lot.ChangeLotStatus', 'admin', 'st=5', 'keys=' + a)
        sql("UPDATE custom_fields SET valueasdate = valueasdate - interval '1 day' WHERE name = 'closingdatetime' AND docid = ?", [a])
        recipient('Tracker', 'trackresults=1', 'email=tracker@example.kz')
        recipient('Silent', 'email=silent@example.kz')
        // Only Tracker, with trackresults=1, gets a result mail. The second mail to the tester is
        // the report listing the tracker's address and lot count.
        assert run('schedule', 'handler.operator.mailing._SchedulerMailingResult') == '0'
        List<String> sent = mailsTo('tester@example.kz')
        assert sent.size() == 2 && sent[0].contains('[testmode] Рассылка обновлений по итогам закупок на') && sent[0].contains('(лотов 1)')
        assert sent[0].contains('Ремонт дороги') && sent[0].contains('продлен') && !sent[0].contains('Открытый лот')
        assert sent[1].contains('<div>[tracker@example.kz], лотов: 1</div>')
    }

    @Test
    void contractJobsNotifyControllersAndDeactivateExpiredClients() {
        operator('admin', ['admin', 'controllerMailing'])
        int expired = recipient('Old LLP', 'contractenddate=' + inDays(-2))
        // The SQL below sets its contractautodeactivated number to 1, so the jobs treat it as
        // already handled.
        int done = recipient('Done LLP', 'contractenddate=' + inDays(-2), 'contractautodeactivated=1')
        recipient('New LLP')
        sql("UPDATE custom_fields SET valueasnumber = 1 WHERE name = 'contractautodeactivated' AND docid = ?", [done])
        // The scheduler and the notifier together send two mails; the first warns the admin about
        // Old LLP only.
        assert run('schedule', 'handler.operator.mailing.notify.ApproachingCompletionDateContractScheduler') == '0'
        assert run('schedule', 'handler.operator.mailing.notify.ApproachingCompletionDateContract') == '0'
        assert mails().size() == 2 && mails()[0].startsWith('To: admin@example.kz\nSubject: Уведомление об окончании срока контракта')
        assert mails()[0].contains('>Old LLP, , ') && !mails()[0].contains('Done LLP') && !mails()[0].contains('New LLP')

        // On schedule, the expired client is switched to manual and flagged, as the
        // TerminateContract handler does.
        assert run('schedule', 'handler.operator.client.TerminateContractScheduler') == '0'
        assert field(expired, 'mailingmode') == 'manual' && field(expired, 'contractautodeactivated', 'valueasnumber') == 1
    }
}
