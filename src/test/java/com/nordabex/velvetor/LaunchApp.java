/*
 * Runs the app's launch path as a JUnit test, at most three screens deep. Each screen's activity
 * is built from the intent the previous one started. It is then laid out at phone size, its texts
 * are printed and a picture is written.
 */
package com.nordabex.velvetor;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program: the backend stand-in, then the manifest's LAUNCHER activity under
 * Robolectric (and the activity it opens, e.g. the login screen); prints the visible texts of each
 * screen and writes target/screen-N.png; with -Dlaunch.account=user:password it starts signed in.
 * Not matched by surefire's default includes; run it with
 * mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // The backend comes first, so the activity's first requests find it listening.
        Backend.start();
        // -Dlaunch.account=user:password starts signed in as that backend user
        String account = System.getProperty("launch.account");
        // The value is split at each colon and only the first two parts are used. A value with no
        // colon fails here.
        if (account != null) Backend.signIn(account.split(":")[0], account.split(":")[1]);
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertNotNull("no LAUNCHER activity in the merged manifest", intent);
        // The loop ends when the last activity started nothing, when the intent names no
        // component, or after the third screen.
        for (int screen = 1; intent != null && intent.getComponent() != null && screen <= 3; screen++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // The condition never holds, so this just runs the main looper for 1.5 s, letting
            // network answers and posted work land before reading the screen.
            Backend.waitFor(() -> false, 1500);
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            // The window has no size of its own here, so it is measured and laid out at 1080 by
            // 1920 pixels for the texts and the picture.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            System.out.println("Screen " + screen + ": " + cls.getName());
            printTexts(root);
            writePng(root, new File("target/screen-" + screen + ".png"));
            // The activity this one asked to start becomes the next screen. Null ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void printTexts(View v) {
        // isShown also checks the parent chain, so a hidden view's whole subtree is skipped.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }

    private static void writePng(View root, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bitmap takes the size the root was laid out at. An unmeasured root would have
            // zero width and height.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("  picture: " + file);
        } catch (Exception | LinkageError e) {
            System.out.println("  no picture: " + e);
        }
    }
}
