/*
 * Holds one global, mutable debug switch that starts out false.
 */
package app.config;

public abstract class DebugFlags {
    public static Boolean enabled = Boolean.FALSE;
}
