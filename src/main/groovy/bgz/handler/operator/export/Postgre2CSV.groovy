/*
 * Generates PostgreSQL export SQL instead of running it. doHandler and main set a JDBC URL and
 * target folder, then call exportCustomFields, which prints one query spreading every custom field
 * into its own column. The export methods open a connection into the shared sql field, get table
 * names (from the public schema or the single name given), and pass them to exportTables, which
 * writes one COPY command per table to a text file. getTableNames and exportCustomFields use sql,
 * so a connection must be opened before them.
 */
package bgz.handler.operator.export

import groovy.sql.Sql

import kz.nextbase.script._Session
import kz.nextbase.script.events._DoHandler

import org.apache.commons.io.FileUtils

class Postgre2CSV extends _DoHandler{
	protected Sql   sql
	private static final String  DFLT_FILE_EXT 			= ".csv"
	/**
	 * The first %s is the table and the second is the file path; a COPY ... TO file runs on the
	 * database server, so the path refers to that server's disk.
	 */
	private static final String  SQL_CMD_TABLE_EXPORT 	= "COPY (SELECT * FROM %s) TO '%s' WITH CSV HEADER;"
	private static final String  SQL_SELECT_TABLE_NAMES = """
		SELECT
			DISTINCT(table_name)
		FROM
			information_schema.tables
		WHERE
			table_schema='public' AND
			table_name <> 'custom_fields'"""
	private def tableNames
	private String  exportPath = "./"
	private String  jdbcUrl
	
	public Postgre2CSV(){
	}

	public Postgre2CSV(String jdbcUrl, def exportPath){
		this.jdbcUrl = jdbcUrl
		this.exportPath = exportPath
	}
	@Override
	public void doHandler(_Session _session,
		Map<String, String[]> formData, String lang) {
		String jdbcUrl = System.getProperty('bgz.db.url', "jdbc:postgresql://localhost/BGZ?user=postgres&password=CHANGE_ME")
		String expPath = "/tmp"
		// инициализация
		this.jdbcUrl = jdbcUrl
		this.exportPath = expPath
		exportCustomFields()
		
		
		msgBox("ok")
	}

	/**
	 * Works only after export() has set sql; on an error it prints the trace and returns the names
	 * collected so far, possibly an empty list.
	 */
	public def getTableNames(){
		def names = []
		try {
			sql.eachRow(SQL_SELECT_TABLE_NAMES){
				names.add(it["table_name"])
			}
		} catch (Exception e) {
			e.printStackTrace()
		}
		return names
	}

	public def export() {
		try {
			sql = Sql.newInstance(this.jdbcUrl)
			this.tableNames = getTableNames()
			exportTables(this.tableNames)
		} catch (Exception e) {
			e.printStackTrace()
		}
		finally{
			sql?.close()
		}
	}
	/**
	 * Skips the information_schema lookup and exports only the given table.
	 */
	public def export(String tableName) {
		try {
			sql = Sql.newInstance(this.jdbcUrl)
			this.tableNames = [tableName]
			exportTables(this.tableNames)
		} catch (Exception e) {
			e.printStackTrace()
		}
		finally{
			sql?.close()
		}
	}
	// Collects the COPY commands for the given tables and writes them to a file instead of running them
	public def exportTables(def tableNames) {
		println("start export tables: "+tableNames)
		String commands = ""
		try {
			tableNames.each{ tableName ->
				String fileName = this.exportPath+"/"+tableName+DFLT_FILE_EXT
				def	sqlQueryCmdTableExport = String.format(Postgre2CSV.SQL_CMD_TABLE_EXPORT, tableName, fileName)
				commands += sqlQueryCmdTableExport + "\n"
				println("*** export complite, cmd: "+ sqlQueryCmdTableExport)
			}
			File f = new File(this.exportPath, 'csv-cmd.txt')
			// Commands are newline-separated; an empty table list writes an empty file.
			return FileUtils.writeStringToFile(f, commands)
		} catch (Exception e) {
			return e.printStackTrace()
		}
	}
	// Builds and prints a query that joins every custom field of a document as a separate column
	public def exportCustomFields(){
		sql = Sql.newInstance(this.jdbcUrl)
		final String SQL_CF_NAMES = "SELECT name FROM custom_fields GROUP BY name ORDER BY name;"
		final String SQL_CF_INFO = "SELECT * FROM custom_fields WHERE name = ? LIMIT 1;"
		// Maps a custom field's type code to the custom_fields column that holds its value.
		def 		cfDataTypes = [
			1: "value",
			2: "valueasdate",
			3: "valueasnumber",
			8: "valueasglossary",
		]
		def         cfNames = []
		def         rows = null
		def			cfInfo = null
		Integer		i = 0
		String 		comma = ","
		sql.eachRow(SQL_CF_NAMES) {
			cfNames.add(it["name"])
		}
		Integer		cfnlen = cfNames.size()
		String sqlQuerySelect = """SELECT
  m.docid,
"""
		String sqlQueryFrom = """  maindocs m
"""
		
		cfNames.each {
			// The name came from custom_fields, so at least one row exists; that sample row
			// supplies the field's type.
			rows = sql.rows(SQL_CF_INFO, [it])
			cfInfo = rows[0]
			// Drops the comma after the last field, e.g. with three names the third pass has i = 2
			// and 3 <= 3.
			if(cfnlen <=  i + 1) comma = ""
			// For name author of type 1 this appends ("cf_author".value) "s_value_cf_author".
			sqlQuerySelect += "  (\"cf_"+cfInfo["name"]+"\"."+cfDataTypes[cfInfo["type"]]+") \"s_"+cfDataTypes[cfInfo["type"]]+"_cf_"+cfInfo["name"]+"\""
			sqlQuerySelect += comma+"\n"
			// Each field gets its own join alias, matched on both docid and name.
			sqlQueryFrom +="""  left join custom_fields "cf_"""+cfInfo["name"]+"""" on "cf_"""+cfInfo["name"]+"""".docid = m.docid and "cf_"""+cfInfo["name"]+"""".name = '"""+cfInfo["name"]+"""'
"""
			i++
		}
		sql.close()
		
		return println(sqlQuerySelect + " FROM\n"+sqlQueryFrom)
	}

	/**
	 * Runs only the custom-field query generation.
	 */
	public static void main(String... args) {
		try {
			String jdbcUrl = System.getProperty('bgz.db.url', "jdbc:postgresql://localhost/BGZ?user=postgres&password=CHANGE_ME")
			String expPath = "c:/temp/bgz"
			Postgre2CSV exporter = new Postgre2CSV(jdbcUrl, expPath)
			exporter.exportCustomFields()
			println("*************")
		} catch (Exception e) {
			e.printStackTrace()
		}
	}

}
