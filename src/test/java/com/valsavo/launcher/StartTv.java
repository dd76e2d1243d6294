/*
 * Each started activity is built from the intent that started it, until nothing more is started or
 * six steps have run.
 */
package com.valsavo.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.actions.KioskActions;

/**
 * Starts the app the way a TV does (README): BOOT_COMPLETED, then the HOME intent, following each
 * activity the app starts. -Dtv.pin=1234 types that PIN into standalone setup; -Dtv.config=FILE
 * then applies a config JSON. Writes the last screen to target/tv-screen.png (1920x1080).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class StartTv extends TvTestBase {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        System.out.println("BOOT_COMPLETED sent; mode " + KioskActions.getMode());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app.getPackageName());
        // Resolves which activity the package offers for HOME, because the first intent names no
        // component.
        ResolveInfo home = app.getPackageManager().resolveActivity(intent, 0);
        Activity shown = null;
        for (int step = 0; intent != null && step < 6; step++) {
            // Only the first intent lacks a component; later ones come from startActivity calls
            // and name their class.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : home.activityInfo.name;
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            idle();
            // Fills in the form only when tv.pin is set and setup is still open; otherwise the
            // setup screen is just described.
            if (activity instanceof SetupActivity && System.getProperty("tv.pin") != null && !activity.isFinishing()) {
                describe(activity);
                SetupActivity setup = (SetupActivity) activity;
                setup.pinInput.setText(System.getProperty("tv.pin"));
                setup.pinRepeatInput.setText(System.getProperty("tv.pin"));
                setup.finishButton.performClick();
                System.out.println("  (standalone setup submitted with the PIN from tv.pin)");
                if (System.getProperty("tv.config") != null) {
                    String json = new String(Files.readAllBytes(Paths.get(System.getProperty("tv.config"))), "UTF-8");
                    // The config file is applied only after setup has been submitted.
                    KioskActions.applyConfig(app, new app.actions.Config().mergeJson(new JSONObject(json)));
                }
            }
            // Keeps the last activity that stayed open, which becomes the one drawn to the file.
            if (!activity.isFinishing()) {
                shown = activity;
                describe(activity);
            }
            // Whatever this activity started becomes the next step, and null ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        View root = shown.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the television qualifiers make
        // 1920x1080.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The native graphics mode makes this draw real pixels rather than an empty canvas.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/tv-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/tv-screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private static void describe(Activity activity) {
        System.out.println("Shown: " + activity.getClass().getSimpleName());
        texts(activity.getWindow().getDecorView());
    }

    private static void texts(View view) {
        // Invisible or gone views are skipped together with all of their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Line breaks become " / " so each text prints on a single line.
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
