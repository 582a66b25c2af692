/*
 * Reuses the operator glossary Subcategory handler under the cabinet package, inheriting all
 * behaviour unchanged.
 */
package bgz.handler.cabinet.glossary

class Subcategory extends bgz.handler.operator.glossary.Subcategory {

}
