/*
 * Holds static shared state: an enabled flag, a registry list and a set.
 */
package app.state;

import java.util.ArrayList;
import java.util.HashSet;

public abstract class SharedState {
    public static boolean enabled = false;
    public static final ArrayList registry = new ArrayList();
    public static final HashSet seen = new HashSet();
}
