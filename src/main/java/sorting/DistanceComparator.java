/*
 * Sorts parks by straight-line distance from the middle of the marker manager's current bounds.
 * Each comparison computes both distances again, so the order follows the bounds held at the time
 * of sorting.
 */
package sorting;

import android.location.Location;

import app.fenlenix.MarkerManager;
import app.fenlenix.Park;

import java.util.Comparator;

/**
 * Orders parks by their distance from the centre of the area the marker manager last showed;
 * direction 1 puts the nearest first, -1 the farthest.
 */
public final class DistanceComparator implements Comparator<Park> {

    private final MarkerManager manager;
    private final int direction;

    public DistanceComparator(MarkerManager manager, int direction) {
        this.manager = manager;
        this.direction = direction;
    }

    @Override
    public int compare(Park a, Park b) {
        // Multiplying by the direction reverses the order for -1; a direction of 0 would make
        // every pair compare equal.
        return direction * Float.compare(distance(a), distance(b));
    }

    private float distance(Park park) {
        float[] result = new float[1];
        // The centre is the plain average of the south and north edges and of the west and east
        // edges.
        Location.distanceBetween((manager.south + manager.north) / 2, (manager.west + manager.east) / 2,
                park.lat * 1.0E-6, park.lng * 1.0E-6, result);
        return result[0];
    }
}
