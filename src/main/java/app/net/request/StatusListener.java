/*
 * A callback that receives status text as a single message string.
 */
package app.net.request;

public interface StatusListener {
    void onMessage(String msg);
}
