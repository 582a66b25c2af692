/*
 * Drives the operator's remaining handlers against the database and checks two things for each
 * one: the reply string and the rows it leaves behind. Each test first seeds documents through
 * save or the shared fixtures. It then runs a handler or page by its class path under bgz, as a
 * given user whose session and rights apply. The import test points the importer at local stub
 * pages through a system property and a temporary marker file, and restores both in a finally
 * block.
 */
package bgz

import org.junit.Test

/** The operator's other handlers: messages, re-saving, settings, glossary tree, export, import. */
class OperatorHandlersTest extends BgzTestBase {

    @Test
    void globalMessageShowsLiveMessagesMostImportantFirst() {
        // Two messages live three days ahead and one that expired three days ago; the expired one
        // must not appear even though its importance of 9 is the highest.
        save('globalmessage', 'admin', 'message=Low', 'livetime=' + inDays(3) + ' 10:00:00', 'important=1')
        save('globalmessage', 'admin', 'message=High', 'livetime=' + inDays(3) + ' 10:00:00', 'important=5')
        save('globalmessage', 'admin', 'message=Old', 'livetime=' + inDays(-3) + ' 10:00:00', 'important=9')
        // Live messages are expected by importance, highest first: 5 (High) before 1 (Low), inside
        // one CDATA block.
        assert run('handler', 'handler.operator.GlobalMessage', 'admin') ==
                "globalmessage: <![CDATA[<div important='5'>High</div><div important='1'>Low</div>]]>"
        // The cabinet handler must give the client exactly the markup the operator sees.
        assert run('handler', 'handler.cabinet.GlobalMessage', 'client') == run('handler', 'handler.operator.GlobalMessage', 'admin')
    }

    @Test
    void reSaveAllGlossSavesEveryEntryOfTheForm() {
        save('customer', 'admin', 'name=A', 'code=1')
        save('customer', 'admin', 'name=B', 'code=2')
        save('region', 'admin', 'name=R')
        // Only the two customer entries are re-saved; the region entry belongs to another form, so
        // c is 2, not 3.
        assert run('handler', 'handler.operator.ReSaveAllGloss', 'admin', 'formName=customer') == 'msg:  end: c = 2 '
        // Re-saving moves lastupdate past regdate, which is how re-saved rows are told from
        // untouched ones.
        assert rows("SELECT count(*) FROM glossary WHERE lastupdate > regdate")[0][0] == 2
        // A missing formName and an empty one give different messages, so both cases are checked.
        assert run('handler', 'handler.operator.ReSaveAllGloss', 'admin') == 'msg:  required param null '
        assert run('handler', 'handler.operator.ReSaveAllGloss', 'admin', 'formName=') == 'msg:  set formName '
    }

    @Test
    void reSaveLotsRebuildsTheViewOfLotsMarkedWithADash() {
        glossaries()
        int a = lot('A'), b = lot('B')
        // The dash in viewtext3 flags a lot for rebuilding; b stays unflagged, so the count is 1.
        sql("UPDATE maindocs SET viewtext3 = '-', viewtext = '' WHERE docid = ?", [a])
        assert run('handler', 'handler.operator.ReSaveLots', 'admin') == 'msg:  end: c = 1 '
        def m = rows('SELECT viewtext, viewtext3 FROM maindocs WHERE docid = ?', [a])[0]
        // The rebuilt view holds the region name and a summary that starts with the lot number,
        // name, planned sum and status.
        assert m.viewtext3 == 'Алматы' && m.viewtext.startsWith('1: A. (сумма: 1500000 / ОК); \nАкимат;')
        sql("UPDATE maindocs SET viewtext3 = '-' WHERE docid = ?", [b])
        // With its vn field blanked, the flagged lot b cannot be rebuilt, and the handler answers
        // error instead of a count.
        sql("UPDATE custom_fields SET value = '' WHERE docid = ? AND name = 'vn'", [b])
        assert run('handler', 'handler.operator.ReSaveLots', 'admin') == 'msg:  error '
    }

    @Test
    void settingCheckWarnsMailingOperatorsOfTestModeAndOff() {
        // Only the operator with the mailing role is warned; the lotEditor below gets an empty
        // datahtml.
        operator('admin', ['mailing'])
        operator('op', ['lotEditor'])
        int s = save('settings', 'admin', 'mailingstatus=on', 'mailingmode=test', 'testrecipient=t@example.kz', 'enddatecorrection=0')
        assert run('handler', 'handler.operator.SettingCheck', 'admin') == 'datahtml: Рассылка работает в тестовом режиме'
        assert run('handler', 'handler.operator.SettingCheck', 'op') == 'datahtml: '
        // Passing docid re-saves settings document s; with mailing off, that warning takes the
        // place of the test-mode one.
        save('settings', 'admin', 'docid=' + s, 'mailingstatus=off', 'mailingmode=live', 'testrecipient=t@example.kz', 'enddatecorrection=0')
        assert run('handler', 'handler.operator.SettingCheck', 'admin') == 'datahtml: Автоматическая рассылка отключена в настройках'
    }

