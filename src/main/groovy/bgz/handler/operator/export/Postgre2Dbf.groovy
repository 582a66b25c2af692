/*
 * Declares an empty class with no fields or methods in the export handler package.
 */
package bgz.handler.operator.export

class Postgre2Dbf {


}
