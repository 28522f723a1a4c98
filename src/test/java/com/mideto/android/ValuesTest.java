package com.mideto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;


import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.auth.SettingsStore;
import app.dialog.MessageDialogFragment;

/** Issue 2 points 4 and 5: the manifest and the value resources the code depends on. */
@RunWith(RobolectricTestRunner.class)
public class ValuesTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void manifestLaunchesSplashAndDeclaresEveryScreen() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        Set<String> declared = new HashSet<>();
        for (ActivityInfo info : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities)
            declared.add(info.name);
        for (Class<?> c : new Class<?>[] { MainViewActivity.class, DetailViewActivity.class, UploadActivity.class,
                WriteReviewActivity.class, WebViewActivity.class, WebpageActivity.class, AgreementActivity.class, TripPlannerActivity.class })
            assertTrue(c.getName(), declared.contains(c.getName()));
    }

    @Test
    public void everyDialogArrayMakesADialog() throws Exception {
        // fromArray returns null (and the caller's show() throws) unless an array has 1, 2, 4, 6 or 8 items.
        int count = 0;
        for (Field f : R.array.class.getFields()) {
            if (!f.getName().startsWith("dialog_")) continue;
            assertNotNull(f.getName(), MessageDialogFragment.fromArray(context.getResources().getStringArray(f.getInt(null))));
            count++;
        }
        assertTrue(count >= 24);
        // The trip optimization dialog's "optimize" action is what TripPlannerActivity applies.
        MessageDialogFragment dialog = MessageDialogFragment.fromFormat(context.getResources().getStringArray(R.array.dialog_trip_optimization), "A  C  B");
        assertTrue(dialog.getArguments().getString("message").contains("A  C  B"));
        assertTrue(java.util.Arrays.asList(dialog.getArguments().getStringArray("actions")).contains("optimize"));
    }

    @Test
    public void settingsStoreBuildsItsOptionsFromTheArrays() {
        // Each choice array must match its value list, or SettingOption throws "OptionsValue Violation!".
        SettingsStore settings = new SettingsStore(context);
        assertEquals(settings.rateLow.values.length, settings.rateLow.choices.length);
        assertEquals("National Weather Service", settings.provider.getDisplayValue());
        assertEquals(context.getString(R.string.options_distance_speed_title), settings.speed.title);
    }
}
