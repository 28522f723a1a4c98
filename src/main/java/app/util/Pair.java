/*
 * An immutable two-value tuple with null-tolerant value equality. equals and hashCode agree
 * because both compare components with Objects semantics and treat a null component as hash 0.
 */
package app.util;

import java.util.Objects;

public final class Pair {
    public final Object first;
    public final Object second;
    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair) other;
        return Objects.equals(pair.first, this.first) && Objects.equals(pair.second, this.second);
    }

    @Override
    public final int hashCode() {
        Object firstValue = this.first;
        int secondHash = 0;
        int firstHash = firstValue == null ? 0 : firstValue.hashCode();
        Object secondValue = this.second;
        if (secondValue != null) {
            secondHash = secondValue.hashCode();
        }
        // XOR makes the hash symmetric, so Pair(a, b) and Pair(b, a) share a hash, yet equals
        // still tells them apart because it compares by position.
        return secondHash ^ firstHash;
    }

    @Override
    public final String toString() {
        return "Pair{" + this.first + " " + this.second + "}";
    }
}
