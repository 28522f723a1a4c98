/*
 * Loads, holds and saves the app's user settings and identity. The constructor turns on Firebase
 * offline persistence and resolves the user and device ids. It then builds every SettingOption
 * with its choices and numeric values, and reads the encrypted configs file and the plain JSON
 * options file, with each option reading its own key. saveOptions writes the same keys back, and
 * includes the allOptions group only while the prime option is set; setPremium clears that group
 * when premium is turned off. getConfig serves keys from the loaded configs to
 * createWeatherProvider, and the metric flag decides how setFuelCosts stores fuel figures.
 */
package app.auth;

import app.favorites.FavoritesStore;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.auth3.CallbackDispatcher;
import app.billing.BillingManager;
import app.callback.CallbackHolder;
import app.customtabs.ResultHandler;
import app.data.AppUtils;
import app.weather.ForecastProvider;
import app.weather.NwsProvider;
import app.weather.WeatherProvider;

import com.google.firebase.database.FirebaseDatabase;
import com.mideto.android.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * auth, currentUser and pendingSignIn, used by initUser, are not declared here, so they come from
 * AuthHelper or its supertypes.
 */
public final class SettingsStore extends AuthHelper {

    /**
     * Favorites for the active id: the signed-in uid, or the device key when no one is signed in.
     */
    public FavoritesStore userCache;
    /**
     * Favorites kept under the device key while a user is signed in; null when the user id already
     * is the device key.
     */
    public FavoritesStore fallbackCache;
    /**
     * Default arrays shared by the search, custom and follow options; each option receives a
     * clone, so these statics keep their starting values.
     */
    public static final int[] itemsToChoose = { 0xfffe, 0xfff, 0x3ff };
    public static final int[] itemsToShow = { 0x7fff, 0xfff, 0x3ff };
    public static final int[] followDefaults = { 0, 0, 9 };

    /**
     * Value tables for the radius and speed options; the options are built with the mile-based
     * arrays.
     */
    public static final int[] radiusValues = { 2, 5, 10 };
    public static final int[] radiusValuesKm = { 2, 5, 10 };
    public static final int[] speedValuesMph = { 50, 55, 60, 65, 70, 75 };
    public static final int[] speedValuesKmh = { 80, 90, 100, 110, 120, 130 };

    public final Context context;
    public final Resources resources;
    public final int appVersionCode;
    public String userId;
    public String deviceId;
    /**
     * Decrypted configs text, parsed as JSON by getConfig on every lookup.
     */
    public String configs;

    public final SettingOption rateLow;
    public final SettingOption rateHigh;
    public final SettingOption rating;
    public final SettingOption length;
    public final SettingOption amenities;
    public final SettingOption search;
    public final SettingOption custom;
    public final SettingOption follow;
    public final SettingOption prime;
    public final SettingOption appearance;
    public final SettingOption pages;
    public final SettingOption metric;
    public final SettingOption origin;
    public final SettingOption distance1;
    public final SettingOption distance2;
    public final SettingOption speed;
    public final SettingOption callButton;
    public final SettingOption searchButton;
    public final SettingOption navigationButton;
    public final SettingOption forecast;
    public final SettingOption temperature;
    public final SettingOption provider;
    public final SettingOption radius;
    public final SettingOption clearance;
    public final SettingOption landscape;
    public final SettingOption portrait;
    public final SettingOption browser;
    public final SettingOption storage;
    public final SettingOption agreement;
    /**
     * generalOptions are always read and written; allOptions are read on every load but written
     * only when prime is set.
     */
    public final SettingOption[] generalOptions;
    public final SettingOption[] allOptions;

    /**
     * Plain state persisted in the options file under the keys date, days, lat, lng, zoom,
     * consumption, gas_price, favsortby and stdsortby.
     */
    public String date;
    public int days;
    public double lat;
    public double lng;
    public float zoom;
    public float consumption;
    public float gasPrice;
    public int favSortBy;
    public int stdSortBy;

