/*
 * Reuses the operator ProviderMailingNew handler for the cabinet package, adding nothing of its
 * own.
 */
package bgz.handler.cabinet.mailing

class ProviderMailingNew extends bgz.handler.operator.mailing.ProviderMailingNew {

}
