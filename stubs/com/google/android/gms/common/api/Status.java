// Stand-in for Play services' Status: the result status of a Places autocomplete request, as far
// as the app reads it (its message).
package com.google.android.gms.common.api;

public final class Status {
    private final String statusMessage;

    public Status(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
