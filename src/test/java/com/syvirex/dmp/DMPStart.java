package com.syvirex.dmp;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import contentservice.ContentServer;

/**
 * The start command: runs the app in its host. Robolectric builds the launcher activity, takes it through
 * its lifecycle and prints what the screen shows after each step. Steps come from -Dsteps, separated by '|':
 * a visible label is tapped, "type:text" types into the focused (or first) text field, "back" presses back,
 * "more" taps the screen's menu button, "image:n" the n-th picture that can be tapped.
 * Screenshots go to target/screens/ (emptied first).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DMPStart {

    /**
     * Shared with the other test classes, which start and stop it through the methods below and
     * register tokens on it.
     */
    public static ContentServer server;

    /** The content stand-in runs before the application is created: its onCreate already calls it. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** What a device hands every app: managed-configuration restrictions (here none) and free storage. */
    public static void device() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(new Bundle());
        // Registers 1,048,576 blocks in all, with 524,288 (half) free and available, so the app
        // sees room to install content.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    /** The steps a new user takes from the first start to the home screen, content installed, as a guest. */
    public static final String TO_HOME = "Allow|Continue as Guest|OK|Complete: all topics and images|Continue|OK";

    @Test
    public void start() throws Exception {
        // -Dtoken hands the content stand-in an account for that login token; -Dlink starts from a link, as the
        // system does when the user opens one (an access link: dmp://access/<token>).
        String token = System.getProperty("token");
        if (token != null) {
            // Registered before launch so that a sign-in at start, or a link carrying this token,
            // is accepted.
            server.registerLoginToken(token, "account-" + token, "customer-" + token);
        }
        String link = System.getProperty("link");
        DMPMainActivity activity = launch(link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // Old screenshots are removed only after launch; listFiles returns null when the directory
        // does not exist yet.
        File[] old = new File("target/screens").listFiles();
        for (File file : old == null ? new File[0] : old) {
            file.delete();
        }
        // Shot numbers name the files "screen-<shot>-<window>.png", so each step's screenshots
        // sort after the previous step's.
        int shot = 0;
        print("start", shot++);
        for (String step : steps(System.getProperty("steps", ""))) {
            perform(activity, step);
            settle();
            // Taking the started intent removes it from the queue, so each restart is seen once.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (activity.isFinishing() && next != null && new ComponentName(activity, DMPMainActivity.class).equals(next.getComponent())) {
                // The app restarts itself (log out): the system ends the old instance and starts the new one.
                activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
                launch(next);
            }
            // The instance the user now sees: restarted, or recreated by the app when the night mode changes.
            activity = resumed;
            print(step, shot++);
        }
    }

    /** Starts the launcher activity on this device and lets it settle. */
    public static DMPMainActivity launch() throws InterruptedException {
        return launch(null);
    }

    /**
     * Updated by the lifecycle callback below; watched records which application instance already
     * has that callback.
     */
    private static DMPMainActivity resumed;
    private static Context watched;

    /** Starts the launcher activity with this intent (null: from the launcher) and lets it settle. */
    public static DMPMainActivity launch(Intent intent) throws InterruptedException {
        // Storage and restrictions are set again on each launch, so every test's device looks the
        // same.
        device();
        // One callback per application instance: a new application gets its own, and a later
        // launch on the same one does not add a second.
        if (watched != RuntimeEnvironment.getApplication()) {
            watched = RuntimeEnvironment.getApplication();
            RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    if (activity instanceof DMPMainActivity) {
                        resumed = (DMPMainActivity) activity;
                    }
                }
                public void onActivityCreated(Activity activity, Bundle state) { }
                public void onActivityStarted(Activity activity) { }
                public void onActivityPaused(Activity activity) { }
                public void onActivityStopped(Activity activity) { }
                public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
                public void onActivityDestroyed(Activity activity) { }
            });
        }
        DMPMainActivity activity = (intent == null ? Robolectric.buildActivity(DMPMainActivity.class)
                : Robolectric.buildActivity(DMPMainActivity.class, intent)).setup().get();
        settle();
        return activity;
    }

    /** Performs each step and lets the app settle after it. */
    public static void walk(DMPMainActivity activity, String steps) throws InterruptedException {
        for (String step : steps(steps)) {
            perform(activity, step);
            settle();
        }
    }

    static List<String> steps(String steps) {
        List<String> list = new ArrayList<>();
        // Blank pieces are dropped and the rest trimmed, so "" or "||" gives no steps.
        for (String step : steps.split("\\|")) {
            if (!step.trim().isEmpty()) {
                list.add(step.trim());
            }
        }
        return list;
    }

    /**
     * Runs the main looper until the app's background work (network, databases, timers) has settled. Each pass is
     * a frame: the clock moves on 16 ms and every view computes its scroll, so sliding menus and animations finish.
     */
    public static void settle() throws InterruptedException {
        // 40 passes advance the looper clock 40 × 16 = 640 ms; the sleeps add 40 × 50 = 2,000 ms
        // of real time.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            for (View root : roots()) {
                List<View> views = new ArrayList<>();
                collect(root, views);
                for (View view : views) {
                    view.computeScroll();
                }
            }
            // Services started during this frame run before the next one, so their results can
            // post back to the looper.
            runStartedServices();
            // Real time for the app's own threads (network, databases) to finish and post their
            // results to the main looper.
            Thread.sleep(50);
        }
        // Runs whatever those last posts left due now.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Kept across calls: a service started again reuses its instance and only receives the new
     * start.
     */
    private static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    /** Does the system's part for services the app starts: one instance per service, each start delivered to it. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = services.get(intent.getComponent());
            if (controller == null) {
                try {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                    controller = Robolectric.buildService(type, intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(intent.getComponent(), controller);
            }
            // Start ids count up from 1 across all services, so every start has its own id.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    public static List<View> roots() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            // Windows that are not shown are skipped, so a dismissed dialog's texts neither print
            // nor take taps.
            if (root != null && root.isShown()) {
                roots.add(root);
            }
        }
        return roots;
    }

    public static void perform(DMPMainActivity activity, String step) {
        if (step.equals("back")) {
            activity.onBackPressed();
            return;
        }
        if (step.equals("more")) {
            // The screen's menu: the navigation bar's right-most button, an icon with no label.
            List<View> bar = new ArrayList<>();
            collect(activity.getNavigationController().getNavigationBar(), bar);
            View more = null;
            // Keeps the last button in tree order; if the bar holds none, more stays null and the
            // step fails with a NullPointerException.
            for (View view : bar) {
                if (view instanceof FMSBarButtonItem) {
                    more = view;
                }
            }
            more.performClick();
            return;
        }
        List<View> views = new ArrayList<>();
        for (View root : roots()) {
            collect(root, views);
        }
        if (step.startsWith("image:")) {
            // A picture with no label (a thumbnail): the n-th one that can be tapped, counted from 1.
            int n = Integer.parseInt(step.substring(6));
            for (View view : views) {
                // Short-circuit: n only counts down on clickable pictures, so "image:1" is the
                // first one; 0 or a negative number never reaches 0 and the step throws.
                if (view instanceof ImageView && view.isClickable() && --n == 0) {
                    view.performClick();
                    return;
                }
            }
            throw new IllegalStateException("No picture " + step.substring(6) + " to tap");
        }
        if (step.startsWith("type:")) {
            for (View view : views) {
                // The first field that is either focused or the last field in tree order; with no
                // focus, the last field gets the text.
                if (view instanceof EditText && (view.hasFocus() || view == lastEditText(views))) {
                    ((EditText) view).setText(step.substring(5));
                    return;
                }
            }
            throw new IllegalStateException("No text field to type into");
        }
        // Searched backwards: later windows and later children are drawn on top, so a dialog's
        // label wins over the same text underneath.
        for (int i = views.size() - 1; i >= 0; i--) {
            View view = views.get(i);
            CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            // Matched case-insensitively after trimming, against a TextView's text or else the
            // view's content description.
            if (label != null && label.toString().trim().equalsIgnoreCase(step)) {
                View target = view;
                // Climbs from the label to the nearest clickable ancestor, since a label is often
                // a child of the view that takes the tap.
                while (!target.isClickable() && target.getParent() instanceof View) {
                    if (target.getParent() instanceof AdapterView) {
                        // A row of a list: the list handles the tap.
                        AdapterView<?> list = (AdapterView<?>) target.getParent();
                        int position = list.getPositionForView(target);
                        // List rows are usually not clickable; the list's item click is what the
                        // app listens to.
                        list.performItemClick(target, position, list.getItemIdAtPosition(position));
                        return;
                    }
                    target = (View) target.getParent();
                }
                // If no ancestor is clickable, the top view reached is clicked anyway.
                target.performClick();
                return;
            }
        }
        throw new IllegalStateException("Nothing on screen reads \"" + step + "\"");
    }

    public static View lastEditText(List<View> views) {
        View last = null;
        for (View view : views) {
            if (view instanceof EditText) {
                last = view;
            }
        }
        return last;
    }

    public static void collect(View view, List<View> out) {
        // A view that is invisible or gone hides its whole subtree; the rest is listed parent
        // before children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The visible texts of one window, a line each; fields, switches (on or off) and buttons marked. */
    public static String texts(View root) {
        StringBuilder text = new StringBuilder();
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View view : views) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                // EditText and CompoundButton are TextViews and switches are clickable too, so the
                // checks must run in this order.
                text.append(view instanceof EditText ? "[field] " : view instanceof CompoundButton
                        ? (((CompoundButton) view).isChecked() ? "[on] " : "[off] ") : view.isClickable() ? "[button] " : "")
                        .append(((TextView) view).getText()).append('\n');
            }
        }
        return text.toString();
    }

    /**
     * What the window's web views show: the text of the page each was given or loaded from the app's files (tags
     * dropped), else the address it loaded.
     */
    static String pages(View root) throws IOException {
        StringBuilder text = new StringBuilder();
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View view : views) {
            if (view instanceof WebView) {
                ShadowWebView web = shadowOf((WebView) view);
                // Data handed to the view wins over the last loaded address.
                String page = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data : web.getLastLoadedUrl();
                File file = page != null && page.startsWith("file:///") ? new File(Uri.parse(page).getPath()) : null;
                if (file != null && file.isFile()) {
                    // A page loaded from the app's files: its text.
                    page = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                }
                if (page != null) {
                    // Script and style blocks go with their content ((?s) lets it span lines, \1
                    // matches the same closing tag); other tags become spaces, then whitespace
                    // collapses.
                    page = page.replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>|<[^>]*>", " ").replaceAll("\\s+", " ").trim();
                    // At most 400 characters of each page are printed.
                    text.append("[page] ").append(page, 0, Math.min(page.length(), 400)).append('\n');
                }
            }
        }
        return text.toString();
    }

    /** What the screen shows: the visible texts of every window. */
    public static String screen() {
        StringBuilder text = new StringBuilder();
        for (View root : roots()) {
            text.append(texts(root));
        }
        return text.toString();
    }

    /** Prints the visible texts of every window, in the order they were added, and saves a screenshot of each. */
    public static void print(String step, int shot) throws Exception {
        System.out.println("=== screen after: " + step);
        File dir = new File("target/screens");
        dir.mkdirs();
        int window = 0;
        for (View root : roots()) {
            System.out.println("--- window " + window);
            System.out.print(texts(root));
            System.out.print(pages(root));
            // A window not yet laid out has zero size, and Bitmap.createBitmap throws for a zero
            // width or height.
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                // With GraphicsMode NATIVE on the class, drawing renders real pixels rather than a
                // blank bitmap.
                root.draw(new android.graphics.Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(new File(dir, "screen-" + shot + "-" + window++ + ".png"))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
    }
}
