// Stand-in for FirebaseUI Auth's KickoffActivity, the sign-in screen: a plain screen with a name
// and an e-mail field and two buttons. Confirming signs that user into the FirebaseAuth stand-in
// and returns RESULT_OK; cancelling (or Back) returns RESULT_CANCELED and signs nobody in.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class KickoffActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText name = new EditText(this);
        name.setHint("Name");
        EditText email = new EditText(this);
        email.setHint("E-mail");
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> confirm(name.getText().toString(), email.getText().toString()));
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> cancel());
        layout.addView(name);
        layout.addView(email);
        layout.addView(signIn);
        layout.addView(cancel);
        setContentView(layout);
    }

    /** The same e-mail always gives the same uid. */
    public void confirm(String displayName, String email) {
        // No field is checked, so an empty name or e-mail still signs a user in, unlike the
        // library's screens, which validate the e-mail first.
        String uid = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser(uid, displayName, email));
        setResult(RESULT_OK);
        finish();
    }

    public void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
