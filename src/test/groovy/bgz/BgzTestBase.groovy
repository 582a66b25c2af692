package bgz

import groovy.sql.Sql
import kz.flabs.dataengine.Database
import kz.nextbase.script.Runner
import kz.nextbase.script._MailAgent
import org.junit.Before
import org.junit.BeforeClass

import java.sql.Connection

/** Runs the jobs through the host runner on an emptied test database (bgz.db.url of the pom). */
abstract class BgzTestBase {
    /** Glossary ids and the operator of the data that most tests start from. */
    Map<String, Integer> ids = [:]

    @BeforeClass
    static void createSchema() {
        Database.INSTANCE.init()
    }

    @Before
    void emptyDatabase() {
        sql('TRUNCATE maindocs, glossary, users, counters RESTART IDENTITY CASCADE')
        _MailAgent.outbox.deleteDir()
    }

    static String run(String... args) {
        return Runner.run(args as List)
    }

    /** Saves through the runner and gives the new docid; fails with the form's message. */
    static int save(String... args) {
        String result = run((['save'] + (args as List)) as String[])
        assert result.isInteger(): result
        return result as int
    }

    static List rows(String query, List params = []) {
        return (List) Database.INSTANCE.withConnection { Connection c -> new Sql(c).rows(query, params) }
    }

    static void sql(String statement, List params = []) {
        Database.INSTANCE.withConnection { Connection c -> new Sql(c).execute(statement, params) }
    }

    /** The value of a document's field as the scripts' SQL reads it. */
    static def field(int docid, String name, String column = 'value') {
        List r = rows('SELECT ' + column + ' FROM custom_fields WHERE docid = ? AND name = ?', [docid, name])
        return r ? r[0][0] : null
    }

    static List<String> mails() {
        File[] files = _MailAgent.outbox.listFiles()
        return files == null ? [] : files.sort { it.name }.collect { it.getText('UTF-8') }
    }

    static String inDays(int days) {
        return new Date(System.currentTimeMillis() + days * 86400000L).format('dd.MM.yyyy')
    }

    /** An operator with the given roles, as the employer form makes one. */
    static int operator(String userid, List<String> roles, String email = null) {
        return save((['employer', 'admin', 'userid=' + userid, 'post=1', 'shortname=' + userid, 'fullname=' + userid,
                      'email=' + (email ?: userid + '@example.kz'), 'password=pw-' + userid] + roles.collect { 'role=' + it }) as String[])
    }

    /** The admin operator and one entry of each glossary that a lot refers to. */
    void glossaries() {
        operator('admin', ['admin', 'lotEditor', 'mailing', 'payment', 'controllerMailing', 'resetLotStatus', 'delete'])
        ids.category = save('category', 'admin', 'name=Строительство')
        ids.subcategory = save('subcategory', 'admin', 'name=Дороги', 'category=' + ids.category)
        ids.purchasemethod = save('purchasemethod', 'admin', 'name=Открытый конкурс', 'shortname=ОК')
        ids.customer = save('customer', 'admin', 'name=Акимат', 'code=101')
        ids.region = save('region', 'admin', 'name=Алматы')
    }

    /** The defaults, less the keys given in more, then more. */
    static String[] overriding(List<String> defaults, String[] more) {
        List<String> keys = (more as List).collect { it.substring(0, it.indexOf('=')) }
        return (defaults.findAll { !keys.contains(it.substring(0, Math.max(it.indexOf('='), 0))) } + (more as List)) as String[]
    }

    int lot(String name, String... more) {
        return save(overriding(['lot', 'admin', 'name=' + name, 'category=' + ids.category, 'subcategory=' + ids.subcategory, 'method=goods',
                      'purchasemethod=' + ids.purchasemethod, 'customer=' + ids.customer, 'deliveryregion=' + ids.region,
                      'plannedsum=1500000', 'sourceurl=http://tenders.example.kz/' + name.hashCode(), 'enddate=' + inDays(10),
                      'sumintenderdocumentation=0'], more))
    }

    int recipient(String org, String... more) {
        return save(overriding(['recipient', 'admin', 'org=' + org, 'name=Иван', 'email=client@example.kz', 'phone=123',
                          'contractenddate=' + inDays(30), 'mailingmode=auto'], more))
    }
}