    public SettingsStore(Context owner) {
        context = owner;
        resources = context.getResources();

        // Firebase requires persistence to be set before the database instance is used for
        // anything else, so this call comes first.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        // Runs before any option exists and needs only context, which is set above; with a null
        // holder, userCache is created without a callback.
        initUser(null);

        // If the package lookup fails, code stays 0, and appVersionCode, saved as "build", is then
        // 0.
        int code = 0;
        try {
            PackageManager manager = context.getPackageManager();
            code = manager.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        appVersionCode = code;

        // Default sort kept when the options file has no "stdsortby"; favSortBy keeps the int
        // default of 0.
        stdSortBy = 2;

        date = "";
        days = 0;
        lat = lng = 0.0;
        zoom = 0f;
        consumption = gasPrice = 0f;
        // Placeholder "{}" text, replaced once the configs file is read further down.
        configs = new JSONObject().toString();
        rateLow = new SettingOption("rateLo", context.getString(R.string.options_empty), resources.getStringArray(R.array.rates),
                new int[] { 0, 1, 2, 3, 4, 5 });
        rateHigh = new SettingOption("rateHi", context.getString(R.string.options_empty), resources.getStringArray(R.array.rates),
                new int[] { 0, 1, 2, 3, 4, 5 });
        rating = new SettingOption("rating", context.getString(R.string.options_empty), resources.getStringArray(R.array.options_rating_choice),
                resources.getIntArray(R.array.options_rating_values));
        length = new SettingOption("length", context.getString(R.string.options_empty), resources.getStringArray(R.array.options_max_length_ft_choice),
                resources.getIntArray(R.array.options_max_length_values));
        // Links the low-rate option to the high-rate option; SettingOption defines what the link
        // does.
        rateLow.parentOption = rateHigh;

        amenities = new SettingOption("amenities", 0L);
        // Cloning gives each option its own array, so changes made through search or custom do not
        // reach the shared defaults or each other.
        search = new SettingOption(itemsToShow.clone(), "search");
        custom = new SettingOption(itemsToShow.clone(), "custom");
        follow = new SettingOption(followDefaults.clone(), "follow");
        prime = new SettingOption("prime", context.getString(R.string.options_empty), new String[] { "std", "pro" }, new int[] { 0, 1 });
        appearance = new SettingOption("appearance", context.getString(R.string.options_advanced_mode_title),
                resources.getStringArray(R.array.options_advanced_mode_choice), new int[] { 
                0, 31, -1 });
        pages = new SettingOption("pages", context.getString(R.string.options_advanced_pages_title),
                resources.getStringArray(R.array.options_advanced_pages_choice), new int[] { 2, 3, 4, 5 });
        metric = new SettingOption("metric", context.getString(R.string.options_distance_units_title),
                resources.getStringArray(R.array.options_distance_units_choice), new int[] { 0, 1 });

        origin = new SettingOption("origin", context.getString(R.string.options_distance_from_title),
                resources.getStringArray(R.array.options_distance_from_choice), new int[] {
                0, 1, 2
        });

        distance1 = new SettingOption("distance1", context.getString(R.string.options_distance_list_title),
                resources.getStringArray(R.array.options_distance_list_mi_choice), new int[] {
                0, 1, 2
        });
        
        distance2 = new SettingOption("distance2", context.getString(R.string.options_distance_detail_title),
                resources.getStringArray(R.array.options_distance_detail_mi_choice), new int[] { 
                16, 17, 18
        });
        speed = new SettingOption("speed", context.getString(R.string.options_distance_speed_title),
                resources.getStringArray(R.array.options_distance_speed_mph_choice), speedValuesMph);

        landscape = new SettingOption("landscape", context.getString(R.string.options_layout_landscape_title),
                resources.getStringArray(R.array.options_layout_landscape_choice), new int[] {
                0, -1, 1
        });
        portrait = new SettingOption("portrait", context.getString(R.string.options_layout_portrait_title),
                resources.getStringArray(R.array.options_layout_portrait_choice), new int[] {
                0, -1, 1
        });

        callButton = new SettingOption("call-button", context.getString(R.string.options_buttons_call_title),
                resources.getStringArray(R.array.options_buttons_call_choice), new int[] { 0, 1 });
        searchButton = new SettingOption("search-button", context.getString(R.string.options_buttons_web_title),
                resources.getStringArray(R.array.options_buttons_web_choice), new int[] { 0, 1 });
        navigationButton = new SettingOption("navigation-button", context.getString(R.string.options_buttons_navigation_title),
                resources.getStringArray(R.array.options_buttons_navigation_choice), new int[] { 0, 1, 2 });

        forecast = new SettingOption("forecast", context.getString(R.string.options_weather_forecast_title),
                resources.getStringArray(R.array.options_weather_forecast_choice), new int[] { 0, 3, 5, 7 });
        temperature = new SettingOption("temperature", context.getString(R.string.options_weather_temperature_title),
                resources.getStringArray(R.array.options_weather_temperature_choice), new int[] { 0, 1 });
        provider = new SettingOption("provider", context.getString(R.string.options_weather_provider_title),
                resources.getStringArray(R.array.options_weather_provider_choice), new int[] { 0, 1, 2 });
        
        radius = new SettingOption("radius", context.getString(R.string.options_alerts_radius_title),
                resources.getStringArray(R.array.options_alerts_radius_mph_choice), radiusValues);
        clearance = new SettingOption("clearance", context.getString(R.string.options_clearance_low_title),
                resources.getStringArray(R.array.options_clearance_low_choice),
                resources.getIntArray(R.array.options_clearance_low_values));

        browser = new SettingOption("browser", context.getString(R.string.options_browser_title),
                resources.getStringArray(R.array.options_browser_choice),
                resources.getIntArray(R.array.options_browser_values));

        storage = new SettingOption("storage", context.getString(R.string.options_empty), new String[] { "Internal", "External" }, new int[] { 0, 1 });
        agreement = new SettingOption("agreement", context.getString(R.string.options_empty), new String[] { "No", "Yes" }, new int[] { 0, 1 });
        generalOptions = new SettingOption[] {
                prime, appearance, pages, metric, provider, temperature, search, custom, follow, storage, agreement
        };
        // these are only saved when the prime option is set
        allOptions = new SettingOption[] {
                origin, distance1, distance2, speed,
                callButton, searchButton, navigationButton, forecast,
                radius, clearance,
                landscape, portrait,
                rateLow, rateHigh, rating, length, amenities, browser
        };
        // Icons are set only on the options listed here; every other option keeps its default
        // iconRes.
        callButton.iconRes = R.drawable.icon_phone;
        searchButton.iconRes = R.drawable.icon_www;
        navigationButton.iconRes = R.drawable.icon_directions;
        clearance.iconRes = R.drawable.marker_clearance;
        // Each adjuster receives this store and a distinct index, so SettingsAdjuster can tell
        // which option it serves.
        metric.adjuster = new SettingsAdjuster(this, 0);
        custom.adjuster = new SettingsAdjuster(this, 1);
        rateLow.adjuster = new SettingsAdjuster(this, 2);
        rating.adjuster = new SettingsAdjuster(this, 3);
        // The amenities option, built from a plain long, gets a ResultHandler as its settings host
        // instead of an adjuster.
        amenities.settingsHost = new ResultHandler(this, context, 0);

        // Reads the configs copy chosen by the false flag first, and falls back to the one chosen
        // by the true flag only when decryption yields null or an empty string.
        String loadedConfigs = AppUtils.decrypt(AppUtils.readTextFile(context, "configs", false));
        configs = loadedConfigs == null || loadedConfigs.isEmpty() ? AppUtils.decrypt(AppUtils.readTextFile(context, "configs", true)) : loadedConfigs;
        JSONObject json;
        // A missing or non-JSON options file gives an empty object, so every read below fails and
        // the defaults set above stay.
        try {
            json = new JSONObject(AppUtils.readTextFile(context, "options", false));
        } catch (JSONException e) {
            json = new JSONObject();
        }
        // Each key has its own try block, so one missing or mistyped key leaves only that field at
        // its default and the other reads still run.
        try {
            date = json.getString("date");
        } catch (JSONException e) {
        }
        try {
            days = json.getInt("days");
        } catch (JSONException e) {
        }
        try {
            lat = json.getDouble("lat");
        } catch (JSONException e) {
        }
        try {
            lng = json.getDouble("lng");
        } catch (JSONException e) {
        }
        try {
            zoom = (float)json.getDouble("zoom");
        } catch (JSONException e) {
        }
        try {
            consumption = (float)json.getDouble("consumption");
        } catch (JSONException e) {
        }
        try {
            gasPrice = (float)json.getDouble("gas_price");
        } catch (JSONException e) {
        }
        try {
            favSortBy = json.getInt("favsortby");
        } catch (JSONException e) {
        }
        try {
            stdSortBy = json.getInt("stdsortby");
        } catch (JSONException e) {
        }
        // Both groups are read whether or not prime is set; saveOptions is where the groups are
        // treated differently.
        for (SettingOption opt : generalOptions) {
            opt.readFromJson(json);
        }
        for (SettingOption opt : allOptions) {
            opt.readFromJson(json);
        }
        // Runs after the options are read, so setFuelCosts sees the saved metric flag. With metric
        // unset, 10 and 3 are stored as about 4.2514 and 0.7925.
        if (consumption == 0f || gasPrice == 0f) {
            setFuelCosts(10f, 3f);
        }

        // Billing setup starts last, after all options exist, and its results come back through
        // the CallbackDispatcher bound to this store.
        BillingManager billingManager = new BillingManager(context, new CallbackDispatcher(this, 13));
        billingManager.connect(3);
    }

    /**
     * Turning premium off resets every option in allOptions, and saveOptions then writes none of
     * them. Turning it on only sets prime and leaves those options as they are.
     */
    public void setPremium(boolean paid) {
        prime.setSelectedValue(paid ? 1 : 0);

        if (!paid) {
            for (SettingOption allOption : this.allOptions) {
                allOption.reset();
            }
        }
    }

    /**
     * Builds a device key by joining the hardware and system ids it can read, hashing the result
     * with SHA-1, and appending the first character of the os string plus two hex digits of flags.
     */
    public static String deviceKey(Context context) {
        String deviceCode = context.getString(R.string.os);
        String systemId = "android";
        // flags record which identifiers were used and which lookups failed
        int flags = 0;
        // Only before Android M is the telephony id tried; 0x10 remains if a SecurityException
        // stops the lookup, and the flag drops to 0 when the service or id is null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            flags = 0x10;
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    @SuppressWarnings("deprecation") String id = telephonyManager.getDeviceId();
                    if (id != null) {
                        flags = 1;
                        systemId += id;
                    } else {
                        flags = 0;
                    }
                } else {
                    flags = 0;
                }
            } catch (SecurityException ignored) {}
        }
        // The ANDROID_ID read may add bit 2, or bit 0x20 if it throws; these bits are ORed onto
        // whatever the telephony step left.
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null) {
                flags |= 2;
                systemId += androidId;
            }
        } catch (Exception ignored) {
            flags |= 0x20;
        }
        // Build.SERIAL adds bit 4 when present, or 0x40 if reading it throws.
        try {
            if (Build.SERIAL != null) {
                flags |= 4;
                systemId += Build.SERIAL;
            }
        } catch (Exception ignored) {
            flags |= 0x40;
        }
        // Example: on M or later, with ANDROID_ID and SERIAL both present, flags is 2|4 = 6, so
        // the key ends in "-" plus the os initial plus "06". Before M, with a readable device id,
        // flags is 1|2|4 = 7, giving "07".
        return String.format("%s-%s%02X", AppUtils.sha1Hex(systemId), deviceCode.substring(0, 1), flags);
    }

    /**
     * Maps the provider option's value to a source: 1 and 2 build a WeatherProvider from the "owm"
     * or "awk" config key, and any other value, 0 included, builds an NwsProvider.
     */
    public ForecastProvider createWeatherProvider() {
        ForecastProvider weatherProvider;
        int weatherProviderCode = provider.getSelectedValue();
        switch (weatherProviderCode) {
            case 1:
                weatherProvider = new WeatherProvider(getConfig("owm"), 1);
                break;
            case 2:
                weatherProvider = new WeatherProvider(getConfig("awk"), 0);
                break;
            default:
                weatherProvider = new NwsProvider(context);
                break;
        }
        // sourceId records the raw option value, so an unmatched code is kept as is even though an
        // NwsProvider was built.
        weatherProvider.sourceId = weatherProviderCode;
        // Display flags are copied from the current options on each call, so a provider built
        // earlier does not follow later option changes.
        weatherProvider.celsius = temperature.isFlagSet();
        weatherProvider.metricWind = metric.isFlagSet();
        weatherProvider.dayFirst = metric.isFlagSet();
        return weatherProvider;
    }

    /**
     * Resolves which id owns favorites, and may be called again with a holder to rebuild the
     * caches after a sign-in change.
     */
    public void initUser(CallbackHolder holder) {
        currentUser = auth.getCurrentUser();
        pendingSignIn = true;
        userId = currentUser != null ? currentUser.getUid() : null;
        // The device key is recomputed on every call, and it doubles as the user id when no
        // Firebase user is signed in.
        deviceId = deviceKey(context);
        if (userId == null) {
            userId = deviceId;
            userCache = new FavoritesStore(userId, holder);
            fallbackCache = null;
        } else {
            // Only the user cache receives the holder; the device-keyed fallback cache gets none.
            userCache = new FavoritesStore(userId, holder);
            fallbackCache = new FavoritesStore(deviceId, null);
        }
    }

    /**
     * Returns the value stored under the given name in the loaded configs,
     * or an empty string if it is missing.
     */
    public String getConfig(String name) {
        String value = "";
        try {
            // configs is parsed again on each call, so a lookup always sees the current configs
            // text.
            JSONObject json = new JSONObject(configs);
            value = json.getString(name);
        } catch (JSONException e) {
        }
        return value;
    }

    /**
     * Writes the options file again from scratch, adding "build" and "version" next to the keys
     * the constructor reads.
     */
    public void saveOptions() {
        JSONObject json = new JSONObject();
        try {
            json.put("build", appVersionCode);
            json.put("version", "4.4.9");
            json.put("date", date);
            json.put("days", days);
            json.put("lat", lat);
            json.put("lng", lng);
            json.put("zoom", zoom);
            json.put("consumption", consumption);
            json.put("gas_price", gasPrice);
            json.put("favsortby", favSortBy);
            json.put("stdsortby", stdSortBy);
            for (SettingOption opt : generalOptions) {
                opt.writeToJson(json);
            }
            // The premium-only group is left out when prime is unset, so those keys are absent
            // from the file until premium is set again.
            if (prime.isFlagSet()) {
                for (SettingOption allOption : this.allOptions) {
                    allOption.writeToJson(json);
                }
            }
        } catch (JSONException e) {
        }
        // The file is written even if a put throws partway, and then holds only the keys added
        // before the failure.
        AppUtils.writeTextFile(context, "options", json.toString());
    }

    /**
     * Stores the values as given when the metric flag is set; otherwise both are divided by fixed
     * factors before being stored.
     */
    public void setFuelCosts(float inputConsumption, float inputGasPrice) {
        if (metric.isFlagSet()) {
            consumption = inputConsumption;
        } else {
            // non-metric values are converted before they are stored
            consumption = inputConsumption / 2.352146f;
            // Example: an input gas price of 3 becomes 3 / 3.7854118 ≈ 0.7925, and a consumption
            // of 10 becomes 10 / 2.352146 ≈ 4.2514.
            inputGasPrice /= 3.7854118f;
        }
        gasPrice = inputGasPrice;
    }


}
