package app.map;

import android.os.Handler;

import com.google.android.gms.maps.model.Marker;

import app.auth.SettingsStore;
import app.fenlenix.MarkerManager;
import app.fenlenix.Park;

import app.images.ActivityHelper;

import java.util.List;

public abstract class BaseMapActivity2 extends BaseMapActivity {
   public long lastCameraTime = 0L;
   public boolean updatePending = false;
   public SettingsStore filters;
   public MarkerManager markerManager;
   public ActivityHelper mapState;

   public Park findCampground(Marker m) {
      return this.markerManager.findCampground(m);
   }

   public List getMarkersFor(Park park) {
      return this.markerManager.collectCandidates(park);
   }

   public void refreshMap() {
      // Does nothing until a map exists.
      if (this.map != null) {
         this.markerManager.setMap(this.map);
      }
   }

   // Refreshes right away unless the camera moved within the last 500 ms; then retries later.
   public final void scheduleMapUpdate() {
      // Example: after a move at t=1000 the refresh runs right away only once t passes 1500.
      // Before that, one retry is posted after 200 ms.
      if (this.lastCameraTime + 500L < System.currentTimeMillis()) {
         this.refreshMap();
         this.updatePending = false;
      } else if (!this.updatePending) {
         // updatePending keeps at most one delayed retry queued at a time.
         this.updatePending = true;
         // The retry clears the flag first, so it can schedule again if the camera is still moving.
         (new Handler()).postDelayed(() -> {
            this.updatePending = false;
            this.scheduleMapUpdate();
         }, 200L);
      }
   }

   public void onMapSetup() {
      this.map.setOnCameraChangeListener(new CameraChangeListener(this));
      this.map.setOnInfoWindowClickListener(new MarkerInfoClickListener(this));
      this.map.setInfoWindowAdapter(new MarkerInfoWindowAdapter(this));
      // lastCameraTime is still 0 on first setup, so this first update runs right away; it is
      // stamped afterwards.
      this.scheduleMapUpdate();
      this.lastCameraTime = System.currentTimeMillis();
   }
}
