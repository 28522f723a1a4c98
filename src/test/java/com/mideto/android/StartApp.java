/*
 * Runs the app from the launcher as a single test and reports what the main map shows. It reuses
 * StartTest's setup and start() to follow the splash to MainViewActivity. It then prints the decor
 * view's visible texts recursively, together with the campground titles on the map, and draws the
 * root view into a PNG file. Native graphics mode is set so that drawing produces real pixels.
 */
package com.mideto.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the app from its manifest launcher under Robolectric with
 * the server replacements running, follows the splash to the main map, prints the screen's
 * visible texts and the number of campground markers, and saves target/main-map.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // setUp is an instance method of StartTest, so a fresh instance runs it to start the
        // server and register free disk space.
        new StartTest().setUp();
        MainViewActivity main = StartTest.start();
        View root = main.getWindow().getDecorView();
        System.out.println("Screen: " + main.getClass().getSimpleName() + " \"" + main.getTitle() + "\"");
        printTexts(root);
        System.out.println("Campground markers on the map: " + StartTest.titles(main).size()
                + " " + StartTest.titles(main));
        // An unmeasured root reports 0, and createBitmap rejects a zero size, so 480 by 800 is
        // used instead.
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        // The path is relative to the working directory; FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/main-map.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-map.png");
    }

    static void printTexts(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank text is skipped; a view that is not a TextView prints its content description
            // instead.
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("  [" + view.getClass().getSimpleName() + "] " + text);
            }
        } else if (view.getContentDescription() != null) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
