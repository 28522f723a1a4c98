/*
 * A one-shot, thread-safe cancellation flag that notifies a listener when cancel happens.
 */
package app.core;

public final class CancellationSignal {
    public boolean canceled;
    public OnCancelListener listener;
    public boolean cancelInProgress;

    public final void cancel() {
        OnCancelListener l;
        synchronized (this) {
            if (this.canceled) return;
            this.canceled = true;
            this.cancelInProgress = true;
            l = this.listener;
        }
        // The listener runs outside the lock so it can call back into this object;
        // cancelInProgress makes setOnCancelListener wait until it returns.
        try {
            if (l != null) {
                l.onCancel();
            }
        } finally {
            synchronized (this) {
                this.cancelInProgress = false;
                notifyAll();
            }
        }
    }

    public final void setOnCancelListener(OnCancelListener l) {
        synchronized (this) {
            // Wait until a running cancel() has finished notifying the old listener.
            while (this.cancelInProgress) {
                try { wait(); } catch (InterruptedException ignored) { }
            }
            if(this.listener==l) return;
            this.listener = l;
            if(!this.canceled || l == null) return;
        }
        // A listener set after cancel() is invoked at once, outside the lock.
        l.onCancel();
    }
}
