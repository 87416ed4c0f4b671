/*
 * Robolectric tests for the beta gate. The tests seed the "melvilin-beta-access" file with the
 * keys first and wall, then gate() launches MainActivity, requires that it is finishing and has
 * started BetaExpiredActivity, and builds that screen from the same intent. inspect() calls
 * BetaAccess.inspect with a fixed clock of 1000 ms uptime and boot -1, so the status rules can be
 * checked at any wall time.
 */
package fi.melvilin.viikkikset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The beta gate: MainActivity hands over to BetaExpiredActivity, and the rules of BetaAccess.inspect. */
@RunWith(RobolectricTestRunner.class)
public class BetaGateTest {
    /**
     * NOW is read once when the class loads, so every test compares against the same instant.
     */
    static final long NOW = System.currentTimeMillis(), DEADLINE = 1828908000000L, DAY = BetaTime.DAY;
    final Context app = RuntimeEnvironment.getApplication();

    SharedPreferences access() {
        return app.getSharedPreferences("melvilin-beta-access", 0);
    }

    BetaAccess.Status inspect(long wall) {
        return BetaAccess.inspect(app, Phone.source(wall, 1000, -1)).status;
    }

    /** Launches MainActivity, which must finish and open the gate screen, and opens that screen. */
    static BetaExpiredActivity gate() throws Exception {
        MainActivity main = Phone.launch().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BetaExpiredActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(BetaExpiredActivity.class, next).setup().get();
    }

    static List<String> texts(BetaExpiredActivity screen) {
        return Phone.texts(screen.getWindow().getDecorView());
    }

    @Test
    public void trialPast30DaysEndsOnExpiredScreen() throws Exception {
        // First use 31 days ago is past the 30-day trial, whose limit RulesTest checks.
        access().edit().putLong("first", NOW - 31 * DAY).commit();
        assertTrue(texts(gate()).contains("Beta-version käyttöaika on päättynyt"));
    }

    @Test
    public void clockSetBackAsksForCorrectedClockAndKeepsUsedTime() throws Exception {
        // A stored last wall time one day ahead of now looks like a clock set back.
        access().edit().putLong("first", NOW - DAY).putLong("wall", NOW + DAY).commit();
        BetaExpiredActivity screen = gate();
        assertTrue(texts(screen).contains("Beta-version käyttöaikaa ei voitu varmistaa"));
        assertTrue(texts(screen).stream().anyMatch(text -> text.startsWith("Laitteen kellossa havaittiin muutos.")));
        Phone.find(screen.getWindow().getDecorView(), "Vahvista korjattu kellonaika").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.await(screen::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The two days already used stay used.
        assertEquals(NOW - 2 * DAY, access().getLong("first", 0), 60_000);
    }

    @Test
    public void savedSettingsDialogShowsModePlaceAndRadius() throws Exception {
        // Seeds the main screen's settings so the gate screen can report them; the second text of
        // the dialog lists them.
        app.getSharedPreferences("settings", 0).edit().putString("mode", "city").putString("place", "Tampere").putInt("radius", 50).commit();
        access().edit().putLong("first", NOW - 31 * DAY).commit();
        BetaExpiredActivity screen = gate();
        Phone.find(screen.getWindow().getDecorView(), "Näytä tallennetut asetukset").performClick();
        assertTrue(Phone.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(1)
            .startsWith("Sijaintitapa: city\nTallennettu kaupunki: Tampere\nHakusäde: 50 km"));
    }

    @Test
    public void passedDeadlineOutranksTrialAndStorage() {
        access().edit().putLong("first", -1).commit();
        // With first at -1 the deadline still gives BUILD_EXPIRED, and a day before it the bad
        // record gives STORAGE; with a valid record 40 days old, the deadline again wins over
        // TRIAL_EXPIRED.
        assertEquals(BetaAccess.Status.BUILD_EXPIRED, inspect(DEADLINE));
        assertEquals(BetaAccess.Status.STORAGE, inspect(DEADLINE - DAY));
        access().edit().putLong("first", DEADLINE - 40 * DAY).commit();
        assertEquals(BetaAccess.Status.BUILD_EXPIRED, inspect(DEADLINE));
        assertEquals(BetaAccess.Status.TRIAL_EXPIRED, inspect(DEADLINE - DAY));
    }

    @Test
    public void earlierTrialRecordWinsSoClearingOneCannotExtendTrial() {
        // With nothing stored, the trial starts as ACTIVE at NOW.
        assertEquals(BetaAccess.Status.ACTIVE, inspect(NOW));
        access().edit().putLong("first", NOW + DAY).commit();
        assertEquals(BetaAccess.Status.ACTIVE, inspect(NOW));
        // A later first value written over the key is replaced by the earlier NOW.
        assertEquals(NOW, access().getLong("first", 0));
        access().edit().putLong("first", NOW - 31 * DAY).commit();
        assertEquals(BetaAccess.Status.TRIAL_EXPIRED, inspect(NOW));
        access().edit().remove("first").commit();
        // After the key is removed the earlier value comes back, so removing the key alone does
        // not restart the trial.
        assertEquals(BetaAccess.Status.TRIAL_EXPIRED, inspect(NOW));
        assertEquals(NOW - 31 * DAY, access().getLong("first", 0));
    }
}
