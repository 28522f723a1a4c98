/*
 * A platform-backed LocaleListInterface that delegates every method to the wrapped
 * android.os.LocaleList.
 */
package app.core;

import android.os.LocaleList;

import androidx.appcompat.app.c0_2;

import java.util.Locale;

public final class LocaleListPlatform implements LocaleListInterface {

    public final LocaleList list;

    public LocaleListPlatform(LocaleList list) { this.list = list; }

    @Override public final Object getPlatformList() { return this.list; }
    /**
     * Compares against the other side's platform list; LocaleListCompat only calls this with
     * another impl.
     */
    @Override public final boolean equals(Object obj) { return this.list.equals(((LocaleListInterface) obj).getPlatformList()); }
    @Override public final Locale get() { return c0_2.r(this.list); }
    @Override public final int hashCode() { return this.list.hashCode(); }
    @Override public final String toString() { return this.list.toString(); }
}
