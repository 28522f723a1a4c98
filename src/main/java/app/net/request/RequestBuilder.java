/*
 * Builds a command request for the app's API. The constructor fills the common params and the URL,
 * addCredentials adds ids and a signature, and sendPost posts every param to url.
 */
package app.net.request;

import android.content.Context;

import com.mideto.android.R;

import java.security.SecureRandom;
import java.util.HashMap;

import app.data.AppUtils;
import app.common.HttpHelper;

public abstract class RequestBuilder extends ExecutorTask {
    public final HashMap<String, String> params = new HashMap<>(16);
    public final String url;

    public final String sendPost() { return HttpHelper.sendRequest(this.url, null, this.params, null, "POST"); }

    public RequestBuilder(Context ctx, String cmd, boolean ssl) {
        this.params.put("os", ctx.getString(R.string.os));
        this.params.put("package", ctx.getPackageName());
        this.params.put("version", "4.4.9");
        this.params.put("feature", AppUtils.getSettingsStore(ctx).prime.getDisplayValue());
        this.params.put("command", cmd);
        String u = ctx.getString(R.string.url_api, cmd);
        this.url = ssl ? u.replace("http://", "https://") : u;
    }

    public final void putParam(Object obj, String key) {
        this.params.put(key, String.valueOf(obj));
    }

    /**
     * Converts the numeric pid to text and passes the arguments to addCredentials in its order.
     */
    public final void addCredentialsWithCode(int pid, String uid) {
        addCredentials(uid, String.valueOf(pid));
    }

    public final void addCredentials(String uid, String pid) {
        // A fresh random int as eight hex digits, e.g. 255 gives 000000ff and -1 gives ffffffff,
        // so each call gives a new mid and pwd.
        String mid = String.format("%08x", new SecureRandom().nextInt());
        this.params.put("uid", uid);
        this.params.put("pid", pid);
        this.params.put("mid", mid);
        // Signature over a shared salt, the ids and the random message id.
        this.params.put("pwd", AppUtils.sha1Hex("API_SALT_PLACEHOLDER" + pid + mid + uid));
    }
}
