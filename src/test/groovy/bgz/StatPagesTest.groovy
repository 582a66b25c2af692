/*
 * Checks the JavaScript data that the statistics pages embed, for lots of two operators: admin and
 * one whose id holds a quote. The fixture gives admin two lots and the quoted operator one. It
 * ends one of admin's lots and starts its payment, then rebuilds the glossary tree. Admin sees
 * every operator's figures, while a plain operator sees only its own.
 */
package bgz

import org.junit.Test

/** The statistics pages over the lots of two operators. */
class StatPagesTest extends BgzTestBase {
    /** An operator whose id holds a quote, which the pages' script and SQL must keep apart. */
    static final String OP = "o'p"

    /**
     * Same command shape as in the pages test, but under page.stat.
     */
    static String page(String name, String user, String... values) {
        return run((['page', 'page.stat.' + name, user] + (values as List)) as String[])
    }

    void twoOperatorsLots() {
        glossaries()
        operator(OP, ['lotEditor'])
        // Lots A and B count under admin, each with its method, and B with a goszakup source.
        int a = lot('A', 'method=contest'), b = lot('B', 'sourceurl=https://goszakup.gov.kz/1', 'method=price-offer')
        // C is saved directly as the quoted operator, with the goods method and its own site.
        save('lot', OP, 'name=C', 'category=' + ids.category, 'subcategory=' + ids.subcategory, 'method=goods',
                'purchasemethod=' + ids.purchasemethod, 'customer=' + ids.customer, 'deliveryregion=' + ids.region,
                'plannedsum=10', 'sourceurl=http://c.example.kz/1', 'enddate=' + inDays(3), 'sumintenderdocumentation=0')
        // A is ended and then enters payment, which feeds the ended, closed and topay figures.
        run('handler', 'handler.operator.lot.ChangeLotStatus', 'admin', 'st=2', 'keys=' + a)
        run('handler', 'handler.operator.lot.Payment', 'admin', 'pc=1', 'keys=' + a)
        // Rebuilds the category tree so StatCategory can place the subcategory under its category.
        run('handler', 'handler.operator.glossary.RestoreRelationship', 'admin')
    }

    @Test
    void statisticsCountsLotsByDayAndStatusPerOperatorAndOnlyTheirOwnForNonAdmins() {
        twoOperatorsLots()
        // Lots are counted by the day they were created, which is today.
        String today = new Date().format('yyyy-MM-dd')
        // Inside the single-quoted script keys, the quote in the operator id is escaped with a
        // backslash; max is the largest count of one operator on one day.
        assert page('Statistics', 'admin').contains("gdata.data = {'${today}':{'admin':2,'o\\'p':1}}; gdata.max = 2;" +
                "gdata.byoperator = {'o\\'p':{'announced':1},'admin':{'announced':1,'ended':1}};")
        assert page('Statistics', OP).contains("gdata.data = {'${today}':{'o\\'p':1}}; gdata.max = 1;gdata.byoperator = {'o\\'p':{'announced':1}};")
        // Tomorrow's date, reordered from day.month.year to year-month-day, is passed as todate;
        // the day data is then empty.
        assert page('Statistics', 'admin', 'todate=' + inDays(1).split('\\.').reverse().join('-')).contains('gdata.data = {};')
        assert page('StatLotStatusByOperator', 'admin').contains("gdata.data = {'o\\'p':{'announced':1},'admin':{'announced':1,'ended':1}};")
        assert page('StatLotStatusByOperator', OP).contains("gdata.data = {'o\\'p':{'announced':1}};")
    }

    @Test
    void statCategoryCountsTheLotsOfEachSubcategoryByStatus() {
        twoOperatorsLots()
        String html = page('StatCategory', 'admin')
        assert html.contains("<div class='categorys' id='cat${ids.category}'>") && html.contains(' Строительство ')
        // All three lots are today's: two are still announced and one has ended.
        assert html.contains('[Сег-я:<b>3</b> | Все:<b>3</b> | ') && html.contains("<span class='lot-status announced' /> <b>2</b>")
        assert html.contains("<span class='lot-status ended' /> <b>1</b>") && html.contains('</span></span>Дороги</li>')
    }

    @Test
    void statLotByMethodAndBySourceGroupTheOperatorsLots() {
        twoOperatorsLots()
        // C's goods method falls under the not-specified label; only admin's ended contest lot
        // counts as closed.
        assert page('StatLotByMethod', 'admin').contains('gdata.added = {"o\'p":{"не указано":1},"admin":{"конкурс":1,"ценовое предложение":1}};' +
                'gdata.closed = {"admin":{"конкурс":1}};')
        assert page('StatLotByMethod', OP).contains('gdata.added = {"o\'p":{"не указано":1}};gdata.closed = {};')
        // Sources are grouped by scheme and host; website and topay hold only lot A, and nothing
        // is paid yet.
        assert page('StatLotBySource', 'admin').contains("gdata.added = {'o\\'p':{'http://c.example.kz':1},'admin':{'http://tenders.example.kz':1," +
                "'https://goszakup.gov.kz':1}};gdata.website = {'admin':{'http://tenders.example.kz':1}};" +
                "gdata.topay = {'admin':{'http://tenders.example.kz':1}};gdata.paid = {};")
        assert page('StatLotBySource', OP).contains("gdata.added = {'o\\'p':{'http://c.example.kz':1}};gdata.website = {};")
    }
}
