/*
 * Checks the operator lot handlers, each run by class name with key or keys naming the lots and
 * answering in a short prefixed text. Lots come from the base class lot helper. The paid state is
 * written straight into custom_fields to see how each handler treats paid lots. ChangeLotStatus is
 * used to end lots first, as Payment acts on ended lots only.
 */
package bgz

import org.junit.Test

/** The operator's lot handlers: status, similar lots, next lot, payment, source opening. */
class LotHandlersTest extends BgzTestBase {
    static final String H = 'handler.operator.lot.'

    @Test
    void changeLotStatusLogsTheNewStatusAndLeavesPaidLotsAlone() {
        glossaries()
        int a = lot('A'), b = lot('B')
        sql("UPDATE custom_fields SET value = 'paid' WHERE docid = ? AND name = 'payment'", [b])
        // st=2 ends a lot. The paid lot b is skipped without failing the call, which still answers
        // 1.
        assert run('handler', H + 'ChangeLotStatus', 'admin', 'st=2', 'keys=' + a + ',' + b + ',') == 'resp: 1'
        assert field(a, 'status') == 'ended' && field(b, 'status') == 'announced'
        // The log line starts with today's date and names the new status.
        assert field(a, 'statuschangelog').startsWith(new Date().format('dd.MM.yyyy')) && field(a, 'statuschangelog').contains(' - Завершен\n')

        // st=3 cancels the lot and stores the reasoncancellation glossary id in valueasglossary;
        // the call below, without a reason, answers error.
        assert run('handler', H + 'ChangeLotStatus', 'admin', 'st=3', 'reasoncancellation=' + ids.region, 'keys=' + a) == 'resp: 1'
        assert field(a, 'status') == 'cancelled' && field(a, 'reasoncancellation', 'valueasglossary') == ids.region

        operator('op', ['lotEditor'])
        // A lotEditor may not set st=1, and the refusal names that status.
        assert run('handler', H + 'ChangeLotStatus', 'op', 'st=1', 'keys=' + a) == 'resp: No access to reset status to: Опубликован'
        assert run('handler', H + 'ChangeLotStatus', 'admin', 'st=3', 'keys=' + a) == 'resp: error'
    }

    @Test
    void checkSimilarLotCountsUnpaidLotsOfTheSameNameSumAndCustomer() {
        glossaries()
        int a = lot('Ремонт дороги')
        // Same name and customer but another sum, so this lot does not count.
        lot('Ремонт дороги', 'plannedsum=99')
        // The sum is given with spaces, as it is shown, and still matches 1500000.
        String[] query = ['handler', H + 'CheckSimilarLot', 'admin', 'name=Ремонт дороги', 'plannedsum=1 500 000', 'customer=' + ids.customer]
        assert run(query) == 'similarcount: 1'
        sql("UPDATE custom_fields SET value = 'paid' WHERE docid = ? AND name = 'payment'", [a])
        // Paid lots are left out of the count.
        assert run(query) == 'similarcount: 0'
        // A sum that is not a number gives an empty answer.
        assert run('handler', H + 'CheckSimilarLot', 'admin', 'name=x', 'plannedsum=many', 'customer=1') == ''
    }

    @Test
    void nextLotIdGivesTheNextReadableLotOfTheView() {
        glossaries()
        int a = lot('A'), b = lot('B')
        // b follows a in both lot views, and nothing follows b.
        assert run('handler', H + 'NextLotID', 'admin', 'key=' + a, 'viewid=lots') == 'docid: ' + b
        assert run('handler', H + 'NextLotID', 'admin', 'key=' + a, 'viewid=lots-published') == 'docid: ' + b
        assert run('handler', H + 'NextLotID', 'admin', 'key=' + b, 'viewid=lots') == 'docid: '
        // lots-ended holds none of these lots. An operator who is not a reader gets none, and so
        // does a call without key.
        assert run('handler', H + 'NextLotID', 'admin', 'key=0', 'viewid=lots-ended') == 'docid: '
        operator('other', ['lotEditor'])
        assert run('handler', H + 'NextLotID', 'other', 'key=0', 'viewid=lots') == 'docid: '
        assert run('handler', H + 'NextLotID', 'admin', 'viewid=lots') == 'docid: '
    }

