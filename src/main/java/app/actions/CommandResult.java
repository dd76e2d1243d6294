/*
 * The outcome of one host command: a message for the host and whether it worked.
 */
package app.actions;

public final class CommandResult {
    public final String message;
    public final boolean ok;

    public CommandResult(String message, boolean ok) {
        this.message = message;
        this.ok = ok;
    }
}