    @Test
    void restoreRelationshipPutsSubcategoriesUnderTheirCategoryForTheSubcategoryList() {
        // The ampersand and angle brackets check that the category title is HTML-escaped in the
        // list below.
        int cat = save('category', 'admin', 'name=Build & <Roads>')
        int sub1 = save('subcategory', 'admin', 'name=Bridges', 'category=' + cat)
        int sub2 = save('subcategory', 'admin', 'name=Asphalt', 'category=' + cat)
        // A subcategory with no category gets no parent link and is left out of the list.
        save('subcategory', 'admin', 'name=Loose')
        assert run('handler', 'handler.operator.glossary.RestoreRelationship', 'admin') == 'msg: Ok'
        // Only direct parent links (length 1) are compared, ordered by descendant so sub1 comes
        // before sub2.
        assert rows('SELECT ancestor, descendant FROM glossary_tree_path WHERE length = 1 ORDER BY descendant')*.values()*.toList() == [[cat, sub1], [cat, sub2]]

        String html = run('handler', 'handler.operator.glossary.Subcategory', 'admin')
        assert html.contains("<input type='checkbox' class='cat' name='cat' value='${cat}' title='Build &amp; &lt;Roads&gt;' />")
        // Subcategories are listed by name, so Asphalt precedes Bridges although it was saved
        // later.
        assert html.indexOf("value='${sub2}' title='Asphalt'") < html.indexOf("value='${sub1}' title='Bridges'")
        assert !html.contains('Loose')
        // With ismulti=false the cabinet list uses a hidden category input and radio buttons
        // instead of checkboxes.
        String single = run('handler', 'handler.cabinet.glossary.Subcategory', 'client', 'ismulti=false')
        assert single.contains("<input type='hidden' class='cat'") && single.contains("<input type='radio' class='sub'")
    }

    @Test
    void postgre2CsvPrintsAQueryWithAColumnPerCustomField() {
        glossaries()
        lot('A')
        def out = new ByteArrayOutputStream()
        def old = System.out
        // System.out is swapped for a UTF-8 buffer to capture the printed query; the finally block
        // restores it even when an assert fails.
        System.setOut(new PrintStream(out, true, 'UTF-8'))
        try {
            assert run('handler', 'handler.operator.export.Postgre2CSV', 'admin') == 'msg: ok'
            // The buffer gathers the output of both runs, and the plannedsum column is expected
            // twice in it.
            run('main', 'handler.operator.export.Postgre2CSV')
        } finally {
            System.setOut(old)
        }
        String printed = out.toString('UTF-8')
        assert printed.count('("cf_plannedsum".valueasnumber) "s_valueasnumber_cf_plannedsum"') == 2
        // Each custom field is joined under its own quoted alias, matched on docid and field name.
        assert printed.contains('left join custom_fields "cf_status" on "cf_status".docid = m.docid and "cf_status".name = \'status\'')
    }

    @Test
    void importGzOrgSavesOrganisersFromTheRegistryPagesOnce() {
        // The marker in the temp directory changes the importer's answer, as the last call shows;
        // it is deleted first so a leftover file cannot interfere.
        File marker = new File(System.getProperty('java.io.tmpdir'), 'handler-importgz-started.txt')
        marker.delete()
        // Points the importer at the local stub pages.
        System.setProperty('bgz.importgz.url', new File('stubs/goszakup').toURI().toString())
        try {
            save('post', 'admin', 'name=Clerk', 'code=1001', 'ranktext=1')
            // Of the three ids asked for, only one ends as a saved customer.
            assert run('handler', 'handler.operator.importer.ImportGZOrg', 'admin', 'ids=1001,1003,1002') == 'msg: ok saved 1'
            def g = rows("SELECT docid, viewtext FROM glossary WHERE form = 'customer'")
            assert g*.viewtext == ['ГУ Отдел образования']
            def f = rows('SELECT name, value FROM custom_fields_glossary WHERE docid = ?', [g[0].docid]).collectEntries { [it.name, it.value] }
            assert f.code == '1001' && f.iin == '800101300123' && f.bin == '990140000123' && f.email == 'edu@example.kz'
            // The site line goes into the other field, and a normal run leaves no marker file
            // behind.
            assert f.other == 'Сайт: edu.example.kz\n' && !marker.exists()
            assert f.region == 'г. Алматы' && f.fulladdress == 'г. Алматы, ул. Абая, 1'
            // Importing an id already saved saves nothing, so organisers are not duplicated.
            assert run('handler', 'handler.operator.importer.ImportGZOrg', 'admin', 'ids=1001') == 'msg: ok saved 0'
            // With the marker present, the handler gives no message at all.
            marker.text = 'importgz-start'
            assert run('handler', 'handler.operator.importer.ImportGZOrg', 'admin', 'ids=1002') == ''
        } finally {
            marker.delete()
            System.clearProperty('bgz.importgz.url')
        }
    }
}
