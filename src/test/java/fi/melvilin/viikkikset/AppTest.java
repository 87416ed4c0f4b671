/*
 * Robolectric tests that drive MainActivity as a user would, through Phone. launch() grants the
 * location permission with a fix at the Helsinki entry of CITIES, starts the activity and waits
 * for its loads. Assertions work on screen(), the visible texts in view order, often by offset
 * from a competition name, so they rely on the order of texts inside a card and on the data files
 * Phone serves. click() and dialog() let a test move through buttons and stacked dialogs.
 */
package fi.melvilin.viikkikset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

import java.net.ServerSocket;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's jobs, with the stand-ins and a phone in Helsinki. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class AppTest {
    static MainActivity launch() throws Exception {
        // The same coordinates as CENTRES[0], so distances match those of choosing Helsinki.
        Phone.locate(60.1699, 24.9384);
        return Phone.launch().get();
    }

    static List<String> screen(MainActivity activity) {
        return Phone.texts(activity.getWindow().getDecorView());
    }

    static void click(View root, String text) {
        Phone.find(root, text).performClick();
        // Waits until no shown text starts with "Haetaan", for at most Phone.await's 15 seconds;
        // the boolean is ignored, so a timeout shows up only as a failing assertion later.
        Phone.await(() -> Phone.texts(root).stream().noneMatch(value -> value.startsWith("Haetaan")));
    }

    static SharedPreferences settings() {
        // The same file MainActivity reads as prefs; mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
    }

    static String day(int days) {
        String label = LocalDate.now(MetrixRepository.FINLAND).plusDays(days).format(DateTimeFormatter.ofPattern("cccc d.M.", new Locale("fi")));
        // Uses the header pattern in Finland's zone and capitalises the first letter, because the
        // screen shows the weekday capitalised.
        return Character.toUpperCase(label.charAt(0)) + label.substring(1);
    }

    static View dialog() {
        // Takes the newest dialog, which must still be showing, and returns its view tree for text
        // searches.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void listsCompetitionsWithinRadiusByDate() throws Exception {
        MainActivity activity = launch();
        // The logo is the first child of root.
        assertNotNull(((ImageView) activity.root.getChildAt(0)).getDrawable());
        List<String> texts = screen(activity);
        assertTrue(texts.contains("4 kisaa"));
        assertTrue(texts.contains("20 km · Seuraavat 30 päivää"));
        assertTrue(texts.stream().anyMatch(text -> text.startsWith("Päivitetty tänään klo ")));
        // The filter keeps only date headers and names ending in "kisa" or "viikkari", so the
        // expected list checks both the grouping by date and the order inside each day.
        assertEquals(List.of(day(1), "Keskuspuiston viikkari", "Kivikon viikkokisa", day(2), "Oittaan tiistaikisa", day(3), "Talin iltakisa"),
            texts.stream().filter(text -> text.startsWith(day(1)) || text.startsWith(day(2)) || text.startsWith(day(3)) || text.endsWith("kisa") || text.endsWith("viikkari")).toList());
        // Two texts before the name is a line split by " · " whose second part is the distance,
        // written with a decimal comma.
        assertEquals("4,6 km", texts.get(texts.indexOf("Keskuspuiston viikkari") - 2).split(" · ")[1]);
    }

    @Test
    public void calendarServerDownShowsError() throws Exception {
        Phone.servers();
        int closed;
        // Port 0 picks a free port, and the socket is closed when the try ends, so connections
        // there are refused.
        try (ServerSocket socket = new ServerSocket(0)) { closed = socket.getLocalPort(); }
        Phone.route("discgolfmetrix.com", closed);
        try {
            MainActivity activity = launch();
            // The status text is the failure message; the waiting text shows that a centre exists
            // but no data does.
            assertNotNull(activity.status.getText().toString(), Phone.find(activity.root, "Odotetaan kilpailutietoja…"));
            assertTrue(activity.status.getText().toString().contains("refused"));
        } finally {
            // Restores the route so later tests in the same JVM reach the server again.
            Phone.route("discgolfmetrix.com", Phone.metrix.getAddress().getPort());
        }
    }

    @Test
    public void radiusButtonRerendersAndIsStored() throws Exception {
        MainActivity activity = launch();
        // At 5 km only one competition is left; 50 km brings in one that lies farther out.
        click(activity.root, "5");
        List<String> texts = screen(activity);
        assertTrue(texts.contains("1 kisaa"));
        assertTrue(texts.contains("Keskuspuiston viikkari"));
        assertFalse(texts.contains("Talin iltakisa"));
        assertEquals(5, settings().getInt("radius", 0));
        click(activity.root, "50");
        assertTrue(screen(activity).contains("Porvoon viikkari"));
    }

    @Test
    public void storedRadiusOf200StartsAs100() throws Exception {
        // commit() writes synchronously, so the value is in place before onCreate reads it; the
        // normalised value is then written back.
        settings().edit().putInt("radius", 200).commit();
        MainActivity activity = launch();
        assertEquals(100, activity.radius);
        assertTrue(Phone.find(activity.root, "100").isSelected());
        assertEquals(100, settings().getInt("radius", 0));
    }

    @Test
    public void cityChoiceRecentresAndSurvivesRestart() throws Exception {
        MainActivity activity = launch();
        activity.locationToggle.performClick();
        assertEquals(View.VISIBLE, activity.locationOptions.getVisibility());
        click(activity.root, "Tampere");
        assertEquals("city", settings().getString("mode", null));
        assertEquals("Tampere", settings().getString("place", null));
        assertEquals(View.GONE, activity.locationOptions.getVisibility());
        List<String> texts = screen(activity);
        assertTrue(texts.contains("Kaupin viikkokisa"));
        assertFalse(texts.contains("Keskuspuiston viikkari"));
        // A second launch reads the stored city mode, so the toggle shows the city and the list is
        // centred on it.
        MainActivity again = Phone.launch().get();
        assertEquals("Tampere", again.locationToggle.getText().toString());
        assertTrue(screen(again).contains("Kaupin viikkokisa"));
    }

    @Test
    public void refusedPermissionOpensTheCities() throws Exception {
        Phone.servers();
        // Built without Phone.locate, so the permission is not granted and onCreate requests it;
        // the test then answers with a refusal itself.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        Phone.settle(activity);
        assertEquals(View.VISIBLE, activity.locationOptions.getVisibility());
        assertEquals("Sijaintilupaa ei annettu. Valitse kaupunki.", activity.status.getText().toString());
        // The refusal leaves hasCenter false, so the results show the wait for a location.
        assertNotNull(Phone.find(activity.root, "Odotetaan sijaintia…"));
    }

    @Test
    public void cardShowsWeatherAtStartHour() throws Exception {
        List<String> texts = screen(launch());
        int card = texts.indexOf("Keskuspuiston viikkari");
        // Card texts four to seven after the name are temperature, condition with start hour, rain
        // probability and wind.
        assertEquals(List.of("-1 °C", "Lumisadetta · klo 18.00", "10 %", "3 m/s"), texts.subList(card + 4, card + 8));
        card = texts.indexOf("Kivikon viikkokisa");
        assertEquals("Lumisadetta · klo 19.00", texts.get(card + 4));
        assertEquals("Sää vaatii tarkan alkamisajan", texts.get(texts.indexOf("Talin iltakisa") + 4));
    }

    @Test
    public void cardShowsParticipantsAndDetails() throws Exception {
        MainActivity activity = launch();
        List<String> texts = screen(activity);
        int card = texts.indexOf("Keskuspuiston viikkari");
        // The two texts after the name are participants and free places; a full competition shows
        // "TÄYNNÄ" at the third, and missing data replaces the second.
        assertEquals(List.of("12/24 pelaajaa", "12 vapaana"), texts.subList(card + 2, card + 4));
        assertEquals("TÄYNNÄ", texts.get(texts.indexOf("Oittaan tiistaikisa") + 3));
        assertEquals("Osallistujatiedot eivät saatavilla", texts.get(texts.indexOf("Kivikon viikkokisa") + 2));
        click(activity.root, "Lisätiedot");
        texts = screen(activity);
        // The registration end in the details is tomorrow's date in d.M. form.
        String end = LocalDate.now(MetrixRepository.FINLAND).plusDays(1).format(DateTimeFormatter.ofPattern("d.M."));
        assertEquals(List.of("Väyliä: 18", "Par: 56", "Kilpailuluokat: MPO, FPO, MA40", "Ilmoittautuminen päättyy: " + end + " 17.00",
            "Maksu 5 € paikan päällä.", "Tuulenpuuskat: 6 m/s"), texts.subList(texts.indexOf("Lisätiedot") + 1, texts.indexOf("Lisätiedot") + 7));
    }

    @Test
    public void competitionNameOpensMetrixPage() throws Exception {
        MainActivity activity = launch();
        Phone.find(activity.root, "Keskuspuiston viikkari").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Tapping the name opens a VIEW intent on the competition's page, ending in its id.
        assertEquals("https://discgolfmetrix.com/4101", intent.getDataString());
    }

    @Test
    public void aboutPrivacyBetaDialogsAndFeedback() throws Exception {
        MainActivity activity = launch();
        // Each click opens a further dialog, and dialog() always returns the newest one.
        click(activity.root, "Tietoja sovelluksesta");
        View about = dialog();
        assertTrue(Phone.texts(about).containsAll(List.of("Kehittäjä: Melvilin", "Versio: 0.5.0 BETA")));
        click(about, "Tietosuojaseloste");
        assertTrue(Phone.texts(dialog()).containsAll(List.of("Sijainti", "Verkkopalvelut", "Laitteeseen tallennetut tiedot")));
        click(about, "Tietosuoja ja beta-versio");
        View beta = dialog();
        assertTrue(Phone.texts(beta).stream().anyMatch(text -> text.contains("takaraja päättyy 16.12.2027")));
        click(beta, "Beta-version tiedot");
        assertTrue(Phone.texts(dialog()).contains(BetaUi.notice()));
        click(beta, "Lähetä palautetta");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Only the mail address before the query part of the SENDTO data is checked.
        assertEquals("palaute@kehittaja.example", mail.getData().getSchemeSpecificPart().split("\\?")[0]);
    }

    @Test
    public void welcomeNoticeShowsOnceUntilAcknowledged() throws Exception {
        launch();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Phone.texts(dialog()).contains("Tervetuloa beta-versioon!"));
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(notice.isShowing());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("melvilin-beta", 0).getBoolean(BetaUi.NOTICE_KEY, false));
        launch();
        // An acknowledged notice opens no new dialog on the next launch, so the latest dialog is
        // still the first one.
        assertEquals(notice, ShadowDialog.getLatestDialog());
    }
}
