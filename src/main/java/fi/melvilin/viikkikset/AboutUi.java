/*
 * Builds the app's "about" and privacy-notice dialogs from metadata bundled in the app-info.json
 * asset, which is parsed once and cached for all later calls. showInfo and showPrivacy both fill a
 * padded vertical layout (content) with styled text rows (paragraph) and link buttons. They wrap
 * that layout in a scrollable AlertDialog (dialog) and hand it to display, which shows it and then
 * styles the window. Beta-specific rows are added only when BetaUi.enabled reports true.
 */
package fi.melvilin.viikkikset;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.util.Linkify;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AboutUi {
    /**
     * Parsed app-info.json shared by both dialogs; set on the first successful info call and never
     * cleared, so later calls skip the asset read.
     */
    private static JSONObject info;

    /**
     * The asset is copied whole into memory in 4 KB chunks and decoded as UTF-8 only at the end,
     * so multi-byte characters split across chunk boundaries stay intact. Any read or parse
     * failure becomes an unchecked IllegalStateException, never a null result.
     */
    static JSONObject info(MainActivity activity) {
        if (info != null) {
            return info;
        }
        try (InputStream input = activity.getAssets().open("app-info.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
            }
            info = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            return info;
        } catch (Exception error) {
            throw new IllegalStateException("Bundled application metadata is missing", error);
        }
    }

    public static String version(MainActivity activity) {
        // optString yields an empty string instead of throwing when "version" is absent.
        return info(activity).optString("version");
    }

    /**
     * Converts dp to pixels by screen density, rounded; e.g. 8 dp at density 2.75 gives 22 px.
     */
    private static int dp(MainActivity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Headings are white, 18 sp, bold and flagged as accessibility headings (an API 28 call). Body
     * text is grey and 15 sp, with web URLs and email addresses turned into tappable orange links.
     */
    static TextView paragraph(MainActivity activity, String text, boolean heading) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(heading ? 0xffffffff : 0xffa9aea8);
        view.setTextSize(heading ? 18 : 15);
        view.setPadding(0, dp(activity, 8), 0, dp(activity, 8));
        view.setTextIsSelectable(true);
        view.setLineSpacing(0, 1.2f);
        if (!heading) {
            Linkify.addLinks(view, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            view.setLinkTextColor(0xfff28c50);
        }
        if (heading) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            view.setAccessibilityHeading(true);
        }
        return view;
    }

    static LinearLayout content(MainActivity activity) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(activity, 20), dp(activity, 8), dp(activity, 20), dp(activity, 8));
        return content;
    }

    static AlertDialog dialog(MainActivity activity, String title, LinearLayout content,
                              String close) {
        ScrollView scroll = new ScrollView(activity);
        // Without fill-viewport, short content keeps its natural height instead of stretching to
        // the scroll view.
        scroll.setFillViewport(false);
        scroll.addView(content);
        scroll.setBackgroundColor(0xff20221f);
        return new AlertDialog.Builder(activity).setTitle(title).setView(scroll)
            .setPositiveButton(close, (dialog, which) -> dialog.dismiss()).create();
    }

    /**
     * The dialog must be shown before styling, because AlertDialog creates its buttons only during
     * show; getButton would otherwise return null.
     */
    static void display(MainActivity activity, AlertDialog dialog) {
        dialog.show();
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xff20221f);
        background.setCornerRadius(dp(activity, 20));
        dialog.getWindow().setBackgroundDrawable(background);
        // Width is the screen width minus 24 dp, capped at 620 dp; height is fixed at 84% of the
        // screen. Example: 1080×2400 px at density 2.75 gives min(1080−66, 1705) = 1014 px wide
        // and 2016 px high.
        dialog.getWindow().setLayout(Math.min(
            activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 24),
            dp(activity, 620)), (int) (activity.getResources().getDisplayMetrics().heightPixels
            * .84));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xfff28c50);
    }

    /**
     * Rows are added in display order: title, developer, website, version, optional beta button,
     * optional preview note, privacy button, then data-source credits and links.
     */
    public static void showInfo(MainActivity activity) {
        JSONObject app = info(activity);
        LinearLayout content = content(activity);
        content.addView(paragraph(activity, "Melvilin Viikkikset", true));
        content.addView(paragraph(activity, "Kehittäjä: " + app.optString("developer"), false));
        Button website = new Button(activity);
        website.setText("Verkkosivusto: kehittaja.example ↗");
        website.setAllCaps(false);
        website.setTextColor(0xfff28c50);
        // The link target comes from the metadata's "website" key; only the button label is fixed
        // text.
        website.setOnClickListener(view -> activity.uiOpen(app.optString("website")));
        content.addView(website);
        content.addView(paragraph(activity, "Versio: " + BetaUi.version(activity), false));
        if (BetaUi.enabled(activity)) {
            BetaUi.button(activity, content, "Tietosuoja ja beta-versio", () -> BetaUi.show(activity));
        }
        if (app.optBoolean("preview")) {
            content.addView(paragraph(activity,
                "Kehitysesikatselu – tietosuojan julkaisutarkistus on kesken.", false));
        }
        Button privacy = new Button(activity);
        privacy.setText("Tietosuojaseloste");
        privacy.setAllCaps(false);
        privacy.setTextColor(0xfff28c50);
        privacy.setOnClickListener(view -> showPrivacy(activity));
        content.addView(privacy);
        content.addView(paragraph(activity, "Kilpailutiedot: Disc Golf Metrix. Melvilin Viikkikset "
            + "on itsenäinen sovellus. Ilmoittautuminen avautuu Metrixiin.", false));
        content.addView(paragraph(activity, "Säätiedot: Open-Meteo, CC BY 4.0. Arvot on "
            + "pyöristetty näyttöä varten. Kuvakkeet on sovitettu Melvilin sää -sovelluksesta. "
            + "Sää koskee kilpailun alkamisajan lähintä tasatuntia. "
            + "Ukkosriski ei ole virallinen varoitus.", false));
        // Each pair is {label, URL}; the lambda captures that iteration's array, so every button
        // opens its own URL.
        for (String[] link : new String[][] {
            {"Säälähde ↗", "https://open-meteo.com/"},
            {"Lisenssi ↗", "https://open-meteo.com/en/licence"}
        }) {
            Button button = new Button(activity);
            button.setText(link[0]);
            button.setAllCaps(false);
            button.setTextColor(0xfff28c50);
            button.setOnClickListener(view -> activity.uiOpen(link[1]));
            content.addView(button);
        }
        display(activity, dialog(activity, "Tietoja sovelluksesta", content, "Sulje"));
    }

    /**
     * Requires the metadata to hold a "privacy" array whose entries each have a "title" and a
     * "paragraphs" array. Each entry becomes one heading followed by one body row per paragraph,
     * after the optional preview and beta notes.
     */
    public static void showPrivacy(MainActivity activity) {
        JSONObject app = info(activity);
        LinearLayout content = content(activity);
        if (app.optBoolean("preview")) {
            content.addView(paragraph(activity, "Kehitysesikatselu – ei hyväksytty jakeluun.", false));
        }
        if (BetaUi.enabled(activity)) {
            content.addView(paragraph(activity,
                "Beta: tervetuloilmoituksen kuittaus, ensimmäisen käynnistyksen aika sekä "
                    + "viimeinen hyväksytty paikallinen kellonaika ja käynnistyslaskuri tallennetaan "
                    + "laitteen yksityiseen tallennustilaan käyttöajan tarkistamiseksi. "
                    + "Ensikäynnistyksestä säilytetään myös paikallinen varakopio. "
                    + "Tietoja ei lähetetä palvelimelle. Sen voi poistaa tyhjentämällä "
                    + "sovelluksen tiedot. Käyttöanalytiikkaa tai kaatumisraportteja ei kerätä tässä versiossa.",
                false));
        }
        JSONArray privacy = app.optJSONArray("privacy");
        for (int section = 0; section < privacy.length(); section++) {
            JSONObject part = privacy.optJSONObject(section);
            content.addView(paragraph(activity, part.optString("title"), true));
            JSONArray paragraphs = part.optJSONArray("paragraphs");
            for (int paragraph = 0; paragraph < paragraphs.length(); paragraph++) {
                content.addView(paragraph(activity, paragraphs.optString(paragraph), false));
            }
        }
        display(activity, dialog(activity, "Melvilin Viikkikset – Tietosuojaseloste", content,
            "Takaisin"));
    }
}
