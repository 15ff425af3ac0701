/*
 * Shared harness for the app's Robolectric tests: the runner calls begin and end around every
 * test, and the tests call the rest to drive the app. Requests run on background threads but
 * deliver on the main looper. Every action helper therefore ends in settle or await, which
 * alternate between draining the looper and short sleeps until a condition holds or ten seconds
 * pass. The readers walk the view tree or replay a draw into a shadowed Canvas. The server field
 * is set only between begin and end.
 */
package com.learn.touch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.learn.lib.app.RouterApplication;
import com.learn.lib.data.cookie.CookieManager2;
import com.learn.server.AccountEndpoints;
import com.learn.server.StandInServer;
import com.learn.touch.city.CitySelectionStore;
import com.learn.touch.city.model.City;
import com.learn.touch.login.LoginManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app under test: its stand-in server, and helpers that run the main looper while the app's
 * background requests come back, follow the app's own routes and read what a screen shows.
 */
public final class TestApp {
    /**
     * Classes whose static fields hold process-wide state (singletons, caches); a new process starts
     * without it.
     */
    private static final String[] PROCESS_STATE = {
            "com.learn.lib.app.RouterApplication", "com.learn.lib.data.cookie.CookieManager2",
            "com.learn.lib.third.ThirdAuthManager", "com.learn.lib.util.AndroidUtils",
            "com.learn.lib.util.ActivityTracker", "com.learn.touch.app.LTApp",
            "com.learn.touch.common.ConfigManager", "com.learn.touch.login.LoginManager",
            "com.learn.touch.mine.UserInfoManager", "com.learn.touch.mine.update.ApkUpdateManager",
            "com.learn.touch.city.CitySelectionStore", "com.learn.touch.rongcloud.RongCloudManager",
            "com.learn.touch.topic.CourseUtil", "com.learn.touch.tools.LoadingHelper", "com.tencent.tauth.Tencent",
            "io.rong.imlib.RongIMClient", "io.rong.calllib.RongCallClient"};

    /**
     * Null outside a test; end clears it so a later test never reaches a stopped server.
     */
    private static StandInServer server;

    private TestApp() {
    }

    public static StandInServer server() {
        return server;
    }

    /** Called by AppTestRunner before the application is created. */
    public static void begin() throws Exception {
        // Port 0 lets the system pick a free port, so parallel or repeated runs never collide; the
        // property is how the resulting URL reaches the app.
        server = StandInServer.start(0);
        System.setProperty("tutorly.baseUrl", server.url());
    }

