/*
 * Records each new camera position on the map activity, asks it to schedule a map update, and then
 * stamps the time of that change in milliseconds.
 */
package app.map;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraChangeListener implements com.google.android.gms.maps.GoogleMap.OnCameraChangeListener {
   public final BaseMapActivity activity;

   public CameraChangeListener(BaseMapActivity activity) {
      this.activity = activity;
   }

   public final void onCameraChange(CameraPosition cameraPosition) {
      activity.cameraPosition = cameraPosition;
      activity.scheduleMapUpdate();
      activity.lastCameraTime = System.currentTimeMillis();
   }
}
