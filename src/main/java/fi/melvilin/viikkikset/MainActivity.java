/*
 * Builds the main screen in code and fills it with the competitions within the chosen radius of a
 * centre. onCreate reads the stored radius and location mode, sets a city centre at once or asks
 * for the device location, and loads competitions on a single background thread whose result is
 * posted back to the UI thread. Both the centre (hasCenter with latitude/longitude) and data must
 * be present before uiRender lists anything, and each arrival calls uiRender, so whichever comes
 * second produces the list. CompactUi is called at install, around every render and in each
 * lifecycle step, and restyles the plain views made by column, text and button.
 */
package fi.melvilin.viikkikset;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The main screen: the search panel, and the competitions within the radius of the chosen centre,
 * grouped by date. CompactUi restyles the plain views built here.
 */
public class MainActivity extends Activity {
    /**
     * CITIES and CENTRES are parallel arrays: CENTRES[i] holds the latitude and longitude of
     * CITIES[i], and center() depends on that pairing, so a city must be added to both at the same
     * index. CITIES[0] is the place used when none is stored.
     */
    private static final String[] CITIES = {"Helsinki", "Espoo", "Tampere", "Vantaa", "Oulu", "Turku",
        "Jyväskylä", "Kuopio", "Lahti", "Pori", "Kouvola", "Joensuu", "Lappeenranta", "Hämeenlinna",
        "Vaasa", "Seinäjoki", "Rovaniemi", "Mikkeli", "Kotka", "Salo"};
    private static final double[][] CENTRES = {{60.1699, 24.9384}, {60.2055, 24.6559},
        {61.4978, 23.7610}, {60.2934, 25.0378}, {65.0121, 25.4651}, {60.4518, 22.2666},
        {62.2426, 25.7473}, {62.8924, 27.6770}, {60.9827, 25.6612}, {61.4851, 21.7974},
        {60.8681, 26.7042}, {62.6010, 29.7636}, {61.0587, 28.1887}, {60.9929, 24.4590},
        {63.0951, 21.6165}, {62.7903, 22.8403}, {66.5039, 25.7294}, {61.6886, 27.2723},
        {60.4664, 26.9458}, {60.3838, 23.1250}};
    private static final String GPS_PLACE = "Nykyinen sijainti";

    LinearLayout root, results;
    SharedPreferences prefs;
    /**
     * Search radius in km. It is always passed through CompactUi.normalizeRadius when read, and
     * AppTest shows a stored 200 becoming 100.
     */
    int radius;
    Button locationToggle;
    View locationOptions;
    String place;
    /**
     * Stays false until a listed city or a device fix supplies latitude and longitude; until then
     * uiRender shows only the waiting text.
     */
    boolean hasCenter;
    double latitude, longitude;
    /**
     * Null until the background load succeeds; a failed load leaves it null and only sets the
     * status text.
     */
    MetrixRepository.Result data;
    TextView count, status;
    /**
     * Incremented at the start of each uiRender and passed to every card built in that render, so
     * cards from an earlier render carry a smaller number.
     */
    int weatherGeneration;
    /**
     * Runs the competition load started in onCreate and is shut down in onDestroy.
     */
    ExecutorService weatherWorker;
    WeatherRepository weather;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The same "settings" file holds the keys mode, place and radius; AppTest and BetaGateTest
        // read and seed it directly.
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        radius = CompactUi.normalizeRadius(prefs.getInt("radius", 20));
        weather = new WeatherRepository(this);
        // A single thread, so the jobs submitted to it run one at a time in submission order.
        weatherWorker = Executors.newSingleThreadExecutor();

