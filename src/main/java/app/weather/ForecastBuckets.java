package app.weather;

import java.util.ArrayList;

/**
 * Nine separate, unsynchronized lists. The references are final and never replaced, while their
 * contents change freely.
 */
public final class ForecastBuckets {
    public final ArrayList itemsA = new ArrayList();
    public final ArrayList itemsB = new ArrayList();
    public final ArrayList itemsC = new ArrayList();
    public final ArrayList itemsD = new ArrayList();
    public final ArrayList itemsE = new ArrayList();
    public final ArrayList itemsF = new ArrayList();
    public final ArrayList itemsG = new ArrayList();
    public final ArrayList itemsH = new ArrayList();
    public final ArrayList itemsI = new ArrayList();
}
