/*
 * Exception with the fixed message "Recoverable error." and error code 13, carrying an email,
 * token and AuthCredential for the caller.
 */
package app.auth3;

import com.google.firebase.auth.AuthCredential;

public final class RecoverableAuthException extends Exception {
    public final int errorCode;

    public final String email;
    public final String token;
    public final AuthCredential credential;

    public RecoverableAuthException(String email, String token,
                                    AuthCredential credential) {
        super("Recoverable error.");
        this.errorCode = 13;

        this.email = email;
        this.token = token;
        this.credential = credential;
    }
}
