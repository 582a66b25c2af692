/*
 * Reattaches glossary subcategories to their category documents, using the first category value as
 * the parent id, and shows Ok when all are saved or error after logging a failure.
 */
package bgz.handler.operator.glossary

import kz.flabs.appenv.AppEnv
import kz.flabs.dataengine.IDBConnectionPool
import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

import java.sql.Connection
import java.sql.ResultSet
import java.sql.Statement

class RestoreRelationship extends _DoHandler {

    private IDBConnectionPool dbPool
    private Connection connection
    private ResultSet resultSet
    private Statement statement

    RestoreRelationship() {

    }

    void doHandler(_Session session, Map<String, String[]> formData, String lang) {
        try {
            def db = session.getCurrentDatabase()
            def gloss = db.getGlossaryDocs("","form = 'subcategory'")
            // link each subcategory to the category it refers to
            gloss.each{
                // Entries whose category list is missing or empty are left untouched.
                if(it.getValueGlossary("category") && !it.getValueGlossary("category").isEmpty()){
                    // Only the first category value counts; a non-numeric one throws, skipping
                    // later entries while earlier saves stay.
                    it.setParentDocID(Integer.valueOf(it.getValueGlossary("category").get(0)))
                    it.setParentDocType(8)
                    it.save("[observer]")
                }
            }
            msgBox("Ok")
        }catch (Exception e){
            AppEnv.logger.errorLogEntry("${e}")
            e.printStackTrace()
            msgBox("error")
        }
    }


}
