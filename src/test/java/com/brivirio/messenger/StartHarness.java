package com.brivirio.messenger;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the program under Robolectric as Android runs it: the Application from the manifest, then the
 * manifest's MAIN/LAUNCHER activity (or the activity named by the first argument, with key=value
 * extras), following every activity that the running one starts. Prints each activity's name, then
 * the resumed activity's view tree, and writes a PNG screenshot of it to target/start.png.
 * Holds no logic of the app. Started by scripts/start.sh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHarness {

    /** How long the main looper runs after each activity comes up, so that delayed routes fire. */
    private static final Duration SETTLE = Duration.ofSeconds(2);
    private static final int MAX_HOPS = 8;

    public static void main(String[] args) {
        System.setProperty("launch.args", String.join("\u0001", args));
        Result result = new JUnitCore().run(StartHarness.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("The program stopped: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String joined = System.getProperty("launch.args", "");
        String[] args = joined.isEmpty() ? new String[0] : joined.split("\u0001");
        Activity activity = launch(args.length > 0 ? startIntent(args) : launcherIntent(), System.out);
        System.out.println("== view tree of " + activity.getClass().getName());
        printTree(activity.getWindow().getDecorView(), "", System.out);
        File png = new File("target/start.png");
        screenshot(activity, png);
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    /** The intent of the manifest's MAIN/LAUNCHER activity. */
    public static Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("the manifest names no MAIN/LAUNCHER activity");
        }
        return main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
    }

    /** An intent for an activity named as in the manifest (".module.x.Y" or a full name), extras as key=value. */
    public static Intent startIntent(String[] args) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        String name = args[0].startsWith(".") ? pkg + args[0] : args[0];
        Intent intent = new Intent().setComponent(new ComponentName(pkg, name));
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            String key = args[i].substring(0, eq);
            String value = args[i].substring(eq + 1);
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d{1,9}")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        return intent;
    }

    /** Starts the intent's activity and follows the activities it starts; returns the last one. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent, java.io.PrintStream out) throws ClassNotFoundException {
        Activity activity = null;
        for (int hop = 0; intent != null && hop < MAX_HOPS; hop++) {
            String name = intent.getComponent().getClassName();
            out.println("== activity: " + name);
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(SETTLE);
            intent = shadowOf(activity).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null) {
                out.println("== started outside the app: " + intent);
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        return activity;
    }

    public static void printTree(View view, String indent, java.io.PrintStream out) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getName());
        if (view.getId() != View.NO_ID && (view.getId() >>> 24) != 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        line.append(view.isShown() ? " shown" : " hidden");
        out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTree(group.getChildAt(i), indent + "  ", out);
            }
        }
    }

    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
