/*
 * Shows the blocking screen used when beta access is not active, re-checking the status from
 * BetaAccess on every create and resume. An ACTIVE status forwards straight to MainActivity and
 * closes this screen. Any other status rebuilds a scrollable page whose heading and message depend
 * on whether the period expired, the clock looked changed, or the stored state could not be read.
 * Its buttons open the website, re-run the check, confirm a corrected clock (CLOCK only), and show
 * the privacy notice and saved settings in selectable-text dialogs.
 */
package fi.melvilin.viikkikset;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BetaExpiredActivity extends Activity {

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Each call to show replaces the whole view tree through setContentView, so running it from
    // both onCreate and onResume does not stack content.
    show();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Re-evaluating on resume lets a user who fixed the device clock in system settings come back
    // and be let through without restarting.
    show();
  }

  private void show() {
    BetaAccess.Status status = BetaAccess.evaluate(this);
    if (status == BetaAccess.Status.ACTIVE) {
      // finish keeps this screen off the back stack, and the return skips building a page that
      // would never be seen.
      startActivity(new Intent(this, MainActivity.class));
      finish();
      return;
    }
    ScrollView scroll = new ScrollView(this);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    // Converts 20 dp to pixels, e.g. density 2.0 gives 40 px of padding on every side.
    int pad = (int) (20 * getResources().getDisplayMetrics().density);
    root.setPadding(pad, pad, pad, pad);
    root.setBackgroundColor(0xff080907);
    scroll.addView(root);
    setContentView(scroll);

    // Both trial and build expiry count as expired; CLOCK and any other non-active status get the
    // "could not be verified" heading instead.
    boolean expired = status == BetaAccess.Status.TRIAL_EXPIRED || status == BetaAccess.Status.BUILD_EXPIRED;
    text(root, expired ? "Beta-version käyttöaika on päättynyt" : "Beta-version käyttöaikaa ei voitu varmistaa", 22);
    // Three-way message: expired, then a CLOCK-specific hint, then a fallback for failures reading
    // or storing the trial settings.
    text(root, expired
      ? "Kiitos, että osallistuit sovelluksen beta-testaukseen!\n\nTämän beta-version käyttöaika on päättynyt.\n\nSovelluksesta on suunnitteilla virallinen maksullinen versio Google Play -kauppaan.\n\nLisätietoja tulevasta julkaisusta löydät kehittäjän verkkosivuilta."
      : status == BetaAccess.Status.CLOCK
        ? "Laitteen kellossa havaittiin muutos. Tarkista automaattinen päivämäärä ja aika laitteen asetuksista ja yritä uudelleen. Tietojasi ei ole poistettu eikä käyttöoikeutta ole lukittu pysyvästi."
        : "Käyttöajan asetuksia ei voitu lukea tai tallentaa. Yritä uudelleen tai ota yhteyttä kehittäjään. Tietojasi ei ole poistettu.", 16);
    button(root, "Siirry verkkosivustolle", () -> {
      // Any failure, whether a missing "website" key in the info JSON or no app able to open the
      // link, ends in the same toast.
      try {
        String website = BetaAccess.info(this).getString("website");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(website)));
      } catch (Exception e) {
        Toast.makeText(this, "Verkkosivustoa ei voitu avata", Toast.LENGTH_LONG).show();
      }
    });
    // Re-running show forwards to MainActivity if the status has meanwhile become ACTIVE.
    button(root, "Tarkista uudelleen", this::show);
    if (status == BetaAccess.Status.CLOCK) button(root, "Vahvista korjattu kellonaika", () ->
      new AlertDialog.Builder(this)
        .setTitle("Onko laitteen päivämäärä ja aika korjattu?")
        .setMessage("Tarkista laitteen automaattinen päivämäärä ja aika ennen vahvistusta. Jo käytetty kokeiluaika säilyy; kokeilu ei ala alusta. Vuoden takaraja tarkistetaan erikseen.")
        .setNegativeButton("Peruuta", null)
        .setPositiveButton("Vahvista", (d, w) -> {
          // show runs whether or not confirmation succeeded, so the page always reflects the
          // status after the attempt.
          if (!BetaAccess.confirmCorrectedClock(this)) {
            Toast.makeText(this, "Kellonaikaa ei voitu vahvistaa", Toast.LENGTH_LONG).show();
          }
          show();
        })
        .show());
    button(root, "Tietosuojaseloste", this::privacy);
    button(root, "Näytä tallennetut asetukset", this::settings);
  }

  private void text(LinearLayout root, String value, int size) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(0xffffffff);
    view.setPadding(0, 12, 0, 12);
    // Selectable text lets the user copy the message.
    view.setTextIsSelectable(true);
    root.addView(view);
  }

  private void button(LinearLayout root, String label, Runnable action) {
    Button button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setOnClickListener(v -> action.run());
    root.addView(button);
  }

  /**
   * Joins each "privacy" section as its title line followed by its paragraphs separated by blank
   * lines; any malformed JSON shows a fallback notice instead.
   */
  private void privacy() {
    try {
      JSONObject data = BetaAccess.info(this);
      StringBuilder text = new StringBuilder();
      JSONArray sections = data.getJSONArray("privacy");
      for (int i = 0; i < sections.length(); i++) {
        JSONObject section = sections.getJSONObject(i);
        text.append(section.getString("title")).append("\n");
        JSONArray paragraphs = section.getJSONArray("paragraphs");
        for (int j = 0; j < paragraphs.length(); j++) {
          text.append(paragraphs.getString(j)).append("\n\n");
        }
      }
      readable("Tietosuojaseloste", text.toString());
    } catch (Exception e) {
      readable("Tietosuojaseloste", "Selostetta ei voitu avata. Ota yhteyttä kehittäjään.");
    }
  }

  private void settings() {
    // Reads the user's own "settings" file with the defaults gps, a dash and 20 km when a value
    // was never stored.
    SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
    String value = "Sijaintitapa: " + preferences.getString("mode", "gps")
      + "\nTallennettu kaupunki: " + preferences.getString("place", "–")
      + "\nHakusäde: " + preferences.getInt("radius", 20) + " km";
    readable("Tallennetut asetukset", value + "\n\nTekstin voi valita ja kopioida. Sovellus ei tallenna omia kierroksia tai tuloksia.");
  }

  /**
   * Wraps the body in a ScrollView so long texts such as the privacy notice stay readable in a
   * dialog.
   */
  private void readable(String title, String body) {
    TextView view = new TextView(this);
    view.setText(body);
    view.setTextIsSelectable(true);
    view.setPadding(24, 16, 24, 16);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(view);
    new AlertDialog.Builder(this).setTitle(title).setView(scroll).setPositiveButton("Sulje", null).show();
  }
}
