package tms.tw.governmentcase.TainanBus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.BusServer;
import tms.share.manager.log_Manager;

/**
 * Does the host's part for the tests and the start command: starts the stand-in server, opens a
 * screen as the system would, lets the main looper run until the server's replies are in, and
 * reads what the screen shows.
 */
public final class Host {
    private Host() {
    }

    /**
     * The operator's stand-in on its port, and the hosts the code names literally (YouBike and
     * the beacon endpoints), which the hosts file maps to the stand-in's address.
     */
    static void startServer() {
        BusServer.start(Integer.getInteger("tainanbus.port", 8089));
        BusServer.start(80);
        String keys = System.getProperty("javax.net.ssl.trustStore");
        BusServer.startHttps(443, keys, "standin");
        BusServer.startHttps(8080, keys, "standin");
    }

    /**
     * A test starts as a new process would: the server forgets what earlier tests stored, and
     * log_Manager's cached preferences (a static of the app) are dropped.
     */
    static void freshStart() throws ReflectiveOperationException {
        startServer();
        BusServer.reset();
        Field instance = log_Manager.class.getDeclaredField("log_Manager");
        instance.setAccessible(true);
        instance.set(null, null);
        FirebaseApp.clearInstancesForTest();
    }

    /** Stores a preference in the "share" file the way log_Manager does, before the app starts. */
    static void prefer(String key, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("share", 0).edit().putString(key, value).commit();
    }

    /** Asks the stand-in server directly, as any client would. */
    static String fetch(String path) throws IOException {
        String base = System.getProperty("tainanbus.server", "http://127.0.0.1:8089");
        try (InputStream in = new URL(base + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Installs Google Play services' package, as on a phone that has them (see PlayServices). */
    static void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
    }

    /** Opens the activity that the manifest declares as the launcher. */
    static Activity launchApp() throws ClassNotFoundException {
        startProviders();
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        return open(intent);
    }

    static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // a screen is set up (its receivers registered in onStart) before the replies to its
        // onCreate's requests come in, as a phone's network latency would have it
        return BusServer.holdReplies(() -> Robolectric.buildActivity(cls, intent).setup().get());
    }

    /**
     * On a phone the system creates the app's content providers (Firebase's init provider among
     * them) when the process starts, which the launcher's open stands for here; Robolectric
     * creates each only on first use.
     */
    static void startProviders() {
        Context ctx = RuntimeEnvironment.getApplication();
        try {
            for (ProviderInfo provider : ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                ctx.getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the screen that {@code from} started last, as the system would. */
    static Activity next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : open(intent);
    }

    /** Runs the main looper until the condition holds or the time is up. */
    static boolean waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The texts of the visible text views under the activity's window, in layout order. */
    static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) out.add(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The texts of every row the list's adapter holds (not only the rows laid out), one string a row. */
    static List<String> rows(android.widget.AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            List<String> row = new ArrayList<>();
            collect(list.getAdapter().getView(i, null, list), row);
            out.add(String.join(" ", row));
        }
        return out;
    }

    /**
     * Retrofit hands its callbacks to the main looper only on Android, which it tells by the
     * java.vm.name a phone reports ("Dalvik"); with the JVM's name they would run on OkHttp's
     * threads. Loads Retrofit's platform in the app's class loader as it would on a phone.
     */
    static void retrofitAsOnAPhone() throws ClassNotFoundException {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, Host.class.getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** The texts of the visible text views under a view (a list, a dialog's window), in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }
}
