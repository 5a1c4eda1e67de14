package com.alnovel.android;

import static org.robolectric.Shadows.shadowOf;

import models.Login;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ProcessLifecycleHost;

import com.alnovel.android.Expense.ExpenseMainActivity;
import com.google.firebase.FirebaseApp;

import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import backend.BackendServer;
import backend.RunningBackend;
import io.realm.Realm;

import org.junit.After;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Base of the app's tests: Robolectric hosts the app as a device would. Each test is a fresh install
 * (no prefs, empty Realm, its own ANDROID_ID, time zone Asia/Kolkata, no SIM, on Wi-Fi) whose App,
 * as the manifest names it, is created before the test starts and talks to the backend stand-in
 * {@link #backend} (one server for the JVM, state kept across tests; hooks lastOtp, setMembership).
 * <ul>
 * <li>{@link #launchApp()} opens the launcher activity (SplashScreen); {@link #launch(Intent)} any other.
 * <li>{@link #waitFor(String, BooleanSupplier)} runs the main looper, its clock moving with real time,
 *     until the condition holds (20 s at most): network answers arrive there, and each activity the app
 *     starts is opened ({@link #current()} is the one in front; {@link #otherIntents} the intents that
 *     open no screen of the app). {@link #waitForScreen(Class)} waits for a screen, {@link #settle()}
 *     until nothing changes; {@link #visibleTexts()} is what the screen in front shows.
 * <li>{@link #logIn(String, String)} logs in on LoginActivity (signing the number up on the server first).
 * <li>{@link #setOnline(boolean)} switches the network; {@link #closeScreens()} backs out of the app.
 * </ul>
 */
@RunWith(AppHarness.Runner.class)
@Config(shadows = {AppHarness.HostApplication.class, HostServices.ShortLinks.class})
public abstract class AppHarness {

    protected static final BackendServer backend = RunningBackend.get();

    /** Intents the app started that open no activity of its own (share sheet, settings, links). */
    protected final List<Intent> otherIntents = new ArrayList<>();

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** The request code each started screen was started with (-1: no result wanted). */
    private final Map<Intent.FilterComparison, Integer> requestCodes = new HashMap<>();

    private long clock = System.nanoTime();

    protected App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** Opens the launcher activity with the intent the home screen sends. */
    protected Activity launchApp() {
        return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    protected Activity launch(Intent intent) {
        open(intent);
        step();
        return current();
    }

    /** The activity in front, or null. */
    protected Activity current() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    protected <T extends Activity> T waitForScreen(Class<T> screen) {
        waitFor(screen.getSimpleName() + " in front", () -> screen.isInstance(current()));
        return screen.cast(current());
    }

    /** Runs the app until done holds; fails after 20 s, naming what is in front. */
    protected void waitFor(String what, BooleanSupplier done) {
        long deadline = System.nanoTime() + 20_000_000_000L;
        step();
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("Timed out waiting for " + what + "; in front: " + describe());
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            step();
        }
    }

    /** Runs the app until it settles: the screen in front, its texts and the app's prefs unchanged for a second. */
    protected void settle() {
        String[] last = {null};
        long[] since = {0};
        waitFor("the app to settle", () -> {
            String now = describe() + app().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getAll();
            if (!now.equals(last[0])) {
                last[0] = now;
                since[0] = System.nanoTime();
            }
            return System.nanoTime() - since[0] > 1_000_000_000L;
        });
    }

    /**
     * Logs in on LoginActivity as a user does, the screen opened with the number filled in
     * ("+91-9876543210"); a number the server doesn't hold is signed up there first, through the
     * app's own client. Returns the main screen the log-in opens.
     */
    protected ExpenseMainActivity logIn(String mobile, String password) {
        signUp(mobile, password);
        LoginActivity login = (LoginActivity) launch(new Intent(app(), LoginActivity.class).putExtra("mobile_no", mobile));
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.proceed_button).performClick();
        return waitForScreen(ExpenseMainActivity.class);
    }

    /** Signs the number up on the server through the app's own client, unless the server holds it. */
    protected void signUp(String mobile, String password) {
        try {
            RetrofitInterface api = ApiClient.createApi(app(), "");
            if (api.post_Mob_Ver(mobile).execute().body().getSuccess() == 1) {
                String token = api.post_Mob_Ver_Otp(mobile, backend.lastOtp(mobile)).execute().body().getMobVerToken();
                api.post_User_Signup("", mobile, "", "Test User", password, 0, 0, 0, token, "", "", "", "", "", "").execute();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The network as ConnectivityManager reports it, with the broadcast Android sends on a change. */
    protected void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        step();
    }

    /** The texts shown in front, the activity's and its open sheets'; an image button shows as its word, "<Next>". */
    protected List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        Activity activity = current();
        if (activity != null) {
            collectTexts(activity.getWindow().getDecorView(), texts);
            if (activity instanceof FragmentActivity) {
                for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                    if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                            && ((DialogFragment) f).getDialog().isShowing()) {
                        collectTexts(((DialogFragment) f).getDialog().getWindow().getDecorView(), texts);
                    }
                }
            }
        }
        return texts;
    }

    /** The activity in front and its visible texts. */
    protected String describe() {
        Activity activity = current();
        return (activity == null ? "nothing" : activity.getClass().getName()) + " " + visibleTexts();
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && view.hasOnClickListeners() && view.getContentDescription() != null) {
            texts.add("<" + view.getContentDescription() + ">");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (!coveredByLater((ViewGroup) view, i)) {
                    collectTexts(((ViewGroup) view).getChildAt(i), texts);
                }
            }
        }
    }

    /** Whether a later child with an opaque background is drawn over the whole of child i. */
    private static boolean coveredByLater(ViewGroup group, int i) {
        Rect child = new Rect(), cover = new Rect();
        group.getChildAt(i).getHitRect(child);
        for (int j = i + 1; j < group.getChildCount(); j++) {
            View later = group.getChildAt(j);
            later.getHitRect(cover);
            if (later.isShown() && later.getBackground() != null
                    && later.getBackground().getOpacity() == PixelFormat.OPAQUE && cover.contains(child)) {
                return true;
            }
        }
        return false;
    }

    /** Backs out of every screen; App stays, as its process does. */
    protected void closeScreens() {
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).pause().stop();
        }
        while (!screens.isEmpty()) {
            screens.remove(screens.size() - 1).destroy();
        }
    }

    @After
    public void uninstall() {
        closeScreens();
        // The Realm stand-in's store outlives the test in this JVM; the app's data goes with its install.
        if (Realm.getDefaultConfiguration() != null) {
            Realm.deleteRealm(Realm.getDefaultConfiguration());
        }
    }

    /** Runs what is due on the main looper by now, opens each started activity, closes finished ones, draws a frame. */
    private void step() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long now = System.nanoTime();
        looper.idleFor(Duration.ofNanos(now - clock));
        clock = now;
        Intent next;
        ShadowActivity.IntentForResult started;
        while (current() != null && (started = shadowOf(current()).getNextStartedActivityForResult()) != null) {
            requestCodes.put(new Intent.FilterComparison(started.intent), started.requestCode);
        }
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            open(next);
            looper.idle();
        }
        closeFinished();
        // Robolectric's legacy graphics draws no frames, and a scroll (a ViewPager's page) moves as it draws.
        if (current() != null) {
            current().getWindow().getDecorView().draw(new Canvas());
        }
    }

    /** Android's order: the one in front pauses, the new one comes up, the old one stops (and goes if finishing). */
    private void open(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app().getPackageName())) {
            otherIntents.add(intent);
            return;
        }
        Class<? extends Activity> screen;
        try {
            screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("No activity " + intent.getComponent().getClassName(), e);
        }
        ActivityController<? extends Activity> below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        if (below != null) {
            below.pause();
        }
        screens.add(Robolectric.buildActivity(screen, intent).setup());
        if (below != null) {
            below.stop();
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (screens.size() > 1) {
                screens.remove(0).destroy();
            }
        }
    }

    private void closeFinished() {
        Activity front = current();
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = screens.get(i);
            if (controller.get().isFinishing()) {
                if (controller.get() == front) {
                    controller.pause().stop();
                }
                // A screen started for a result hands it to the one that started it, below it.
                Integer requestCode = requestCodes.remove(new Intent.FilterComparison(controller.get().getIntent()));
                if (requestCode != null && requestCode >= 0 && i > 0) {
                    shadowOf(screens.get(i - 1).get()).receiveResult(controller.get().getIntent(),
                            shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
                }
                controller.destroy();
                screens.remove(i);
            }
        }
        if (current() != front && current() != null) {
            screens.get(screens.size() - 1).restart().resume();
        }
    }

    /** Keeps package backend out of Robolectric's sandboxes, so one backend stand-in serves every test class. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
            // JSSE reads its curve tables once, from the providers of that moment; Robolectric puts
            // Conscrypt first, which rejects some of them, so the backend's TLS starts here, before it.
            try {
                SSLContext.getDefault().createSSLEngine();
            } catch (NoSuchAlgorithmException e) {
                throw new InitializationError(e);
            }
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("backend.").build();
        }
    }

    /**
     * The host's part, run as App.onCreate calls super.onCreate(): on a device a new process runs the
     * manifest's providers (FirebaseInitProvider, ProcessLifecycleOwnerInitializer) before
     * Application.onCreate. Robolectric runs no provider and keeps classes loaded from test to test, so
     * the caches the app fills once per process are emptied here too, and the server is up first.
     */
    @Implements(Application.class)
    public static class HostApplication extends ShadowApplication {

        static {
            // Retrofit takes its Android platform (callbacks on the main looper) when java.vm.name is
            // "Dalvik", as on a device; under Robolectric it would answer on OkHttp's threads.
            String vm = System.getProperty("java.vm.name");
            System.setProperty("java.vm.name", "Dalvik");
            try {
                Class.forName("retrofit2.Platform");
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            } finally {
                System.setProperty("java.vm.name", vm);
            }
        }

        @RealObject
        private Application application;

        @Implementation
        protected void onCreate() {
            RunningBackend.get();
            Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID,
                    Long.toHexString(new Random().nextLong()));
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            ApiClient.api = null;
            FirebaseApp.clearInstancesForTest();
            FirebaseApp.initializeApp(application);
            ProcessLifecycleHost.init(application);
            HostServices.trustBackendCertificate(application);
        }
    }

    /** Taps the visible text as a finger would: the nearest view that takes the click. */
    void tap(String text) {
        View view = find(current().getWindow().getDecorView(), text);
        for (Fragment f : ((FragmentActivity) current()).getSupportFragmentManager().getFragments()) {
            if (view == null && f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                view = find(((DialogFragment) f).getDialog().getWindow().getDecorView(), text);
            }
        }
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            throw new AssertionError("Nothing to tap for " + text + " in " + describe());
        }
        view.performClick();
    }

    static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    interface Calls {
        void run(RetrofitInterface api) throws Exception;
    }

    /** Calls sent through the app's own client from another phone of that user (its session in place of this one's). */
    void asUser(String mobile, String password, Calls calls) throws Exception {
        String token = app().prefs.getString("token", ""), check = app().prefs.getString("check", "");
        RetrofitInterface api = ApiClient.createApi(app(), "");
        Login login = api.post_Login(mobile, password, "", "", "", "", "").execute().body();
        app().prefs.edit().putString("token", login.getToken()).putString("check", login.getCheck()).commit();
        try {
            calls.run(api);
        } finally {
            app().prefs.edit().putString("token", token).putString("check", check).commit();
        }
    }
}
