package app.map;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraChangeListener implements com.google.android.gms.maps.GoogleMap.OnCameraChangeListener {
   public final BaseMapActivity2 activity;

   public CameraChangeListener(BaseMapActivity2 activity) {
      this.activity = activity;
   }

   public final void onCameraChange(CameraPosition cameraPosition) {
      BaseMapActivity2 activity = this.activity;
      activity.cameraPosition = cameraPosition;
      activity.scheduleMapUpdate();
      // The time is taken after scheduling, so that check still sees the previous camera move's
      // time.
      activity.lastCameraTime = System.currentTimeMillis();
   }
}
