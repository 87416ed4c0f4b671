/*
 * Beta-channel helpers used by MainActivity, switched on only when the app info reports the "beta"
 * release channel. firstLaunch shows a non-cancelable welcome notice once, and stops showing it
 * only after the acknowledgement has been committed to the separate "melvilin-beta" preferences.
 * show builds the privacy and beta dialog with buttons for the privacy notice, the beta details
 * and email feedback. All dialogs are assembled through the AboutUi content, paragraph, dialog and
 * display helpers.
 */
package fi.melvilin.viikkikset;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

/** Beta welcome notice, privacy and beta information dialogs, and feedback. */
public final class BetaUi {
  /**
   * Once this key holds true, firstLaunch returns early; renaming the key would show the notice
   * again to every user.
   */
  static final String NOTICE_KEY = "welcome_v1_acknowledged";

  /**
   * A missing channel reads as an empty string, so such builds are treated as non-beta.
   */
  static boolean enabled(MainActivity activity) { return "beta".equals(AboutUi.info(activity).optString("androidReleaseChannel")); }
  /**
   * Beta state lives in its own "melvilin-beta" file, separate from the user's "settings".
   */
  static SharedPreferences preferences(MainActivity activity) { return activity.getSharedPreferences("melvilin-beta", Context.MODE_PRIVATE); }
  /**
   * The " BETA" suffix also ends up in the feedback mail subject.
   */
  static String version(MainActivity activity) { return AboutUi.version(activity) + (enabled(activity) ? " BETA" : ""); }

  static String notice() {
    return "Kiitos, että olet mukana testaamassa sovellusta.\n\nTämä on sovelluksen kehitysvaiheessa oleva beta-versio. Sovelluksessa saattaa vielä esiintyä virheitä tai keskeneräisiä toimintoja.\n\nBeta-versio on tällä hetkellä maksuton. Käyttöaika on 30 päivää ensimmäisestä käynnistyksestä. Lisäksi rakennuksella on julkaisupäivästä laskettu 365 päivän ehdoton takaraja.\n\nSovelluksesta on suunnitteilla myöhemmin julkaistava maksullinen versio Google Play -kauppaan.\n\nVirallisen julkaisun ajankohta ja hinta ilmoitetaan myöhemmin.\n\nKiitos osallistumisestasi sovelluksen kehittämiseen!";
  }

  public static void firstLaunch(MainActivity activity) {
    // Skips non-beta builds and users who already acknowledged, and avoids showing a dialog on a
    // finishing or destroyed activity.
    if (!enabled(activity) || preferences(activity).getBoolean(NOTICE_KEY, false) || activity.isFinishing() || activity.isDestroyed()) return;
    LinearLayout content = AboutUi.content(activity);
    content.addView(AboutUi.paragraph(activity, notice(), false));
    // The test-date warning appears only when the info flag is true.
    if (AboutUi.info(activity).optBoolean("androidBetaTestDate")) {
      content.addView(AboutUi.paragraph(activity, "AIKARAJATESTI: julkaisupäivä on testiarvo. Tämä ei ole julkiseen jakeluun tarkoitettu beta.", false));
    }
    content.addView(AboutUi.paragraph(activity, "Käyttöanalytiikka ja kaatumisraportointi eivät ole käytössä tässä valmisteluversiossa. Analytiikkatietoja ei kerätä eikä lähetetä.", false));
    AlertDialog dialog = AboutUi.dialog(activity, "Tervetuloa beta-versioon!", content, "Jatka sovellukseen");
    // Non-cancelable so back or an outside tap cannot close the notice without acknowledging it.
    dialog.setCancelable(false);
    // The dialog must be shown before getButton, since AlertDialog creates its buttons only on
    // show; replacing the listener also stops the default dismiss-on-click.
    AboutUi.display(activity, dialog);
    // The dialog stays open until the acknowledgement is actually stored.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
      // commit is synchronous and reports failure, unlike apply; on failure the dialog stays open
      // so the user can retry.
      if (!preferences(activity).edit().putBoolean(NOTICE_KEY, true).commit()) {
        Toast.makeText(activity, "Valintaa ei voitu tallentaa. Yritä uudelleen.", Toast.LENGTH_LONG).show();
        return;
      }
      dialog.dismiss();
    });
  }

  /**
   * Returns the button so callers can adjust it further.
   */
  static Button button(MainActivity activity, LinearLayout content, String label, Runnable action) {
    Button button = new Button(activity);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextColor(0xfff28c50);
    button.setOnClickListener(view -> action.run());
    content.addView(button);
    return button;
  }

  public static void show(MainActivity activity) {
    LinearLayout content = AboutUi.content(activity);
    content.addView(AboutUi.paragraph(activity, "Versio " + version(activity), true));
    // The deadline date comes from the info JSON, with a dash when it is absent.
    content.addView(AboutUi.paragraph(activity, "Beta on maksuton 30 päivää ensimmäisestä käynnistyksestä. Rakennuksen riippumaton 365 päivän takaraja päättyy " + AboutUi.info(activity).optString("androidBetaDeadlineDate", "–") + ". Maksullinen Google Play -versio on suunnitteilla; julkaisuaika ja hinta ilmoitetaan myöhemmin.", false));
    content.addView(AboutUi.paragraph(activity, "Käyttöanalytiikka: pois käytöstä", true));
    content.addView(AboutUi.paragraph(activity, "Firebase-projektia ja tietosuojatietoja ei ole vielä määritetty. Analytiikkaa ei voi ottaa käyttöön tässä versiossa. Sovellus ei kerää tai lähetä käyttöanalytiikkaa eikä kaatumisraportteja. Kun analytiikka valmistuu, lupa pyydetään erikseen ja siitä voi kieltäytyä.", false));
    button(activity, content, "Tietosuojaseloste", () -> AboutUi.showPrivacy(activity));
    button(activity, content, "Beta-version tiedot", () -> {
      LinearLayout details = AboutUi.content(activity);
      details.addView(AboutUi.paragraph(activity, notice(), false));
      AboutUi.display(activity, AboutUi.dialog(activity, "Beta-version tiedot", details, "Sulje"));
    });
    button(activity, content, "Lähetä palautetta", () -> feedback(activity));
    AboutUi.display(activity, AboutUi.dialog(activity, "Tietosuoja ja beta-versio", content, "Sulje"));
  }

  private static void feedback(MainActivity activity) {
    String contact = AboutUi.info(activity).optString("contact");
    // Address and subject are URI-encoded so spaces and the dash in the subject survive inside the
    // mailto URI.
    Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(contact) + "?subject=" + Uri.encode("Melvilin Viikkikset " + version(activity) + " – palaute")));
    try { activity.startActivity(mail); }
    catch (ActivityNotFoundException ignored) { Toast.makeText(activity, "Sähköpostisovellusta ei löytynyt. Palaute: " + contact, Toast.LENGTH_LONG).show(); }
  }
}
