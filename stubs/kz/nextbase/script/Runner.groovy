/* Stand-in for the document platform that the bgz scripts run in (not the real platform): the host runner. */
package kz.nextbase.script

import kz.flabs.dataengine.Database
import kz.nextbase.script.events._FormQuerySave
import kz.nextbase.script.struct._Employer

/**
 * Plays the host's part on the stand-in's database:
 *   init                                       (main creates the schema before every command)
 *   save FORM USER field=value ... [docid=N]   (FORM: employer, lot, recipient, recipient/cabinet, a glossary form)
 *   handler CLASS USER key=value ...           (CLASS under bgz, e.g. handler.operator.lot.Payment)
 *   page CLASS USER key=value ...
 *   schedule CLASS
 *   main CLASS args ...
 * A field or key given twice is a list.
 */
class Runner {
    static final String LANG = 'RUS'
    /** Fields that the scripts' SQL reads as glossary ids, numbers or dates; the others (and numbers mistyped) are text; blank glossary ids and dates are left out, as an empty field is. */
    static final List<String> GLOSSARY_FIELDS = ['category', 'subcategory', 'purchasemethod', 'customer', 'deliveryregion', 'winner', 'reasoncancellation']
    static final List<String> NUMBER_FIELDS = ['plannedsum', 'summin', 'summax', 'excludecontainstags', 'trackresults', 'sourceurl-exclude',
                                               'asdeleted', 'contractautodeactivated', 'sourceurlopencounter']
    static final List<String> DATE_FIELDS = ['enddate', 'contractenddate', 'closingdatetime', 'lastmailingnewtime', 'lastmailingresulttime']

    static void main(String[] args) {
        if (!args) {
            System.err.println('usage: init | save FORM USER k=v... | handler CLASS USER k=v... | page CLASS USER k=v... | schedule CLASS | main CLASS args...')
            System.exit(2)
        }
        try {
            Database.INSTANCE.init()
            println run(args as List)
        } catch (Exception e) {
            System.err.println('error: ' + e)
            System.exit(1)
        }
    }

    static String run(List<String> args) {
        switch (args[0]) {
            case 'init':
                return 'ok'
            case 'save':
                return save(args[1], args[2], pairs(args.drop(3)))
            case 'handler':
                def handler = script(args[1])
                handler.doHandler(new _Session(args[2]), pairs(args.drop(3)), LANG)
                return handler.messages.join('\n')
            case 'page':
                def page = script(args[1])
                page.doProcess(new _Session(args[2]), new _WebFormData(pairs(args.drop(3))), LANG)
                return page.toXML()
            case 'schedule':
                return String.valueOf(script(args[1]).doHandler(new _Session('scheduler'), LANG))
            case 'main':
                scriptClass(args[1]).main(args.drop(2) as String[])
                return ''
        }
        throw new IllegalArgumentException('unknown command: ' + args[0])
    }

    static Map<String, String[]> pairs(List<String> args) {
        Map<String, List<String>> values = new LinkedHashMap<String, List<String>>()
        args.each { String a ->
            int i = a.indexOf('=')
            if (i < 1) {
                throw new IllegalArgumentException('expected key=value: ' + a)
            }
            values.get(a.substring(0, i), []).add(a.substring(i + 1))
        }
        return values.collectEntries { k, v -> [k, v as String[]] }
    }

    static Class scriptClass(String name) {
        return Class.forName(name.startsWith('bgz.') ? name : 'bgz.' + name)
    }

    static def script(String name) {
        return scriptClass(name).newInstance()
    }

    /** Makes or loads the document, runs the form's QuerySave, saves it and gives its docid, or gives the message. */
    static String save(String form, String user, Map<String, String[]> data) {
        def session = new _Session(user)
        def db = session.currentDatabase
        String[] docid = data.remove('docid')
        String name = form == 'recipient/cabinet' || ['employer', 'lot', 'recipient'].contains(form) ? form.replace('/', '.') : 'glossary.' + form
        Class querySave = null
        try {
            querySave = scriptClass('form.' + name + '.QuerySave')
        } catch (ClassNotFoundException ignored) {
        }
        def doc = form == 'employer' ? new _Employer(session.getStructure()) :
                name.startsWith('glossary.') ? new _Glossary(db) : new _Document(db)
        if (docid) {
            if (db.load(doc, Integer.parseInt(docid[0])) == null) {
                return 'no document ' + docid[0]
            }
        } else {
            doc.form = form.replaceFirst('/.*', '')
        }
        if (querySave != null && _FormQuerySave.isAssignableFrom(querySave)) {
            def qs = querySave.newInstance()
            qs.doQuerySave(session, doc, new _WebFormData(data), LANG)
            if (qs.saveStopped) {
                return qs.message ?: 'not saved'
            }
        } else {
            data.each { String k, String[] v -> fill(doc, k, v as List) }
            String msg = querySave == null ? null : form == 'recipient' ? querySave.doQuerySave(session, doc, false) : querySave.doQuerySave(session, doc)
            if (msg != null) {
                return msg
            }
            if (querySave == null) {
                doc.viewText = doc.getValueString('name')
            }
        }
        doc.save(user)
        return String.valueOf(doc.docID)
    }

    static void fill(doc, String name, List<String> values) {
        if (GLOSSARY_FIELDS.contains(name) || DATE_FIELDS.contains(name)) {
            values = values.findAll { it.trim() }
            if (!values) {
                return
            }
        }
        if (GLOSSARY_FIELDS.contains(name)) {
            doc.addGlossaryField(name, values)
        } else if (NUMBER_FIELDS.contains(name) && values.every { it.trim().isNumber() }) {
            doc.addField(name, _Document.NUMBER, values.collect { new BigDecimal(it.trim()) })
        } else if (DATE_FIELDS.contains(name)) {
            doc.addField(name, _Document.DATE, values.collect { String v ->
                _Helper.convertStringToDate(v) ?: { throw new IllegalArgumentException('not a date: ' + v) }()
            })
        } else {
            doc.addField(name, _Document.TEXT, values)
        }
    }
}