        ScrollView scroll = new ScrollView(this);
        root = column();
        scroll.addView(root);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.melvilin_logo);
        root.addView(logo);
        root.addView(new Space(this));
        LinearLayout panel = column();
        locationToggle = new Button(this);
        locationToggle.setAllCaps(false);
        locationToggle.setOnClickListener(v -> {
            // Flips the list between shown and hidden, then lets CompactUi bring the toggle's look
            // in line with the new state.
            locationOptions.setVisibility(locationOptions.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            CompactUi.syncLocationToggle(this);
        });
        panel.addView(locationToggle);
        LinearLayout options = column();
        options.setVisibility(View.GONE);
        // A null city stands for the device's own location throughout choose().
        options.addView(button("Käytä nykyistä sijaintia", () -> choose(null)));
        for (String city : CITIES) options.addView(button(city, () -> choose(city)));
        // The toggle listener reads this field only when clicked, which is always after this
        // assignment.
        locationOptions = options;
        panel.addView(options);
        panel.addView(new Space(this));
        panel.addView(text("Hakusäde (km)"));
        root.addView(panel);
        root.addView(new Space(this));
        root.addView(text("Lähialueen viikkikset"));
        count = text("");
        root.addView(count);
        status = text("");
        root.addView(status);
        results = column();
        root.addView(results);
        TextView info = text("Tietoja sovelluksesta");
        info.setOnClickListener(v -> uiShowInfo());
        root.addView(info);
        setContentView(scroll);

        // With nothing stored the mode defaults to "gps", so a first launch asks for the device
        // location.
        boolean gps = "gps".equals(prefs.getString("mode", "gps"));
        place = gps ? GPS_PLACE : prefs.getString("place", CITIES[0]);
        // City mode sets the centre before anything else, so the first render after the load can
        // filter at once; gps mode waits for locate().
        if (!gps) center(place);
        CompactUi.install(this);
        // If the activity is already finishing here, neither a location request nor the
        // competition load is started.
        if (isFinishing()) return;
        if (gps) locate();
        weatherWorker.execute(() -> {
            MetrixRepository.Result loaded = null;
            String error = null;
            // Any exception ends the load; its message goes to the status line, or a fixed text
            // when the message is null.
            try { loaded = new MetrixRepository(this).load(); }
            catch (Exception e) { error = e.getMessage() == null ? "Kilpailuja ei voitu hakea." : e.getMessage(); }
            // loaded and error are reassigned above, so the lambda needs these effectively final
            // copies.
            MetrixRepository.Result result = loaded;
            String message = error;
            runOnUiThread(() -> {
                // The load can finish after the screen is gone, so nothing is touched on a
                // destroyed activity.
                if (isDestroyed()) return;
                if (result == null) { status.setText(message); return; }
                data = result;
                uiRender();
            });
        });
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        return view;
    }

    private Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /** A city, or null for the device's own location. */
    private void choose(String city) {
        // Stores "gps" or "city"; place is written only for a city, so switching to gps keeps the
        // last stored city.
        SharedPreferences.Editor editor = prefs.edit().putString("mode", city == null ? "gps" : "city");
        if (city != null) editor.putString("place", city);
        editor.apply();
        place = city == null ? GPS_PLACE : city;
        locationOptions.setVisibility(View.GONE);
        CompactUi.syncLocationToggle(this);
        // Device location renders only once located() has a fix; a city renders straight away,
        // showing the waiting text if data has not arrived.
        if (city == null) locate();
        else {
            center(city);
            uiRender();
        }
    }

    private void center(String city) {
        // A name not in CITIES matches nothing and leaves the previous centre and hasCenter
        // unchanged.
        for (int i = 0; i < CITIES.length; i++) if (CITIES[i].equals(city)) {
            latitude = CENTRES[i][0];
            longitude = CENTRES[i][1];
            hasCenter = true;
        }
    }

    private void locate() {
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1; the answer comes to onRequestPermissionsResult, which calls locate()
            // again when granted.
            requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            return;
        }
        LocationManager manager = getSystemService(LocationManager.class);
        List<String> providers = manager.getProviders(true);
        Location best = null;
        for (String provider : providers) {
            Location last = manager.getLastKnownLocation(provider);
            // Keeps the most recent last-known fix over all enabled providers, compared by fix
            // time.
            if (last != null && (best == null || last.getTime() > best.getTime())) best = last;
        }
        // A cached fix is used at once; with no enabled provider the failure path runs; otherwise
        // one fresh fix is asked of the first provider and delivered on the main thread to
        // located, possibly as null.
        if (best != null) located(best);
        else if (providers.isEmpty()) located(null);
        else manager.getCurrentLocation(providers.get(0), null, getMainExecutor(), this::located);
    }

    private void located(Location location) {
        // A fresh fix can arrive after the activity is destroyed.
        if (isDestroyed()) return;
        if (location == null) {
            unlocated("Sijaintia ei saatu. Valitse kaupunki.");
            return;
        }
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        hasCenter = true;
        uiRender();
    }

    private void unlocated(String message) {
        status.setText(message);
        // Opens the city list so the user can pick a centre by hand; hasCenter is left as it was.
        locationOptions.setVisibility(View.VISIBLE);
        CompactUi.syncLocationToggle(this);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
        // Only one permission is requested, so the first grant decides; an empty array, as from a
        // cancelled request, counts as refusal.
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) locate();
        else unlocated("Sijaintilupaa ei annettu. Valitse kaupunki.");
    }

    void uiRender() {
        weatherGeneration++;
        CompactUi.begin(this);
        results.removeAllViews();
        if (!hasCenter || data == null) {
            results.addView(text(hasCenter ? "Odotetaan kilpailutietoja…" : "Odotetaan sijaintia…"));
        } else {
            // The stand-alone weekday, "maanantai 21.12.", not the "maanantaina" of a sentence.
            DateTimeFormatter format = DateTimeFormatter.ofPattern("cccc d.M.", new Locale("fi", "FI"));
            LocalDate shown = null;
            for (MetrixRepository.Event event : data.events) {
                double km = distance(latitude, longitude, event.latitude, event.longitude);
                // Only events farther than the radius are dropped; one exactly at the radius
                // stays.
                if (km > radius) continue;
                // A header is added whenever the date differs from the previous event's, so one
                // header per date holds only while data.events is ordered by date, as
                // MetrixRepository.parse returns it in RulesTest.
                if (!event.date.equals(shown)) {
                    // A 1 × 0 spacer goes between date groups, never before the first.
                    if (shown != null) results.addView(new Space(this), new LinearLayout.LayoutParams(1, 0));
                    results.addView(text(event.date.format(format)));
                    shown = event.date;
                }
                results.addView(CompactUi.createCard(this, event, km, weatherGeneration));
            }
            // shown is still null only when no event passed the radius check.
            if (shown == null) results.addView(text("Ei viikkikisoja " + radius + " km:n säteellä."));
        }
        CompactUi.afterRender(this);
    }

    /** Great-circle distance in kilometres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    void uiOpen(String url) {
        try {
            // With no app able to open the link, a toast appears instead of the exception ending
            // the activity.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Linkkiä ei voitu avata", Toast.LENGTH_LONG).show();
        }
    }

    void uiShowInfo() {
        AboutUi.showInfo(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // BetaAccess runs before CompactUi here and in onPause.
        BetaAccess.resume(this);
        CompactUi.resume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BetaAccess.pause(this);
        CompactUi.pause(this);
    }

    @Override
    protected void onDestroy() {
        CompactUi.destroy(this);
        // shutdownNow interrupts a load still running; a result it still posts is dropped by the
        // isDestroyed check.
        weatherWorker.shutdownNow();
        super.onDestroy();
    }
}
