package app.content;

/**
 * Pairs an int type with a value; both are fixed at construction.
 */
public final class TypedValue2 {

    public final int type;
    public final Object value;

    public TypedValue2(int type, Object value) {
        this.type = type;
        this.value = value;
    }
}
