/*
 * Pairs a fixed label with a list of items that can be replaced.
 */
package app.state;

import java.util.ArrayList;
import java.util.List;

public final class NamedList {
    public final String label;
    public List items;

    public NamedList(String label, ArrayList items) {
        this.label = label;
        this.items = items;
    }
}
