/*
 * Builds a Smart Lock credential from a Firebase user. The credential's identifier is the user's
 * email, or the phone number when there is no email. It carries the password when one is given,
 * and otherwise the account type.
 */
package app.credentials;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.firebase.auth.FirebaseUser;

public abstract class CredentialFactory {
    public static Credential buildCredential(FirebaseUser user, String password, String accountType) {
        String email = user.getEmail();
        String phoneNumber = user.getPhoneNumber();
        Uri photoUri = user.getPhotoUrl() == null ? null : Uri.parse(user.getPhotoUrl().toString());
        // Returns null when the user has neither an email nor a phone number, or when both the
        // password and the account type are null.
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phoneNumber)) {
            return null;
        }
        if (password == null && accountType == null) {
            return null;
        }
        Credential.Builder builder = new Credential.Builder(TextUtils.isEmpty(email) ? phoneNumber : email)
                .setName(user.getDisplayName())
                .setProfilePictureUri(photoUri);
        if (TextUtils.isEmpty(password)) {
            builder.setAccountType(accountType);
        } else {
            builder.setPassword(password);
        }
        return builder.build();
    }
}
