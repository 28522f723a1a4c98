/*
 * Lets a caller show cached place details at once and redraw them when the server's answer
 * arrives.
 */
package app.fenlenix;

import app.api.model.PlaceDetailsResponse;

/** Receives the cached (fresh false) and then the server (fresh true) answer of a ReviewTask. */
public interface PlaceCallbacks {
    void onDetailLoaded(PlaceDetailsResponse response, boolean fresh);
}
