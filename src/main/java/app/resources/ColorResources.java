/*
 * Resolves color state lists and drawables by resource id. On API 23 and above the platform
 * handles color lookups directly. On older versions a per-Context cache is checked first, and a
 * cached entry counts only while its recorded Configuration still matches. On a miss the list is
 * inflated from XML and stored. The cache is shared static state guarded by cacheLock, and each
 * thread keeps its own TypedValue for type checks.
 */
package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.d2_2;

import java.util.WeakHashMap;

import app.login.InternalUtility;

public abstract class ColorResources {
    /**
     * Maps each Context, held weakly, to a SparseArray from resource id to CachedColorStateList,
     * and is only touched under cacheLock.
     */
    public static final WeakHashMap colorStateCache = new WeakHashMap(0);
    public static final Object cacheLock = new Object();
    /**
     * Holds one reusable TypedValue per thread for isColorInt, so lookups on different threads do
     * not share it.
     */
    public static final ThreadLocal typedValueCache = new ThreadLocal();

    public static ColorStateList getColorStateList(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resId);
        }
        ColorStateList cached = getCachedColorStateList(context, resId);
        if (cached != null) {
            return cached;
        }
        ColorStateList inflated = inflateColorStateList(context, resId);
        // Null here means the id is a plain color value or the XML could not be parsed, so
        // Resources builds the list itself and nothing is cached.
        if (inflated == null) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getColorStateList(resId) : context.getResources().getColorStateList(resId);
        }
        cacheColorStateList(context, resId, inflated);
        return inflated;
    }

    public static void cacheColorStateList(Context context, int resId, ColorStateList colorStateList) {
        synchronized (cacheLock) {
            WeakHashMap cache = colorStateCache;
            SparseArray entries = (SparseArray) cache.get(context);
            if (entries == null) {
                entries = new SparseArray();
                cache.put(context, entries);
            }
            // Stores the configuration current at caching time so later reads can detect a change;
            // append replaces an existing entry for the same id.
            entries.append(resId, new CachedColorStateList(colorStateList, context.getResources().getConfiguration()));
        }
    }

    private static ColorStateList getCachedColorStateList(Context context, int resId) {
        CachedColorStateList entry;
        ColorStateList colorStateList = null;
        synchronized (cacheLock) {
            SparseArray entries = (SparseArray) colorStateCache.get(context);
            if (entries != null && entries.size() > 0 && (entry = (CachedColorStateList) entries.get(resId)) != null) {
                // If the configuration has changed since caching, for example a night mode switch,
                // the stale entry is evicted and null forces re-inflation.
                if (!entry.configuration.equals(context.getResources().getConfiguration())) {
                    entries.remove(resId);
                } else {
                    colorStateList = entry.colorStateList;
                }
            }
        }
        return colorStateList;
    }

    private static ColorStateList inflateColorStateList(Context context, int resId) {
        ColorStateList colorStateList = null;
        // A plain color value has no XML to parse, so null tells the caller to fall back.
        if (isColorInt(context, resId)) {
            return null;
        }
        Resources resources = context.getResources();
        XmlResourceParser parser = resources.getXml(resId);
        try {
            // Any exception during parsing yields null, and the finally block closes the parser on
            // every path.
            return InternalUtility.createColorStateList(resources, parser, context.getTheme());
        } catch (Exception e) {
            return colorStateList;
        } finally {
            parser.close();
        }
    }

    public static Drawable getDrawable(Context context, int resId) {
        return d2_2.d().f(context, resId);
    }

    private static boolean isColorInt(Context context, int resId) {
        Resources resources = context.getResources();
        TypedValue typedValue = (TypedValue) typedValueCache.get();
        if (typedValue == null) {
            typedValue = new TypedValue();
            typedValueCache.set(typedValue);
        }
        // Passing true follows references, so an alias to a color literal is also detected as a
        // color int.
        resources.getValue(resId, typedValue, true);
        int type = typedValue.type;
        return type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT;
    }
}
