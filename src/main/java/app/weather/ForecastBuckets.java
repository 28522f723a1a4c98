/*
 * Groups nine forecast attribute lists: icons, conditions, hourly, max and min temperatures, wind
 * speed, gust and direction, and hazard codes. Each list starts empty, and no code here keeps
 * their lengths in step.
 */
package app.weather;

import java.util.ArrayList;

public final class ForecastBuckets {
    public final ArrayList iconUrls = new ArrayList();
    public final ArrayList conditions = new ArrayList();
    public final ArrayList hourlyTemps = new ArrayList();
    public final ArrayList maxTemps = new ArrayList();
    public final ArrayList minTemps = new ArrayList();
    public final ArrayList windSpeeds = new ArrayList();
    public final ArrayList windGusts = new ArrayList();
    public final ArrayList windDirections = new ArrayList();
    public final ArrayList hazardCodes = new ArrayList();
}
