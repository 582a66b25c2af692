/*
 * Builds the hidden form fields for the current user's cabinet profile page. doProcess searches
 * for a 'recipient' document whose lgn equals the session user ID and whose psw is not empty, then
 * copies its org, name, email, phone and contract end date into hidden inputs. It wraps these in a
 * CDATA datahtml tag and sets that as the page content. If no document matches, it emits a demo
 * org value and blank fields instead.
 */
package bgz.page.cabinet.user

import kz.flabs.appenv.AppEnv
import kz.nextbase.script._Session
import kz.nextbase.script._Tag
import kz.nextbase.script._WebFormData
import kz.nextbase.script._XMLDocument
import kz.nextbase.script.events._DoScript

class UserProfile extends _DoScript {

	@Override
	public void doProcess(_Session session, _WebFormData formData, String lang){
		try {
			def cdb = session.getCurrentDatabase()
			def docs = null
			def doc = null
			String sf
			String html
			int docsCount = 0
			
			sf = "form = 'recipient' and lgn = '" + session.getCurrentUserID() + "' and psw != ''"
			html = ""
			docs = cdb.getDocsCollection(sf, 0, 1)
			docsCount = docs.getCount()
			if (docsCount != 0){
				doc = docs.getNthDocument(0)
				// Double and single quotes become entities so a value such as O'Neil cannot end
				// the value attribute early; contractenddate is inserted as is.
				String orgname = doc.getValueString("org").replace('"', "&quot;").replace("'", "&apos;")
				String clientname = doc.getValueString("name").replace('"', "&quot;").replace("'", "&apos;")
				String email = doc.getValueString("email").replace('"', "&quot;").replace("'", "&apos;")
				String phone = doc.getValueString("phone").replace('"', "&quot;").replace("'", "&apos;")
				String contractenddate = doc.getValueString("contractenddate")
				html = 
					"<input type=\"hidden\" name=\"org\" value=\"" + orgname + "\" />\n" +
					"\t\t\t\t\t\t  <input type=\"hidden\" name=\"name\" value=\"" + clientname + "\" />\n" +
					"\t\t\t\t\t\t  <input type=\"hidden\" name=\"email\" value=\"" + email + "\" />\n" +
					"\t\t\t\t\t\t  <input type=\"hidden\" name=\"phone\" value=\"" + phone + "\" />\n" +
					"\t\t\t\t\t\t  <input type=\"hidden\" name=\"contractenddate\" value=\"" + contractenddate + "\" />"
			} else {
				// no matching recipient: demo placeholder values
				html = 
					"<input type=\"hidden\" name=\"org\" value=\"%Demo%\" />\n" +
					"\t\t\t\t\t\t  <input type=\"hidden\" name=\"name\" value=\"\" />\n" +
					"\t\t\t\t\t\t  <input type=\"hidden\" name=\"email\" value=\"\" />\n" +
					"\t\t\t\t\t\t  <input type=\"hidden\" name=\"phone\" value=\"\" />\n" +
					"\t\t\t\t\t\t  <input type=\"hidden\" name=\"contractenddate\" value=\"\" />"
			}

			// CDATA makes the input markup literal text in the XML instead of parsed child
			// elements.
			def tag = new _Tag("datahtml" , "<![CDATA[" + html + "]]>")
			def xml = new _XMLDocument(tag)
			setContent(xml)
		} catch (Exception e) {
			// After logging, the page still gets a datahtml tag, here holding the text error.
			AppEnv.logger.errorLogEntry("$e")
			e.printStackTrace()
			def tag = new _Tag("datahtml", "error")
			def xml = new _XMLDocument(tag)
			setContent(xml)
		}
		return
	}
}
