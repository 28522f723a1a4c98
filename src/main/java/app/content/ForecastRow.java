/*
 * One row of ForecastAdapter: the type is the layout id and the value is the object bound into it.
 */
package app.content;

/**
 * Pairs an int type with a value; both are fixed at construction.
 */
public final class ForecastRow {

    public final int type;
    public final Object value;

    public ForecastRow(int type, Object value) {
        this.type = type;
        this.value = value;
    }
}
