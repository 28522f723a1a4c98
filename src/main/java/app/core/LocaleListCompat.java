/*
 * Wraps a locale list behind LocaleListInterface, using the platform LocaleList on API 24 and
 * newer and LocaleListLegacy below that.
 */
package app.core;

import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListCompat {
    public static final int DEFAULT_FLAGS;

    public final LocaleListInterface impl;

    static{
        DEFAULT_FLAGS = 0;
        // Builds an empty list once when the class is loaded.
        forLocales();
    }

    /**
     * Called with no arguments, it yields an empty list.
     */
    public static LocaleListCompat forLocales(Locale... locales) {
        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList list = new LocaleList(locales);
            return new LocaleListCompat(new LocaleListPlatform(list));
        }
        return new LocaleListCompat(new LocaleListLegacy(locales));
    }

    public LocaleListCompat(LocaleListInterface impl) { this.impl = impl; }

    /**
     * Equality, hashing and text all defer to the wrapped impl, so two wrappers around equal lists
     * compare equal.
     */
    @Override public final boolean equals(Object obj) {
        return obj instanceof LocaleListCompat && this.impl.equals(((LocaleListCompat) obj).impl);
    }
    @Override public final int hashCode() { return this.impl.hashCode(); }
    @Override public final String toString() { return this.impl.toString(); }
}
