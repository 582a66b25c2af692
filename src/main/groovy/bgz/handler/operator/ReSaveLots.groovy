/*
 * Rebuilds the display fields of lot documents that match a fixed query. For each matching ID it
 * loads the document, resolves its glossary references to names, composes a multi-line view text
 * with extra view-text entries, a view date and a view number, then saves it as "[observer]".
 * Saved documents are counted and the count is shown in a message box; the first exception ends
 * the run and is logged.
 */
package bgz.handler.operator

import kz.flabs.appenv.AppEnv
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

public class ReSaveLots extends _DoHandler {

  @Override
  public void doHandler(_Session session, Map<String, String[]> formData, String lang) {

/*
перевыставление лотов

*/

    try {

      def db = session.getCurrentDatabase()

      def docs = null
      def doc = null
      def gdoc = null
      Integer c = 0

      Set complexUserID = ["[observer]"]

      String plannedsum = null
      String sumintenderdocumentation = null

      String vcategory = null
      String vsubcategory = null
      String vpurchasemethod = null
      String vcustomer = null
      String vdeliveryregion = null

      // Only lots whose viewtext3 is '-' and that pass the registration-date bound are fetched,
      // queried under the observer identity.
      docs = db.getAllDocumentsIDsByCondition("form = 'lot' and viewtext3 = '-' and regdate > '17-04-2013'", 896, complexUserID, "[observer]")
      println "*** size: " + docs.size()
      if(docs.size()) {

        docs.each {
          doc = db.getDocumentByID(it)

          // Each reference field holds a glossary ID as a string, and Integer.valueOf throws on
          // empty or non-numeric text, ending the whole loop.
          gdoc = db.getGlossaryDocument(Integer.valueOf(doc.getValueString("category")))
          vcategory = gdoc.getValueString("name")
          gdoc = db.getGlossaryDocument(Integer.valueOf(doc.getValueString("subcategory")))
          vsubcategory = gdoc.getValueString("name")
          gdoc = db.getGlossaryDocument(Integer.valueOf(doc.getValueString("purchasemethod")))
          vpurchasemethod = gdoc.getValueString("name")
          //сокращаем способ закупки до заглавных первых букв слов
          def v2purchasemethod = vpurchasemethod.split(" ")
          // Words are taken from single-space splits, e.g. "open tender procedure" becomes "OTP";
          // an empty word from doubled spaces makes it[0] throw.
          vpurchasemethod = ""
           v2purchasemethod.each{
             vpurchasemethod = vpurchasemethod + it[0].toUpperCase()
           }
           gdoc = db.getGlossaryDocument(Integer.valueOf(doc.getValueString("customer")))
           vcustomer = gdoc.getValueString("name")
          gdoc = db.getGlossaryDocument(Integer.valueOf(doc.getValueString("deliveryregion")))
          vdeliveryregion = gdoc.getValueString("name")
          plannedsum = doc.getValueString("plannedsum")
          sumintenderdocumentation = doc.getValueString("sumintenderdocumentation")

          // A flag of '1' replaces the amount with a fixed phrase.
          if('1'.equals(sumintenderdocumentation)) {
            plannedsum = "в конкурсной документации"
          }


          def viewtext = "${doc.getValueString('vn')}: ${doc.getValueString('name')}. (сумма: ${plannedsum} / ${vpurchasemethod}); \n"
          viewtext += "${vcustomer}; \n${vdeliveryregion}; \n(${vcategory} / ${vsubcategory});"
          viewtext += " \n${doc.getValueString('enddate')}"


          doc.setViewText(viewtext)
          // The 256-character cut applies only to this extra entry; the full name stays in the
          // main view text.
          if(vcustomer.length() > 256){
            vcustomer = vcustomer.substring(0, 256)
          }
          doc.addViewText(vcustomer)
          doc.addViewText(vpurchasemethod)
          doc.addViewText(vdeliveryregion)

          doc.setViewDate(doc.getValueDate("enddate"))

          // Digits are kept and joined, e.g. "L-12/3" gives 123; a vn without digits throws
          // NumberFormatException.
          doc.setViewNumber(Integer.valueOf(doc.getValueString("vn").replaceAll("[^0-9]","")))

          doc.save("[observer]")
          println c
          c++
        }
      }

      // c counts saved documents.
      msgBox(" end: c = ${c} ")

    } catch (Exception e) {
      AppEnv.logger.errorLogEntry("${e}")
      e.printStackTrace()
      msgBox(" error ")
    }

  }

}
