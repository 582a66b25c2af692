/*
 * Reuses the operator GlobalMessage handler unchanged in the cabinet package, adding no members or
 * overrides.
 */
package bgz.handler.cabinet

public class GlobalMessage extends bgz.handler.operator.GlobalMessage {

}
