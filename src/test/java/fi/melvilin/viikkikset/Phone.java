package fi.melvilin.viikkikset;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.MetrixStub;
import stubs.OpenMeteoStub;

/** Plays the phone for the tests and the launcher: the stand-ins, HTTPS routing, location, time. */
final class Phone {
    static HttpServer metrix, weather;

    private Phone() {}

    /**
     * Starts the stand-ins (once per class loader) and routes the app's two hosts to them. The
     * JVM takes one URL handler factory, so it reads the ports from system properties that later
     * starts update.
     */
    static void servers() throws IOException {
        if (metrix == null) {
            metrix = MetrixStub.start(Paths.get(System.getProperty("metrix.data", "stubs/data/metrix.json")));
            weather = OpenMeteoStub.start(Paths.get(System.getProperty("weather.data", "stubs/data/weather.json")));
            route("discgolfmetrix.com", metrix.getAddress().getPort());
            route("api.open-meteo.com", weather.getAddress().getPort());
        }
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL url) throws IOException {
                    String port = System.getProperty("route." + url.getHost());
                    if (port == null) throw new IOException("No stand-in for " + url.getHost());
                    return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), Integer.parseInt(port), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // Set by an earlier start in this JVM; it reads the ports set above.
        }
    }

    /** Points a host at a loopback port; a port where nothing listens plays a server that is down. */
    static void route(String host, int port) {
        System.setProperty("route." + host, String.valueOf(port));
    }

    /** Grants the location permission and gives the phone a location. */
    static void locate(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** A clock that reads the given wall time, uptime and boot count. */
    static BetaTime.Source source(long wall, long elapsed, long boot) {
        return new BetaTime.Source() {
            public long wall() { return wall; }
            public long elapsed() { return elapsed; }
            public long boot() { return boot; }
        };
    }

    /** Launches MainActivity with the stand-ins and waits until its loads have come back. */
    static ActivityController<MainActivity> launch() throws IOException {
        servers();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(controller.get());
        return controller;
    }

    /** Runs the main looper until the screen has no load in progress, for at most 15 seconds. */
    static void settle(MainActivity activity) {
        await(() -> activity.isFinishing() || (activity.data != null || activity.status.length() > 0) && texts(activity.getWindow().getDecorView()).stream().noneMatch(text -> text.startsWith("Haetaan")));
    }

    static boolean await(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    /** The shown view under root whose text is exactly text. */
    static TextView find(View root, String text) {
        if (root.isShown() && root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts of the shown views under a view, in screen order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) return texts;
        if (view instanceof TextView && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