    /** Called by AppTestRunner after the test, while the test's environment still stands. */
    public static void end() throws Exception {
        // The null check lets end run even if no server was started.
        if (server != null) {
            server.stop();
            server = null;
        }
        System.clearProperty("tutorly.baseUrl");
        // System properties are JVM-wide, so any value left here would carry into the next test.
        System.clearProperty("tutorly.call.ringTimeout");
        for (String name : PROCESS_STATE) {
            // Class.forName resolves through the loader that defined this copy of TestApp, the
            // sandbox one, so these are the same classes the app used.
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // a handler on the main looper (RouterApplication's) is the process's machinery, not state
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() != android.os.Handler.class) {
                    field.setAccessible(true);
                    // counters and flags too (e.g. RouterApplication's resumed-activity count)
                    Class<?> type = field.getType();
                    // Resets to the type's default: false for boolean, null for references, and
                    // the byte zero for short, int, long, float and double, which Field.set widens
                    // to the field's type.
                    field.set(null, type == boolean.class ? Boolean.FALSE : type.isPrimitive() ? (Object) (byte) 0 : null);
                }
            }
        }
    }

    /**
     * Signs a user in as a finished login does: the server's session cookie is kept and
     * LoginManager gets the user's token (then fetches the user info). The user is made if new.
     */
    public static AccountEndpoints.User signIn(String phone) {
        // Looks the phone up first, so repeated sign-ins with one number reuse the same server
        // user.
        AccountEndpoints accounts = server.area(AccountEndpoints.class);
        AccountEndpoints.User user = accounts.byPhone(phone);
        if (user == null) {
            user = accounts.create(phone);
        }
        // The session comes from the server's own endpoints and is stored under the server's URL,
        // as a completed login would leave it.
        CookieManager2.getInstance().putCookie(server.url(), accounts.openSession(user));
        LoginManager.getInstance().login(user.id);
        // Lets the user-info fetch that login triggers come back before the caller reads any
        // screen.
        settle();
        return user;
    }

    /** A city was picked on the first start's city page (北京, 239), so the launcher goes on to home. */
    public static void cityChosen() {
        City city = new City();
        city.id = 239;
        city.name = "北京";
        CitySelectionStore.getInstance().saveSelectedCity(city);
    }

    /** Runs the main looper until done (requests run on background threads), at most 10 s. */
    public static void await(BooleanSupplier done) {
        // The deadline is wall-clock time, because the background threads run in real time, not on
        // the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass runs what is queued on the main looper, then sleeps 5 ms so background
            // threads can post replies; a condition that is true at once returns without any
            // sleep.
            idle(5);
        }
    }

    /**
     * Runs the main looper until the app has no request or download running and the server has had
     * nothing to do for a while.
     */
    public static void settle() {
        // Has the same 10 s cap as await, but when it runs out it simply returns instead of
        // failing.
        long end = System.currentTimeMillis() + 10000;
        do {
            idle(10);
        } while ((busy() || System.currentTimeMillis() - server.lastActivity() < 300)
                && System.currentTimeMillis() < end);
        // A final drain without sleeping, since the last sleep may have let a reply post more
        // work.
        idle(0);
    }

    /** Whether the app's HTTP or download service still holds a task. */
    private static boolean busy() {
        // Reads the services' private task maps; the field names must match their declarations or
        // tasks throws.
        RouterApplication app = (RouterApplication) RuntimeEnvironment.getApplication();
        return !tasks(app.getHttpService(), "runningTasks").isEmpty() || !tasks(app.getFileService(), "tasks").isEmpty();
    }

    private static java.util.Map<?, ?> tasks(Object service, String field) {
        // Walks up the superclasses because getDeclaredField sees only fields declared by that
        // exact class.
        for (Class<?> type = service.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field tasks = type.getDeclaredField(field);
                tasks.setAccessible(true);
                return (java.util.Map<?, ?>) tasks.get(service);
            } catch (NoSuchFieldException e) {
                // declared further up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // Reaching the top without a match means the name matches nothing, so busy fails instead
        // of reporting idle.
        throw new IllegalStateException("no " + field + " in " + service.getClass());
    }

    private static void idle(long sleepMillis) {
        // Runs the tasks on the main looper that are due now; a zero sleep, as in settle's last
        // pass, skips Thread.sleep.
        shadowOf(Looper.getMainLooper()).idle();
        if (sleepMillis > 0) {
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller and the runner can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Starts the activity an intent is routed to by the app's router, and lets it load. */
    public static Activity start(Intent intent) {
        // The router must resolve the intent to an explicit component; its class is then loaded
        // and must be an Activity.
        intent = ((RouterApplication) RuntimeEnvironment.getApplication()).resolveIntent(intent);
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // setup drives create, start and resume; settle then lets the page's first requests
            // come back.
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            // A route to a class that cannot be loaded fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    /** Opens a route URI ("tutorly://web?url=...") as a link would. */
    public static Activity open(String uri) {
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /** Starts the activity the given one (or, for null, the application) asked for last. */
    public static Activity follow(Activity from) {
        // getNextStartedActivity consumes the recorded start, so two follows reach two different
        // starts; opened, by contrast, only peeks.
        Intent next = from == null ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                : shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("no activity was started");
        }
        return start(next);
    }

    /** The route (host and query) the activity opened last. */
    public static String opened(Activity activity) {
        // Peeks, so the recorded start stays for a later follow. The TreeMap sorts the query names
        // to make the string stable: host web with url=x gives "web{url=x}".
        Uri uri = shadowOf(activity).peekNextStartedActivity().getData();
        Map<String, String> query = new TreeMap<>();
        for (String name : uri.getQueryParameterNames()) {
            query.put(name, uri.getQueryParameter(name));
        }
        return uri.getHost() + query;
    }

    /** Hands the result the finished activity set to the one that started it. */
    public static void returnResult(Activity from, Activity to) {
        // Waits for the page to finish, then delivers its result code and data to the starter
        // against the intent that started it.
        await(from::isFinishing);
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        settle();
    }

    /** The back key, pressed and released. */
    public static void pressBack(Activity activity) {
        // Activity acts on the back key's release after a tracked press, so both events are sent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** Picks the page toolbar's menu item, which must be shown. */
    public static void menu(Activity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Fails on a hidden item, so a test only picks what a user could see on the toolbar.
        if (!toolbar.getMenu().findItem(itemId).isVisible()) {
            throw new AssertionError("menu item not shown");
        }
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    /** A finger drawn from (x1, y1) to (x2, y2) through the middle. */
    public static void stroke(View view, float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        // All three events share one time, so the gesture takes no time at all. The midpoint move
        // gives the path a middle point: (20,20) to (100,20) records 20,20, then 60,20, then
        // 100,20.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x2, y2, 0));
        settle();
    }

    /**
     * The strokes the view draws now, "colour x1,y1-x2,y2" (first and last point), in units of which
     * the view is the given number wide.
     */
    public static List<String> strokes(View view, float unitsWide) {
        // Draws into a throwaway canvas so its shadow records every path and paint; only the first
        // and last point of each path are kept.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // Converts pixels to units: passing the view's own width gives a scale of 1, so points
        // print in pixels. The colour is eight ARGB hex digits, so opaque red prints as "FFFF0000
        // 20,20-100,20".
        float scale = view.getWidth() / unitsWide;
        List<String> strokes = new ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getPathPaintHistoryCount(); i++) {
            List<ShadowPath.Point> points = shadowOf(shadowOf(canvas).getDrawnPath(i)).getPoints();
            ShadowPath.Point start = points.get(0);
            ShadowPath.Point end = points.get(points.size() - 1);
            strokes.add(String.format("%08X %.0f,%.0f-%.0f,%.0f", shadowOf(canvas).getDrawnPathPaint(i).getColor(),
                    start.getX() / scale, start.getY() / scale, end.getX() / scale, end.getY() / scale));
        }
        return strokes;
    }

    /** The page a document view (PDFView) shows, "1 / 2", or "" before its document is loaded. */
    public static String shownPage(View document) {
        // Math.max(1, ...) keeps the bitmap size valid while the view is still unlaid-out and
        // zero-sized.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, document.getWidth()), Math.max(1, document.getHeight()),
                Bitmap.Config.ARGB_8888));
        document.draw(canvas);
        // Only the first text drawn counts.
        return shadowOf(canvas).getTextHistoryCount() == 0 ? "" : shadowOf(canvas).getDrawnTextEvent(0).text;
    }

    /** Text of the shown TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible cuts off its whole subtree, so nothing under it is read.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are skipped; subclasses such as buttons count too, and the order is
        // depth-first, parent before children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The first shown TextView under the view whose text is the given one, or null. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches the whole text exactly; depth-first, so the earliest match in layout order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the text shows (a page's reply may still be coming), taps it (or its nearest clickable parent), then lets the app run. */
    public static void tap(View root, String text) {
        try {
            // Rethrows await's timeout with the texts currently shown, so a failure reports what
            // the screen held instead.
            await(() -> find(root, text) != null);
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" in " + texts(root));
        }
        View view = find(root, text);
        // Climbs to the nearest ancestor that has a click listener, since a row often carries the
        // listener rather than its label; without one, it stops at the topmost View.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    public static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    /** Waits until the dialog shown last has the text, then taps it there. */
    public static void tapInDialog(String text) {
        try {
            // Both checks sit inside the condition because the dialog may not exist yet, and
            // dialog() needs one.
            await(() -> ShadowDialog.getLatestDialog() != null && find(dialog(), text) != null);
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" in " + (ShadowDialog.getLatestDialog() == null ? "no dialog" : texts(dialog())));
        }
        tap(dialog(), text);
    }

    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Waits until the app's toast shows the text. */
    public static void toasts(String text) {
        // Only the latest toast is compared, so an older toast with the text does not count once a
        // newer one has replaced it.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** WeChat answers the SDK's request: its reply reaches the app's WXEntryActivity through the SDK's own channel. */
    public static void weChatReplies(com.tencent.mm.opensdk.modelbase.BaseResp resp) {
        // Builds the reply as the SDK's channel delivers it: the response fields in a bundle plus
        // the token key, sent to this app's package. The activity this starts is launched from the
        // application context, hence follow(null).
        android.os.Bundle bundle = new android.os.Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        com.tencent.mm.opensdk.channel.MMessageActV2.Args args = new com.tencent.mm.opensdk.channel.MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
        args.bundle = bundle;
        com.tencent.mm.opensdk.channel.MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        follow(null);
    }
}
