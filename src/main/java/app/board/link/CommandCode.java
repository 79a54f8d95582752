/*
 * Fixed command strings for reading firmware and product version and for switching the board's
 * command parser on and off.
 */
package app.board.link;

/** Board commands that are not settings: "?" reads, "!" writes a value. */
public enum CommandCode {
    VERSION("?V"),
    PRODUCT_VERSION("?R"),
    ENABLE_COMMAND_PARSER("!1P"),
    DISABLE_COMMAND_PARSER("!0P");

    public final String command;

    CommandCode(String command) {
        this.command = command;
    }
}