    @Test
    void paymentMovesClosedLotsToPayThenPaidAndBack() {
        glossaries()
        int a = lot('A'), open = lot('B')
        run('handler', H + 'ChangeLotStatus', 'admin', 'st=2', 'keys=' + a)
        // pc=1 puts ended lots up for payment; the open lot in the same keys is left untouched.
        assert run('handler', H + 'Payment', 'admin', 'pc=1', 'keys=' + a + ',' + open) == 'resp: 1'
        assert field(a, 'payment') == 'topay' && field(open, 'payment') == ''
        // Each step adds a line with time, user and action to paymenthistory, and datetopay
        // becomes today.
        assert field(a, 'paymenthistory').endsWith(' admin:  На оплату\n')
        assert field(a, 'datetopay', 'date(valueasdate)').toString() == new Date().format('yyyy-MM-dd')

        // pc=3 takes the lot off payment, which empties the field.
        assert run('handler', H + 'Payment', 'admin', 'pc=3', 'keys=' + a) == 'resp: 1'
        assert field(a, 'payment') == ''
        run('handler', H + 'Payment', 'admin', 'pc=1', 'keys=' + a)
        assert run('handler', H + 'Payment', 'admin', 'pc=2', 'keys=' + a) == 'resp: 1'
        // The history is kept newest first: the actions ran На оплату, Снято с оплаты, На оплату,
        // В оплаченные and read back in reverse.
        assert field(a, 'payment') == 'paid' && field(a, 'paymenthistory').split('\n')*.replaceAll('.* admin: ', '') == [' В оплаченные', ' На оплату', ' Снято с оплаты', ' На оплату']
        // A lot that is already paid answers 0.
        assert run('handler', H + 'Payment', 'admin', 'pc=2', 'keys=' + a) == 'resp: 0'
        run('handler', H + 'ChangeLotStatus', 'admin', 'st=2', 'keys=' + open)
        // A bad id anywhere in keys rejects the whole call, so open, now ended, is not put up for
        // payment.
        assert run('handler', H + 'Payment', 'admin', 'pc=1', 'keys=x,' + a) == 'resp: error keys' && field(open, 'payment') == ''
        assert run('handler', H + 'Payment', 'admin', 'pc=1') == 'resp: error keys' && field(open, 'payment') == ''

        // A todate given as a date alone is refused with a format error.
        assert run('handler', H + 'Payment', 'admin', 'pc=1', 'keys=' + a, 'todate=31.12.2026') == 'resp: Date time format error'
        operator('op', ['payment'])
        // An operator with only the payment role gets no access.
        assert run('handler', H + 'Payment', 'op', 'pc=1', 'keys=' + a) == 'resp: no access'
    }

    @Test
    void updateSourceOpenDateCountsOpeningsOfTheAuthorsUnpaidLot() {
        glossaries()
        int a = lot('A')
        // Each opening by the lot's author raises the counter by one and returns it in a CDATA
        // response.
        assert run('handler', H + 'UpdateSourceOpenDate', 'admin', 'key=' + a).startsWith("resp: <![CDATA[<resp counter='1' cdate=")
        assert run('handler', H + 'UpdateSourceOpenDate', 'admin', 'key=' + a).startsWith("resp: <![CDATA[<resp counter='2' cdate=")
        assert field(a, 'sourceurlopencounter', 'valueasnumber') == 2
        // A user who is not the author gets an empty answer.
        assert run('handler', H + 'UpdateSourceOpenDate', 'someone', 'key=' + a) == ''
        // A non-numeric key answers error in both attributes.
        assert run('handler', H + 'UpdateSourceOpenDate', 'admin', 'key=x') == "resp: <![CDATA[<resp counter='error' cdate='error' />]]>"
    }
}
