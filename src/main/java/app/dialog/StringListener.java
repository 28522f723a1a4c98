package app.dialog;

/**
 * A callback interface expecting entered text.
 */
public interface StringListener {

    /**
     * A callback to be invoked with the entered text.
     *
     * @param enteredText The text value that was entered.
     */
    void onTextEntered(String enteredText);
}
