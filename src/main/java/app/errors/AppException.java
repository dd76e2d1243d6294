/*
 * Checked exception for app errors; the one-argument constructor checks that its message is not
 * null.
 */
package app.errors;

import app.checks.Checks;

public final class AppException extends Exception {
    public AppException(String str) {
        super(str);
        Checks.checkParameter(str, "message");
    }

    public AppException() {
    }

    public AppException(String message, int code) {
        super(message);
    }
}
