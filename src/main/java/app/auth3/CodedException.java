/*
 * Exception carrying an integer error code. The constructors without a message look up the text
 * for the code in ErrorMessages; the others take the message explicitly.
 */
package app.auth3;

import app.error.ErrorMessages;

public class CodedException extends Exception {

    public final int code;

    public CodedException(int code) {
        this(code, ErrorMessages.messageFor(code));
    }

    public CodedException(int code, Throwable t) {
        this(code, ErrorMessages.messageFor(code), t);
    }

    public CodedException(int code, String message) {
        super(message);
        this.code = code;
    }

    public CodedException(int code, String message, Throwable t) {
        super(message, t);
        this.code = code;
    }
}
