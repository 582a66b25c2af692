/*
 * Imports customer glossary records by downloading registry pages over HTTP, pulling label and
 * value pairs out of their HTML with regular expressions, and saving one glossary document per
 * page. A marker file stops overlapping runs: it is read first, created when reading fails, and
 * deleted after the loop ends. Ids come from the comma-separated 'ids' form value, or from a fixed
 * numeric range when that value cannot be read. An id is skipped if a glossary with that code
 * already exists or if its page lacks the organizer label. Otherwise the values collected in one
 * shared map are saved as string fields, and the map is cleared for the next id.
 */
package bgz.handler.operator.importer

import kz.nextbase.script._Glossary
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

class ImportGZOrg extends _DoHandler{

    void doHandler(_Session session, Map<String, String[]> formData, String lang){
        String stfile = new File(System.getProperty('java.io.tmpdir'), 'handler-importgz-started.txt').path
        def cfile = null
        Boolean already_started = false
        // a non-empty marker file means another import is still running
        try {
            String impgz=null
            cfile = new File(stfile)
            // A missing file throws here, and so does an empty one, because readLine returns null
            // and length() then fails. Both cases reach the catch, which writes the marker.
            cfile.withReader{ inp->
                impgz = inp.readLine()
                already_started = impgz.length()>0
                return already_started
            }
        }
        catch(Exception e){
            println(e)
            cfile = new File(stfile)
            // Writing a line into the marker is what makes a concurrent run read a non-empty first
            // line and stop.
            cfile.withWriter {out ->
                out.println('importgz-start')
            }
        }
        if(already_started){
            println('already_started')
            return
        }

        println("importgz-------------- start time: ${new Date()}")
        try {
            String formname	 = 'customer'
            def url_keys = []
            def doc_url
            String stext = '',
                url = ''
            int c = 0,
                docid = 0
            def finder,
                grid_content,
                block_content,
                content_tr,
                pattern_block,
                pattern_data,
                pattern_table,
                pattern_tr,
                pattern_td,
                pattern_organizator,
                doc

            def cdb = session.getCurrentDatabase()

            // Every group is reluctant, so each match ends at the first closing tag that follows.
            // The data pattern captures the bold label as group 1 and the text of the next cell as
            // group 2.
            pattern_block = ~'<div class=\\"points\\">(.*?)</div>'
            pattern_table = ~'<table.*?>(.*?)</table>'
            pattern_data = ~'<b>(.*?)</b>.*?<td>(.*?)</td>'
            pattern_tr = ~'<tr>(.*?)</tr>'
            pattern_td = ~'<td>(.*?)</td>'
            // This is applied with ==~, which has to match the whole page. Line breaks are
            // stripped before the test, so the dots can span all the text, and the test succeeds
            // when the label appears anywhere.
            pattern_organizator = ~'.*?Организатор<br>.*?'

            // Holds the label text as it is shown on the page for each target field. The switch
            // below compares each scraped label against these values.
            def datakey = [
                    'name': 'Наименование на русском языке',
                    'email': 'Электронная почта',
                    'fulladdress': 'Юридический адрес',
                    'region': 'Регион',
                    'phone': 'Телефон',
                    'contactperson': 'ФИО',
                    'requisites': '',
                    'rnn': 'РНН',
                    'iin': 'ИИН',
                    'bin': 'БИН',
                    'kato': 'КАТО',
                    'datereg': 'Дата регистрации',
                    'dlastupdate': 'Дата последнего обновления',
                    'crole': 'Роль участника',
                    'dsgr': 'Дата свидетельства о государственной регистрации',
                    'csize': 'Размерность предприятия'
            ]
            String skey='',
                    sval=''
            String viewtext=''
            // The keys become the string field names of the saved glossary. Each value is reset to
            // '' after a document is written, so no value carries over to the next id.
            def datas = [
                    name: '',
                    email: '',
                    fulladdress: '',
                    region: '',
                    phone: '',
                    contactperson: '',
                    requisites: '',
                    rnn: '',
                    iin:'',
                    bin: '',
                    kato: '',
                    other: '',
            ]

            url = System.getProperty('bgz.importgz.url', 'http://goszakup.gov.kz/app/index.php/ru/subjectreestr/reestr/show/')

            try{
                // A missing 'ids' key throws here, and the catch fills the fixed range instead.
                // Empty pieces are dropped, so "12,,15," yields ['12','15'].
                for(kid in formData.get('ids')[0].split(',')){
                    if(kid!=''){
                        url_keys.add(kid)
                    }
                }
            }
            catch(Exception e){
                for(int i=159872;i<=184532;i++){
                    url_keys.add(i+'')
                }
            }
            println("$url_keys")
            for(def code in url_keys){

                // A non-numeric id throws outside the per-id try blocks, so control goes to the
                // outer catch.
                docid = Integer.parseInt(code)
                print ">>>>>>>>>>> code#number = $docid "

                try {
                    // Looks up an existing glossary by its numeric code field. If the lookup
                    // itself fails, it is only logged and the id is still imported.
                    if(cdb.getGlossaryDocument(formname,'code#number = '+docid)){
                        println(" > Glossary EXIST")
                        continue
                    }
                }
                catch(Exception e){
                    println("\nerror check $code")
                }

                stext = ''
                println("grab > ${url}${code}")

                try {
                    doc_url = new URL("${url}${code}")
                    doc_url.withReader { reader ->
                        stext += reader.text
                    }
                    doc_url = null

                    // Line breaks are removed first so that the single-line patterns below can
                    // match content that spanned several source lines.
                    stext = (stext=~/(\n|\r\n)/).replaceAll('')
                    stext = (stext=~/(^\s+)|(\s+$)/).replaceAll('')
                    // Encodes with the platform default charset, then decodes those bytes as
                    // UTF-8.
                    stext = new String(stext.getBytes (), "UTF-8")
                }
                catch(Exception e){
                    e.printStackTrace()
                    // A download failure skips this id and moves on to the next one.
                    continue
                }


                if((stext ==~ pattern_organizator)==false){
                    println("******** NO ORGANIZATOR ROLE ${pattern_organizator}. break id $code")
                    continue
                }

                try{

                    (stext =~ pattern_block).each{ block->
                        (block[0] =~ pattern_tr).each { tr->
                            finder = (tr[0] =~ pattern_data)
                            // Rows with no bold label cell leave finder empty, so finder[0]
                            // throws. The exception is logged and the row is skipped.
                            try{
                                skey = "${finder[0][1]}"
                                sval = "${finder[0][2]}"

                                // Trims the value, then turns <br> into newlines and &nbsp; into
                                // plain spaces.
                                sval = (sval=~/(^\s+)|(\s+$)/).replaceAll('')
                                sval=sval.replaceAll('<br>','\n')
                                sval=sval.replaceAll('&nbsp;',' ')

                                println("${skey} --- ${sval}")

                                // Groovy switch uses isCase, which means string equality with each
                                // label. The labels for the dates, the role and the size are
                                // matched only so they are ignored. Any other label with a
                                // non-empty value is appended to other as a "label: value" line.
                                switch(skey){
                                    case datakey.name: datas.name = sval; break
                                    case datakey.email: datas.email = sval; break
                                    case datakey.fulladdress: datas.fulladdress = sval; break
                                    case datakey.region: datas.region = sval; break
                                    case datakey.phone: datas.phone = sval; break
                                    case datakey.contactperson: datas.contactperson = sval; break
                                    case datakey.requisites: datas.requisites = sval; break
                                    case datakey.rnn: datas.rnn = sval; break
                                    case datakey.iin: datas.iin = sval; break
                                    case datakey.bin: datas.bin = sval; break
                                    case datakey.kato: datas.kato = sval; break
                                    case datakey.datereg: null; break
                                    case datakey.dlastupdate: null; break
                                    case datakey.crole: null; break
                                    case datakey.dsgr: null; break
                                    case datakey.csize: null; break
                                    default : if(sval.length()>0) datas.other+="${skey}: ${sval}\n"; break
                                }
                            }
                            catch(Exception e){
                                println("1 err: $e")
                            }

                        }
                        println('pattern_block-------------------------------')
                    }


                    // The scraped name becomes the view text and is capped at 512 characters.
                    viewtext = "${datas.name}"
                    println("$viewtext")

                    try{

                        String tval = ''

                        doc = new _Glossary(cdb)
                        doc.setForm(formname)

                        // The page id is stored as the numeric code field, which is the field the
                        // existence check searches on.
                        doc.addNumberField('code',docid)

                        if(viewtext.length()>512){
                            viewtext = viewtext.substring(0,512)
                        }

                        doc.setViewText(viewtext)

                        //field prepare
                        datas.each{k,v->
                            tval = v.replaceAll('<','[').replaceAll('>',']')

                            if(tval.length()>512){
                                tval = tval.substring(0,512)
                            }

                            doc.addStringField(k,tval)

                            datas[k] = ''
                        }

                        // Counts only the documents whose save returns true. A failed save is
                        // logged and the loop continues.
                        if(doc.save('observer')) {
                            c++
                            println("***************  SAVE ${code}  ***************")
                        }
                        else {
                            println("***************  NOT SAVE ${code}")
                        }
                    }
                    catch(Exception e){
                        println("*************** ERROR DOC PROCESS ${code}")
                    }
                }
                catch(Exception e){
                    println("1 err: $e")
                }

            }
            println("WAS SAVED $c")

            println("importgz------------- end time: ${new Date()}")
            try{
                // Deleting the marker lets the next run start. A failed delete is silently
                // ignored.
                cfile.delete()
            }
            catch(Exception e){

            }
            msgBox("ok saved $c")
        }
        catch(Exception e){
            try{
                // Writes the error text into the marker. Its first line is then non-empty, so
                // later runs stop until the file is cleared.
                cfile.withWriter {out ->
                    out.println("$e")
                }
            }
            catch(Exception e2){

            }
            print("\n0 err: ")
            e.printStackTrace()
            // Reports the error to the user after the stack trace has been printed.
            msgBox("error: $e")
        }
    }
}
