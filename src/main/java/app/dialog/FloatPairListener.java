package app.dialog;

/**
 * A callback interface expecting changed float pair values.
 */
public interface FloatPairListener {

    /**
     * A callback to be invoked with updated float pair values.
     *
     * @param value1 The first float value.
     * @param value2 The second float value.
     */
    void onValuesChanged(float value1, float value2);
}
