/*
 * Renders the bgz pages as XML and checks which documents they list, their paging attributes and
 * their action bars for users with different roles. A shared fixture puts one lot into each state
 * through the status and payment handlers. That way every lot view can be compared with exactly
 * the lots it should show. The helpers turn a page into its sorted entry docids and put the page
 * package in front of page names.
 */
package bgz

import org.junit.Test

/** The pages: lot and recipient views, the cabinet profile, source list and statistics. */
class PagesTest extends BgzTestBase {

    /**
     * Takes the docid of every entry element and sorts the numbers, so that comparisons ignore the
     * page's own order.
     */
    static List<Integer> entries(String xml) {
        return (xml =~ /<entry docid="(\d+)"/).collect { it[1] as int }.sort()
    }

    /**
     * Builds the page command: page, the class under page., the user, then the key=value
     * arguments.
     */
    static String page(String name, String user, String... values) {
        return run((['page', 'page.' + name, user] + (values as List)) as String[])
    }

    /** Lots in each state; the keys name them. */
    Map<String, Integer> lots() {
        glossaries()
        Map<String, Integer> l = [:]
        ['announced', 'waiting', 'ended', 'cancelled', 'failed', 'prolonged', 'topay', 'paid'].each { l[it] = lot(it) }
        // Moving the end date five days back makes waiting a lot that awaits results, while
        // announced stays open.
        sql("UPDATE custom_fields SET valueasdate = now() - interval '5 days' WHERE name = 'enddate' AND docid = ?", [l.waiting])
        // Status 2 goes to three lots, two of which then enter payment; the region glossary id
        // serves as the cancellation reason.
        [2: ['ended', 'topay', 'paid'], 3: ['cancelled'], 4: ['failed'], 5: ['prolonged']].each { st, names ->
            run('handler', 'handler.operator.lot.ChangeLotStatus', 'admin', 'st=' + st, 'reasoncancellation=' + ids.region, 'keys=' + names.collect { l[it] }.join(','))
        }
        // The first call sets pc=1 for topay and paid; the second sets pc=2 only for paid, so
        // topay stays at the first stage.
        run('handler', 'handler.operator.lot.Payment', 'admin', 'pc=1', 'keys=' + l.topay + ',' + l.paid)
        run('handler', 'handler.operator.lot.Payment', 'admin', 'pc=2', 'keys=' + l.paid)
        return l
    }

    @Test
    void eachLotViewListsTheReadableLotsOfItsStateWithItsActions() {
        Map<String, Integer> l = lots()
        String all = page('views.Lots', 'admin')
        // The admin reads all eight lots.
        assert entries(all) == l.values().sort()
        assert all.startsWith('<content><actionbar><action type="new_document" url="Provider?type=document&amp;id=lot&amp;key="')
        assert all.contains('<action type="DELETE_DOCUMENT"') && all.contains('<query count="8" currentpage="1" maxpage="1">')
        assert all.contains("<entry docid=\"${l.announced}\" doctype=\"896\" form=\"lot\"><viewtext>1: announced. (сумма: 1500000 / ОК);")
        // Both open lots count as published, whether or not their end date has passed.
        assert entries(page('views.LotsPublished', 'admin')) == [l.announced, l.waiting]
        assert entries(page('views.LotsWaitingResults', 'admin')) == [l.waiting]
        // Ended lists ended and topay but not paid, so a lot leaves this view only at the second
        // payment stage.
        assert entries(page('views.LotsEnded', 'admin')) == [l.ended, l.topay]
        assert entries(page('views.LotsCancelled', 'admin')) == [l.cancelled]
        assert entries(page('views.LotsFailed', 'admin')) == [l.failed]
        assert entries(page('views.LotsProlonged', 'admin')) == [l.prolonged]
        assert entries(page('views.LotsToPay', 'admin')) == [l.topay]
        assert entries(page('views.LotsPaid', 'admin')) == [l.paid]

        operator('reader', ['lotEditor'])
        // A lotEditor who reads none of the lots gets an empty query, and the pay view has no
        // query element at all.
        assert page('views.Lots', 'reader').contains('<query count="0"')
        assert page('views.LotsToPay', 'reader') == '<content><actionbar></actionbar></content>'
        // Page 2 is past the end: 8 entries fit one page, so count stays 8, maxpage is 1 and the
        // query is empty.
        assert page('views.Lots', 'admin', 'page=2').contains('<query count="8" currentpage="2" maxpage="1"></query>')
    }

    @Test
    void recipientsMailingmodeAutoPagesTheAutoRecipientsThatTheUserReads() {
        operator('admin', ['admin', 'mailing'])
        int a = recipient('A'), b = recipient('B')
        // The manually mailed recipient must not appear in the auto list.
        recipient('M', 'mailingmode=manual')
        String xml = page('views.RecipientsMailingmodeAuto', 'admin')
        assert entries(xml) == [a, b] && xml.contains('<query count="2" currentpage="1" maxpage="1">')
        assert xml.contains('<action type="new_document"') && !xml.contains('DELETE_DOCUMENT')
        // Both recipients fit on page 1, so page 2 is empty.
        assert entries(page('views.RecipientsMailingmodeAuto', 'admin', 'page=2')).isEmpty()
        operator('op', ['lotEditor'])
        // A user who reads none of the recipients still gets the paging element, with count 0.
        assert page('views.RecipientsMailingmodeAuto', 'op') == '<content><actionbar></actionbar><query count="0" currentpage="1" maxpage="1"></query></content>'
    }

    @Test
    void userProfileFillsTheClientsOwnDataOrTheDemoPlaceholders() {
        operator('admin', ['admin'])
        // The apostrophe checks that the org value is escaped as &apos;.
        int r = recipient("O'Neil LLP", 'contractenddate=31.12.2030')
        run('handler', 'handler.operator.client.CreateClientUser', 'admin', 'keys=' + r)
        // The client user is looked up as oneil_llp, the login created by the handler above.
        String xml = page('cabinet.user.UserProfile', 'oneil_llp')
        assert xml.startsWith('<content><datahtml><![CDATA[<input type="hidden" name="org" value="O&apos;Neil LLP" />')
        // A contract end given without a time comes back at midnight.
        assert xml.contains('name="contractenddate" value="31.12.2030 00:00:00"')
        // A guest has no client data and gets the %Demo% placeholder.
        assert page('cabinet.user.UserProfile', 'guest').contains('name="org" value="%Demo%"')
    }

    @Test
    void sourceUrlListGivesEachWebsiteOnce() {
        glossaries()
        // Two lots share an https site and one is on an http site; paths are dropped, and each
        // scheme and host appears once, sorted.
        lot('A', 'sourceurl=https://b.example.kz/1')
        lot('B', 'sourceurl=https://b.example.kz/2')
        lot('C', 'sourceurl=http://a.example.kz/x')
        assert page('gloss.SourceUrlList', 'admin') ==
                '<content><response><datahtml><![CDATA[<sourceurls><sourceurl>http://a.example.kz</sourceurl><sourceurl>https://b.example.kz</sourceurl></sourceurls>]]></datahtml></response></content>'
    }
}
