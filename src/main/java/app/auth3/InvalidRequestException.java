/*
 * Exception wrapping the AuthRequest that was rejected, with the message ErrorMessages gives for
 * code 5.
 */
package app.auth3;

import androidx.annotation.NonNull;

import app.error.ErrorMessages;

public final class InvalidRequestException extends Exception {

    public final AuthRequest request;

    public InvalidRequestException(@NonNull AuthRequest request) {
        super(ErrorMessages.messageFor(5));
        this.request = request;
    }
}
