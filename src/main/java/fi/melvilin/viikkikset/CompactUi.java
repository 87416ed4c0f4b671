/*
 * Restyles an activity's existing layout into a dark, compact look and builds one card per listed
 * event, each showing participants, a forecast and expandable details. The static `screens` map
 * holds one `Screen` per activity. `install` creates it, `begin` clears its card list before a
 * render, `createCard` adds cards, and `afterRender` syncs the radius buttons, badge and status
 * text. `pause`, `resume` and `destroy` gate the five-minute refresh tick and the background
 * detail loads. Each card starts its weather load when built. Its competition details load lazily,
 * when the card becomes visible or is expanded, at most once per five minutes. Results arriving on
 * the UI thread are dropped once the card's generation or screen is no longer current.
 */
package fi.melvilin.viikkikset;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CompactUi {
    private static final int CARD = 0xFF20221F;
    private static final int ORANGE = 0xFFF28C50;
    private static final int MUTED = 0xFFA9AEA8;
    private static final Locale FI = new Locale("fi", "FI");
    /**
     * Keyed by object identity, so each activity instance has its own `Screen` no matter how
     * `equals` behaves. Entries are added in `install` and removed in `destroy`; most entry points
     * return early when no entry exists.
     */
    private static final Map<MainActivity, Screen> screens = new IdentityHashMap<>();
    /**
     * Radius choices in kilometres. Each becomes one button, in this order, and six values fill
     * exactly one row of the six-column `RadiusFlow`.
     */
    private static final int[] RADII = {5, 10, 20, 30, 50, 100};

    /**
     * Per-activity state shared by all of its cards. The single-thread executor runs detail loads
     * one after another, the main-looper handler drives `tick`, and the `paused` and `closed`
     * flags stop new work.
     */
    private static final class Screen {
        final MainActivity activity;
        final List<Card> cards = new ArrayList<>();
        final Map<Integer, Button> radii = new LinkedHashMap<>();
        final DetailsRepository details = new DetailsRepository();
        final ExecutorService detailWorker = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Kept as one Runnable instance so that `removeCallbacks(tick)` can find and cancel
         * exactly what `postDelayed` queued; a fresh lambda at each call would not match.
         */
        final Runnable tick = () -> tick();
        TextView badge;
        boolean paused;
        boolean closed;
        Screen(MainActivity activity) { this.activity = activity; }
        // Periodically refreshes details of the cards currently on screen.
        void tick() {
            // Returning here without reposting ends the loop; `resume` restarts it by posting
            // `tick` again.
            if (closed || paused || activity.isDestroyed()) return;
            // `isShown` requires every ancestor to be visible, and `getGlobalVisibleRect` returns
            // false when the card is clipped fully out of view, so only on-screen cards are asked.
            // `loadDetails` applies its own five-minute throttle on top.
            for (Card card : cards) if (card.box.isShown() && card.box.getGlobalVisibleRect(new Rect())) card.loadDetails();
            // 300_000 ms is five minutes, the same interval `loadDetails` uses as its minimum gap
            // between attempts.
            handler.postDelayed(tick, 300_000);
        }
    }

    /**
     * One event's view tree plus its asynchronous state. `pending` blocks overlapping detail
     * loads, `lastAttempt` drives the throttle, `finished` becomes true once a detail result
     * arrives, and `gusts` carries a weather value into the details panel.
     */
    private static final class Card {
        final MainActivity activity;
        final Screen screen;
        final MetrixRepository.Event event;
        /**
         * Compared with `activity.weatherGeneration` in `live()`. A card built for generation 3
         * silently drops every later result once the activity's value is no longer 3.
         */
        final int generation;
        final LinearLayout box;
        final TextView players, available, freshness, condition, temp, rain, wind, detailsButton;
        final ProgressBar fill;
        final ImageView weatherIcon;
        final LinearLayout weatherBox, extra;
        CompetitionDetails details;
        Double gusts;
        boolean pending, finished;
        long lastAttempt;
        /**
         * Builds the views top to bottom: header, name, course link, participants with fill bar,
         * weather box, details button and hidden extra panel. It then shows the placeholder
         * details and starts the weather load.
         */
        Card(MainActivity activity, Screen screen, MetrixRepository.Event event, double km, int generation) {
            this.activity = activity;
            this.screen = screen;
            this.event = event;
            this.generation = generation;
            box = column(activity);
            LinearLayout.LayoutParams boxParams = full();
            boxParams.bottomMargin = dp(activity, 10);
            box.setLayoutParams(boxParams);
            box.setPadding(dp(activity, 14), dp(activity, 14), dp(activity, 14), dp(activity, 14));
            GradientDrawable cardBackground = background(activity, CARD, 0xFF41443E);
            cardBackground.setCornerRadius(dp(activity, 22));
            box.setBackground(cardBackground);

            LinearLayout top = row(activity);
            // A width of 0 with weight 1 lets the label take the space the time text leaves over.
            // The distance is printed with one decimal in the Finnish locale, e.g. 12.34 becomes
            // "12,3 km".
            top.addView(text(activity, "VIIKKOKISA · " + String.format(FI, "%.1f km", km), 12, ORANGE, true), new LinearLayout.LayoutParams(0, -2, 1));
            TextView time = text(activity, event.time.isEmpty() ? "Aika avoin" : event.time, 16, Color.WHITE, true);
            time.setSingleLine(true);
            top.addView(time);
            box.addView(top, full());

            // `fromHtml(...).toString()` turns markup and entities in the name into plain text
            // before display.
            TextView name = action(activity, Html.fromHtml(event.name, Html.FROM_HTML_MODE_LEGACY).toString(),
                    () -> activity.uiOpen("https://discgolfmetrix.com/" + event.id));
            name.setTextColor(Color.WHITE);
            name.setTextSize(19);
            name.setLineSpacing(0, 1.25f);
            name.setLetterSpacing(-0.01f);
            box.addView(name, full());

            String rawCourse = Html.fromHtml(event.course, Html.FROM_HTML_MODE_LEGACY).toString();
            SpannableString courseText = new SpannableString(rawCourse + " · Metrix ↗");
            // Only the appended suffix is clickable. The span starts at `rawCourse.length() + 3`,
            // skipping the three characters space, middle dot, space; e.g. a 6-character course
            // makes the span run from index 9 to the end.
            courseText.setSpan(new ClickableSpan() {
                @Override public void onClick(View widget) { activity.uiOpen("https://discgolfmetrix.com/" + event.id); }
                @Override public void updateDrawState(TextPaint paint) {
                    paint.setColor(ORANGE);
                    paint.setUnderlineText(false);
                    // Weight 600 uses the `Typeface.create(family, weight, italic)` overload to
                    // get a semi-bold look.
                    paint.setTypeface(Typeface.create(Typeface.create("sans-serif", Typeface.NORMAL), 600, false));
                }
            }, rawCourse.length() + 3, courseText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView course = text(activity, "", 13, MUTED, false);
            course.setText(courseText);
            course.setMinHeight(dp(activity, 44));
            course.setGravity(Gravity.CENTER_VERTICAL);
            // A `ClickableSpan` only receives taps when the TextView has `LinkMovementMethod`. The
            // 44 dp minimum height gives the link a usable touch area.
            course.setMovementMethod(LinkMovementMethod.getInstance());
            box.addView(course, full());
            gap(activity, box, 8);

            View divider = new View(activity);
            divider.setBackgroundColor(0xFF41443E);
            box.addView(divider, new LinearLayout.LayoutParams(-1, dp(activity, 1)));
            gap(activity, box, 8);

            LinearLayout participantRow = row(activity);
            players = text(activity, "Haetaan osallistujia…", 13, 0xFFE4E8E1, false);
            available = text(activity, "", 14, ORANGE, true);
            available.setMaxWidth(dp(activity, 95));
            available.setGravity(Gravity.END);
            players.setCompoundDrawablePadding(dp(activity, 6));
            participantRow.addView(players, new LinearLayout.LayoutParams(0, -2, 1));
            participantRow.addView(available);
            box.addView(participantRow, full());

            fill = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            // A maximum of 1000 lets the bar show the fill ratio in per mille rather than whole
            // percent.
            fill.setMax(1000);
            fill.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF41443F));
            fill.setVisibility(View.GONE);
            // Layer 0 is the grey track. Layer 1 is an orange shape inside a `ClipDrawable` that
            // reveals a left-anchored portion matching the progress level.
            LayerDrawable progressBackground = new LayerDrawable(new Drawable[] {
                    background(activity, 0xFF41443F, 0),
                    new ClipDrawable(background(activity, ORANGE, 0), Gravity.LEFT, ClipDrawable.HORIZONTAL)
            });
            // The ids tell ProgressBar which layer is the background and which is the progress;
            // without them the custom drawable would not track `setProgress`.
            progressBackground.setId(0, android.R.id.background);
            progressBackground.setId(1, android.R.id.progress);
            fill.setProgressDrawable(progressBackground);
            box.addView(fill, new LinearLayout.LayoutParams(-1, dp(activity, 5)));
            freshness = text(activity, "", 10, MUTED, false);
            freshness.setVisibility(View.GONE);
            box.addView(freshness, full());
            gap(activity, box, 10);

            weatherBox = column(activity);
            weatherBox.setBackground(background(activity, 0xFF2B3235, 0));
            weatherBox.setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 10), dp(activity, 10));
            LinearLayout weatherRow = row(activity);
            weatherIcon = new ImageView(activity);
            weatherIcon.setImageResource(R.drawable.weather_unknown);
            weatherIcon.setColorFilter(0xFFB8DCEB);
            // Both the weather icon and the wind icon are decorative; the adjacent text views
            // carry the information for screen readers.
            weatherIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            weatherRow.addView(weatherIcon, new LinearLayout.LayoutParams(dp(activity, 36), dp(activity, 36)));
            LinearLayout weather = column(activity);
            weather.setPadding(dp(activity, 6), 0, dp(activity, 4), 0);
            temp = text(activity, "–", 28, Color.WHITE, true);
            temp.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            condition = text(activity, "Haetaan säätä…", 12, 0xFFC4D0D4, false);
            weather.addView(temp);
            weather.addView(condition);
            weatherRow.addView(weather, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout side = column(activity);
            side.setGravity(Gravity.END);
            rain = text(activity, "–", 14, Color.WHITE, true);
            // `UiIcon` sets its own bounds in its constructor, which is why plain
            // `setCompoundDrawables`, which needs bounds, is enough here.
            rain.setCompoundDrawables(new UiIcon(activity, "drop", 18, 0xFF85C9F1), null, null, null);
            rain.setCompoundDrawablePadding(dp(activity, 4));
            side.addView(rain);
            LinearLayout windRow = row(activity);
            ImageView windIcon = new ImageView(activity);
            windIcon.setImageResource(R.drawable.weather_wind);
            windIcon.setColorFilter(0xFFB8DCEB);
            windIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            windRow.addView(windIcon, new LinearLayout.LayoutParams(dp(activity, 18), dp(activity, 18)));
            wind = text(activity, "–", 14, Color.WHITE, true);
            windRow.addView(wind);
            side.addView(windRow);
            weatherRow.addView(side);
            weatherBox.addView(weatherRow, full());
            box.addView(weatherBox, full());
            gap(activity, box, 10);

            detailsButton = action(activity, "Lisätiedot", this::toggle);
            detailsButton.setTextSize(14);
            detailsButton.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10));
            GradientDrawable buttonBackground = background(activity, 0xFF2D302C, 0);
            buttonBackground.setCornerRadius(dp(activity, 12));
            detailsButton.setBackground(buttonBackground);
            detailsButton.setCompoundDrawables(null, null, new UiIcon(activity, "down", 18, ORANGE), null);
            // Screen readers announce this state ("closed" or "opened") alongside the button
            // label; `toggle` keeps it in sync.
            detailsButton.setStateDescription("Suljettu");
            box.addView(detailsButton, full());

            extra = column(activity);
            extra.setVisibility(View.GONE);
            box.addView(extra, full());
            // Fills the hidden panel with its loading placeholder before any data exists.
            // `loadWeather` may then queue background work that refers back to these views.
            updateExtra();
            loadWeather();
        }
        /**
         * A card stays live only while its screen is open, the activity is not destroyed and no
         * newer render generation has replaced it. Every asynchronous callback checks this before
         * touching views.
         */
        boolean live() { return !screen.closed && !activity.isDestroyed() && generation == activity.weatherGeneration; }
        void toggle() {
            // `open` is the state before the flip. Only opening triggers a detail load; closing
            // just hides the panel and swaps the chevron.
            boolean open = extra.getVisibility() == View.VISIBLE;
            extra.setVisibility(open ? View.GONE : View.VISIBLE);
            detailsButton.setCompoundDrawables(null, null, new UiIcon(activity, open ? "down" : "up", 18, ORANGE), null);
            detailsButton.setStateDescription(open ? "Suljettu" : "Avattu");
            if (!open) loadDetails();
        }

        // Loads competition details in the background, at most once per five minutes.
        void loadDetails() {
            // Skips when the card is stale, the screen is paused, or a load is already queued or
            // running.
            if (!live() || screen.paused || pending) return;
            long now = System.currentTimeMillis();
            // A `lastAttempt` of 0 means never tried. Attempts count whether or not they
            // succeeded. For example, after an attempt at t=0, a toggle at 120 s does nothing,
            // while one at 300 s loads again.
            if (lastAttempt > 0 && now - lastAttempt < 300_000) return;
            pending = true;
            lastAttempt = now;
            // The single-thread worker runs loads in submission order. A card queued behind others
            // may wait, which is why `live()` is checked again inside the task.
            screen.detailWorker.execute(() -> {
                // `pending` must be reset on this exit too, or a card revived by a later check
                // would never load again.
                if (!live()) { pending = false; return; }
                CompetitionDetails loaded = null;
                // Any exception leaves `loaded` null. `updateParticipants` then shows the "not
                // available" text and the panel shows its no-details message.
                try { loaded = screen.details.load(event.id); } catch (Exception ignored) {}
                final CompetitionDetails results = loaded;
                // View updates must happen on the UI thread, so the result is handed back through
                // `runOnUiThread`.
                activity.runOnUiThread(() -> {
                    // Cleared before the liveness check so the flag is reset even when the result
                    // is discarded.
                    pending = false;
                    if (!live()) return;
                    // Set even when `results` is null, so `updateExtra` switches from "loading" to
                    // "not available".
                    finished = true;
                    details = results;
                    updateParticipants();
                    updateExtra();
                });
            });
        }
        /**
         * Starts from plain muted text. When a participant count exists, it replaces it with a
         * styled label and icon, then derives the free-places text, the fill bar and the
         * stale-data note from the same `details`.
         */
        void updateParticipants() {
            players.setText(details == null ? "Osallistujatiedot eivät saatavilla" : details.playerLabel());
            players.setTextColor(MUTED);
            players.setCompoundDrawables(null, null, null, null);
            if (details != null && details.participants != null) {
                SpannableString label = new SpannableString(details.playerLabel());
                // The first word of the label is emphasised. For a label beginning "12 " the span
                // covers indices 0–2; a label without a space is styled whole.
                int split = label.toString().indexOf(' ');
                if (split < 0) split = label.length();
                // The `true` argument makes 23 a dip size rather than pixels.
                label.setSpan(new AbsoluteSizeSpan(23, true), 0, split, 0);
                label.setSpan(new StyleSpan(Typeface.BOLD), 0, split, 0);
                label.setSpan(new ForegroundColorSpan(Color.WHITE), 0, split, 0);
                players.setText(label);
                players.setCompoundDrawables(new UiIcon(activity, "people", 22, ORANGE), null, null, null);
            }
            Integer free = details == null ? null : details.freePlaces();
            // A null free count gives an empty label. A full event shows "TÄYNNÄ" in red;
            // otherwise it shows the count followed by "vapaana" in orange.
            available.setText(free == null ? "" : details.full() ? "TÄYNNÄ" : free + " vapaana");
            available.setTextColor(details != null && details.full() ? 0xFFEF7777 : ORANGE);
            // The bar appears only when both counts are known and the data is not stale, so cached
            // figures never show a fill level.
            boolean fresh = details != null && details.participants != null && details.capacity != null && !details.stale;
            fill.setVisibility(fresh ? View.VISIBLE : View.GONE);
            if (fresh) {
                // Converts the ratio to per mille and caps it at the bar maximum. For example, 30
                // of 40 gives 750, and 45 of 40 gives 1125, capped to 1000. A capacity of 0 yields
                // 1000 when participants are non-zero and 0 when both are zero.
                fill.setProgress(Math.min(1000, Math.round(details.participants * 1000f / details.capacity)));
                fill.setProgressTintList(ColorStateList.valueOf(details.fillColor()));
                fill.setContentDescription("Täyttöaste " + details.participants + " / " + details.capacity);
            }
            // Stale details keep their counts visible but add a note with the fetch time in
            // Finland's zone. A fetch at 18:30 on 5 March renders as "5.3. 18.30".
            boolean old = details != null && details.stale;
            freshness.setVisibility(old ? View.VISIBLE : View.GONE);
            if (old) {
                String cached = Instant.ofEpochMilli(details.fetchedAt)
                        .atZone(MetrixRepository.FINLAND)
                        .format(DateTimeFormatter.ofPattern("d.M. HH.mm", FI));
                freshness.setText("Vanhentunut tieto · " + cached);
            }
        }
        /**
         * Rebuilds the panel from scratch on each call, so it can run after both details and
         * weather arrive without duplicating rows. `any` records whether a data row was added, and
         * the info link is always appended last.
         */
        void updateExtra() {
            extra.removeAllViews();
            boolean any = false;
            if (details != null) {
                if (details.holes != null) { any = true; extra.addView(text(activity, "Väyliä: " + details.holes, 12, MUTED, false)); }
                if (details.par != null) { any = true; extra.addView(text(activity, "Par: " + details.par, 12, MUTED, false)); }
                if (!details.divisions.isEmpty()) { any = true; extra.addView(text(activity, "Kilpailuluokat: " + String.join(", ", details.divisions), 12, MUTED, false)); }
                if (details.registrationEnd != null) { any = true;
                    // The end time is parsed as an ISO-8601 date-time with offset and shown as the
                    // same instant in Finland's zone, using the day.month hour.minute pattern.
                    String end = OffsetDateTime.parse(details.registrationEnd)
                            .atZoneSameInstant(MetrixRepository.FINLAND)
                            .format(DateTimeFormatter.ofPattern("d.M. HH.mm", FI));
                    extra.addView(text(activity, "Ilmoittautuminen päättyy: " + end, 12, MUTED, false));
                }
                if (details.waiting != null) { any = true; extra.addView(text(activity, "Jonossa: " + details.waiting + " pelaajaa", 12, MUTED, false)); }
                if (details.instructions != null) {
                    any = true;
                    TextView instructions = text(activity, details.instructions, 12, 0xFFD8DFD7, false);
                    instructions.setTextIsSelectable(true);
                    extra.addView(instructions, full());
                }
            }
            // Gust speed comes from the weather load, not the details, so this row can appear
            // while details are still loading.
            if (gusts != null) { any = true; extra.addView(text(activity, "Tuulenpuuskat: " + number(gusts, " m/s"), 12, MUTED, false)); }
            if (!any) extra.addView(text(activity, finished ? "Kilpailun lisätietoja ei saatavilla" : "Haetaan kilpailun lisätietoja…", 12, MUTED, false));
            extra.addView(action(activity, "Säätietojen lähde ja lisenssi ⓘ", activity::uiShowInfo), full());
        }
        /**
         * Exits early with an explanatory message, and no background work, when the event has no
         * usable start hour or its date is outside the forecast window. Otherwise it loads on the
         * activity's weather worker.
         */
        void loadWeather() {
            if (WeatherRepository.eventHour(event.date, event.time) == null) {
                condition.setText("Sää vaatii tarkan alkamisajan");
                return;
            }
            if (!WeatherRepository.inWindow(event.date)) {
                condition.setText("Ennuste ei vielä saatavilla");
                return;
            }
            activity.weatherWorker.execute(() -> {
                if (!live()) return;
                WeatherRepository.Hour loaded = null;
                // `loaded` stays null when the load throws or when `at` finds no matching hour,
                // and both cases end in the same "not available" message.
                try { loaded = activity.weather.load(event.latitude, event.longitude).at(event.date, event.time); }
                catch (Exception ignored) {}
                final WeatherRepository.Hour result = loaded;
                activity.runOnUiThread(() -> {
                    if (!live()) return;
                    if (result == null) {
                        condition.setText("Sää ei saatavilla · päivitä myöhemmin");
                        return;
                    }
                    temp.setText(number(result.temperature, " °C"));
                    String symbol = result.symbol();
                    // A generic "partly" symbol is refined by the day flag: null becomes "cloud",
                    // true stays "partly" and false becomes "partly_night".
                    if (symbol.equals("partly")) {
                        symbol = result.day == null ? "cloud" : result.day ? "partly" : "partly_night";
                    }
                    weatherIcon.setImageResource(icon(symbol));
                    // `epoch` is in seconds; the matched hour is shown in Finland's local time,
                    // e.g. "klo 18.00".
                    LocalDateTime time = Instant.ofEpochSecond(result.epoch).atZone(MetrixRepository.FINLAND).toLocalDateTime();
                    String text = result.condition() + " · klo " + time.format(DateTimeFormatter.ofPattern("HH.mm", FI));
                    LocalDate today = LocalDate.now(MetrixRepository.FINLAND);
                    // Dates more than six days ahead are marked preliminary. With today plus 7
                    // days, `isAfter(today + 6)` is true; with exactly today plus 6 days it is
                    // false.
                    if (event.date.isAfter(today.plusDays(6))) text += "\nAlustava ennuste";
                    if (result.windy()) text += "\nTuulista";
                    condition.setText(text);
                    // Thunder is highlighted by colouring the whole condition text orange.
                    condition.setTextColor(result.thunder() ? ORANGE : 0xFFC4D0D4);
                    rain.setText(number(result.rainProbability, " %"));
                    rain.setContentDescription("Sateen todennäköisyys " + number(result.rainProbability, " prosenttia"));
                    wind.setText(number(result.wind, " m/s"));
                    wind.setContentDescription("Tuuli " + number(result.wind, " metriä sekunnissa"));
                    // Stored on the card and the panel rebuilt, so the gust row appears whether or
                    // not details have loaded.
                    gusts = result.gusts;
                    updateExtra();
                });
            });
        }
    }

    /**
     * Must run once per activity before any `createCard`. It registers the `Screen`, restyles
     * existing views found by type or text, replaces the spinner with a radius button grid, wraps
     * the results heading with a count badge, hooks scrolling to detail loading, and starts the
     * refresh tick.
     */
    public static void install(MainActivity activity) {
        // Writes the current radius back to preferences.
        activity.prefs.edit().putInt("radius", activity.radius).apply();
        activity.root.setBackgroundColor(Color.BLACK);
        ((View) activity.root.getParent()).setBackgroundColor(Color.BLACK);
        Screen screen = new Screen(activity);
        screens.put(activity, screen);

        activity.root.setPadding(dp(activity, 14), dp(activity, 6), dp(activity, 14), dp(activity, 24));
        // Existing images in the root become 112 dp tall and spacers 8 dp.
        for (int i = 0; i < activity.root.getChildCount(); i++) {
            View child = activity.root.getChildAt(i);
            if (child instanceof ImageView) {
                child.getLayoutParams().height = dp(activity, 112);
                child.requestLayout();
            }
            if (child instanceof Space) child.getLayoutParams().height = dp(activity, 8);
        }

        LinearLayout panel = (LinearLayout) activity.locationToggle.getParent();
        panel.setPadding(dp(activity, 14), dp(activity, 14), dp(activity, 14), dp(activity, 14));
        GradientDrawable panelBackground = background(activity, CARD, 0);
        panelBackground.setCornerRadius(dp(activity, 22));
        panel.setBackground(panelBackground);
        // Walks backwards because `removeViewAt` shifts later children; iterating forwards would
        // skip the child after a removed spinner. The listener is cleared before the spinner is
        // detached.
        for (int i = panel.getChildCount() - 1; i >= 0; i--) {
            View child = panel.getChildAt(i);
            if (child instanceof Spinner) {
                ((Spinner) child).setOnItemSelectedListener(null);
                panel.removeViewAt(i);
            } else if (child instanceof Space) {
                child.getLayoutParams().height = dp(activity, 8);
            } else if (child instanceof TextView && !(child instanceof Button)) {
                TextView label = (TextView) child;
                label.setTextSize(11);
                label.setIncludeFontPadding(false);
                label.setPadding(0, 0, 0, dp(activity, 6));
                label.setTextColor(MUTED);
            }
        }
        TextView title = text(activity, "Etsi viikkokisoja", 18, Color.WHITE, true);
        title.setPadding(0, 0, 0, dp(activity, 8));
        // Inserted at indices 0 and 1, so the panel reads title, then location label, then the
        // original children.
        panel.addView(title, 0);
        TextView locationLabel = text(activity, "HAKUSIJAINTI", 11, MUTED, true);
        locationLabel.setPadding(0, 0, 0, dp(activity, 4));
        panel.addView(locationLabel, 1);
        activity.locationToggle.getLayoutParams().height = dp(activity, 48);
        activity.locationToggle.setTextSize(15);
        activity.locationToggle.setPadding(dp(activity, 14), 0, dp(activity, 14), 0);
        activity.locationToggle.setSingleLine(true);
        activity.locationToggle.setEllipsize(TextUtils.TruncateAt.END);
        activity.locationToggle.setBackground(background(activity, 0xFF262824, 0xFF41443E));
        // `WithIntrinsicBounds` sizes both marks from `LocationMark`'s 18 dp intrinsic size. The
        // right-hand mark is the arrow that `syncLocationToggle` invalidates.
        activity.locationToggle.setCompoundDrawablesWithIntrinsicBounds(new LocationMark(activity, false), null, new LocationMark(activity, true), null);
        activity.locationToggle.setCompoundDrawablePadding(dp(activity, 8));
        RadiusFlow flow = new RadiusFlow(activity);
        panel.addView(flow, full());
        for (int candidate : RADII) {
            Button button = new Button(activity);
            button.setText(String.valueOf(candidate));
            button.setTextSize(14);
            button.setAllCaps(false);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setMinHeight(0);
            button.setMinimumHeight(0);
            button.setPadding(0, 0, 0, 0);
            button.setContentDescription("Hakusäde " + candidate + " kilometriä");
            // Each listener captures its own `candidate`. It stores the value, persists it and
            // re-renders; `afterRender` then restyles the selected button.
            button.setOnClickListener(v -> {
                activity.radius = candidate;
                activity.prefs.edit().putInt("radius", candidate).apply();
                activity.uiRender();
            });
            // Kept in the screen's insertion-ordered map so `afterRender` can restyle every button
            // on each render.
            screen.radii.put(candidate, button);
            flow.addView(button);
        }

        TextView heading = null;
        for (int i = 0; i < activity.root.getChildCount(); i++) {
            View child = activity.root.getChildAt(i);
            // Found by exact text. If no child matches, `screen.badge` stays null and
            // `afterRender` skips the badge.
            if (child instanceof TextView && ((TextView) child).getText().toString().equals("Lähialueen viikkikset")) {
                heading = (TextView) child;
                break;
            }
        }
        if (heading != null) {
            // The heading is removed and re-added inside a row at its old index, so the
            // surrounding order of root children is unchanged.
            int position = activity.root.indexOfChild(heading);
            activity.root.removeView(heading);
            LinearLayout headingRow = row(activity);
            heading.setTextSize(20);
            heading.setIncludeFontPadding(false);
            heading.setPadding(0, 0, dp(activity, 6), dp(activity, 4));
            heading.setTypeface(Typeface.create(Typeface.create("sans-serif", Typeface.NORMAL), 650, false));
            // The spacer directly above the heading, if there is one, grows to 20 dp.
            if (position > 0 && activity.root.getChildAt(position - 1) instanceof Space) {
                activity.root.getChildAt(position - 1).getLayoutParams().height = dp(activity, 20);
            }
            headingRow.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
            screen.badge = text(activity, "", 13, ORANGE, true);
            screen.badge.setGravity(Gravity.END);
            screen.badge.setMaxWidth(dp(activity, 95));
            headingRow.addView(screen.badge);
            activity.root.addView(headingRow, position, full());
        }

        activity.count.setTextSize(12);
        activity.count.setIncludeFontPadding(false);
        activity.count.setPadding(0, 0, 0, dp(activity, 4));
        activity.status.setTextSize(11);
        activity.status.setIncludeFontPadding(false);
        activity.status.setTextColor(0xFF858B85);
        activity.status.setPadding(0, 0, 0, 0);
        // On any scroll in the root's view tree, cards now visible request their details; the
        // per-card throttle stops repeated scrolls from reloading.
        ViewTreeObserver.OnScrollChangedListener scrollListener = () -> {
            if (screen.closed || screen.paused) return;
            for (Card card : screen.cards) if (card.box.getGlobalVisibleRect(new Rect())) card.loadDetails();
        };
        activity.root.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        activity.root.addView(text(activity, "Versio " + BetaUi.version(activity), 11, MUTED, false));
        BetaAccess.attachCounter(activity);
        // The first automatic refresh comes after five minutes; `resume` instead runs a tick at
        // once.
        screen.handler.postDelayed(screen.tick, 300_000);
        afterRender(activity);
        // Posted so the first-launch flow runs after the current layout work queued on the main
        // thread.
        activity.root.post(() -> BetaUi.firstLaunch(activity));
    }

    /**
     * Called before a re-render so the list holds only the new cards. Tasks still holding old
     * cards are filtered out by `live()`.
     */
    public static void begin(MainActivity activity) {
        Screen screen = screens.get(activity);
        if (screen != null) screen.cards.clear();
    }

    /**
     * Syncs the chrome after each render: the selected radius button, the location toggle, the
     * badge count, the count and status lines, and capitalisation of result labels. It then asks
     * visible cards for details.
     */
    public static void afterRender(MainActivity activity) {
        Screen screen = screens.get(activity);
        if (screen == null) return;
        for (Map.Entry<Integer, Button> entry : screen.radii.entrySet()) {
            boolean active = entry.getKey() == activity.radius;
            Button button = entry.getValue();
            button.setSelected(active);
            button.setStateDescription(active ? "Valittu" : "Ei valittu");
            button.setTextColor(active ? CARD : Color.WHITE);
            button.setBackground(background(activity, active ? ORANGE : 0xFF30332F, active ? ORANGE : 0xFF454941));
        }
        syncLocationToggle(activity);
        // Blank until a centre and data exist; otherwise it shows the number of cards built in
        // this render.
        if (screen.badge != null) screen.badge.setText(!activity.hasCenter || activity.data == null ? "" : screen.cards.size() + " kisaa");
        activity.count.setText(activity.radius + " km · Seuraavat 30 päivää");
        if (activity.hasCenter && activity.data != null) {
            ZonedDateTime fetched = Instant.ofEpochMilli(activity.data.fetchedAt).atZone(MetrixRepository.FINLAND);
            // Shows "tänään" when the fetch date equals today in Finland, otherwise a full
            // day.month.year date.
            String date = fetched.toLocalDate().equals(LocalDate.now(MetrixRepository.FINLAND)) ? "tänään" : fetched.format(DateTimeFormatter.ofPattern("d.M.yyyy", FI));
            // The suffix is added only when at least one incomplete competition was skipped.
            String skipped = activity.data.skipped > 0 ? " · " + activity.data.skipped + " puutteellista kilpailua ohitettu" : "";
            activity.status.setText((activity.data.offline ? "Tallennetut tiedot · " : "Päivitetty ") + date + " klo " + fetched.format(DateTimeFormatter.ofPattern("HH.mm", FI)) + skipped);
        }
        // Spacers between results become 10 dp. Each non-empty text label gets its first character
        // upper-cased with Finnish rules; cards are LinearLayouts and are not touched.
        for (int i = 0; i < activity.results.getChildCount(); i++) {
            View child = activity.results.getChildAt(i);
            if (child instanceof Space) child.getLayoutParams().height = dp(activity, 10);
            else if (child instanceof TextView) {
                TextView label = (TextView) child;
                String value = label.getText().toString();
                if (!value.isEmpty()) label.setText(value.substring(0, 1).toUpperCase(FI) + value.substring(1));
            }
        }
        // Posted so it runs after layout, when the cards' visible rectangles reflect their real
        // positions.
        activity.root.post(() -> {
            if (screen.closed || screen.paused) return;
            for (Card card : screen.cards) if (card.box.getGlobalVisibleRect(new Rect())) card.loadDetails();
        });
    }

    /**
     * Assumes `install` has registered a `Screen` for this activity. The card is tracked for
     * ticks, scrolling and the badge count, and its root view is returned for the caller to place.
     */
    public static LinearLayout createCard(MainActivity activity, MetrixRepository.Event event, double km, int generation) {
        Screen screen = screens.get(activity);
        Card card = new Card(activity, screen, event, km, generation);
        screen.cards.add(card);
        return card.box;
    }

    /**
     * Cancels the pending tick, and `loadDetails` refuses new work while paused. Loads already
     * running still finish and apply their results if the card is live.
     */
    public static void pause(MainActivity activity) {
        Screen screen = screens.get(activity);
        if (screen == null) return;
        screen.paused = true;
        screen.handler.removeCallbacks(screen.tick);
    }

    /**
     * Removing before posting leaves exactly one queued tick even when `resume` is called twice.
     * The tick runs immediately, refreshing visible cards.
     */
    public static void resume(MainActivity activity) {
        Screen screen = screens.get(activity);
        if (screen == null) return;
        screen.paused = false;
        screen.handler.removeCallbacks(screen.tick);
        screen.handler.post(screen.tick);
    }

    /**
     * Removing the entry first makes later calls for this activity return early. `closed` makes
     * every card's `live()` false, queued handler work is dropped, and `shutdownNow` stops the
     * detail worker and interrupts a running task.
     */
    public static void destroy(MainActivity activity) {
        Screen screen = screens.remove(activity);
        if (screen == null) return;
        screen.closed = true;
        screen.handler.removeCallbacksAndMessages(null);
        screen.detailWorker.shutdownNow();
        screen.cards.clear();
    }

    /**
     * Maps 200 to 100, the largest offered radius; every other value passes through unchanged,
     * e.g. 50 stays 50.
     */
    public static int normalizeRadius(int value) { return value == 200 ? 100 : value; }
    public static void syncLocationToggle(MainActivity activity) {
        // The selected state mirrors whether the location options are shown. The right-hand arrow
        // is invalidated because `LocationMark` reads that visibility when drawing.
        activity.locationToggle.setText(activity.place);
        activity.locationToggle.setSelected(activity.locationOptions.getVisibility() == View.VISIBLE);
        Drawable chevron = activity.locationToggle.getCompoundDrawables()[2];
        if (chevron != null) chevron.invalidateSelf();
    }

    // Lays the radius buttons out in a fixed six-column grid.
    private static final class RadiusFlow extends ViewGroup {
        final MainActivity activity;
        int columns;
        RadiusFlow(MainActivity activity) { super(activity); this.activity = activity; }
        /**
         * Splits the given width into six equal cells with 5 dp gaps. For a 330 px width at
         * density 2, the gap is 10 px and each cell is (330 − 50) / 6 = 46 px wide. Height is the
         * row count times 44 dp plus the gaps between rows.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec), gap = dp(activity, 5);
            columns = 6;
            int itemW = Math.max(0, (width - gap * (columns - 1)) / columns), itemH = dp(activity, 44);
            for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(MeasureSpec.makeMeasureSpec(itemW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemH, MeasureSpec.EXACTLY));
            // Ceiling division: six buttons give one row, seven would give two.
            int rows = (getChildCount() + columns - 1) / columns;
            setMeasuredDimension(width, rows * itemH + (rows - 1) * gap);
        }
        /**
         * Relies on the `columns` value and child sizes set by the last `onMeasure`; positions are
         * relative to this view's own top-left corner.
         */
        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int gap = dp(activity, 5);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int x = (i % columns) * (child.getMeasuredWidth() + gap), y = (i / columns) * (child.getMeasuredHeight() + gap);
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            }
        }
    }

    /**
     * Converts dp to pixels and rounds, e.g. 14 dp at density 2.75 gives 38.5, rounded to 39 px.
     */
    private static int dp(MainActivity activity, float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    /**
     * A stroke colour of 0 means no border, which is how callers request a plain rounded fill.
     */
    private static GradientDrawable background(MainActivity activity, int fill, int stroke) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill); drawable.setCornerRadius(dp(activity, 14)); if (stroke != 0) drawable.setStroke(dp(activity, 1), stroke); return drawable; }
    /**
     * Font padding is disabled and 3 dp of vertical padding is added instead. Bold means weight
     * 600 rather than the system's bold face.
     */
    private static TextView text(MainActivity activity, String value, int sp, int color, boolean bold) { TextView view = new TextView(activity); view.setText(value); view.setTextSize(sp); view.setTextColor(color); view.setIncludeFontPadding(false); view.setPadding(0, dp(activity, 3), 0, dp(activity, 3)); if (bold) view.setTypeface(Typeface.create(Typeface.create("sans-serif", Typeface.NORMAL), 600, false)); return view; }
    private static LinearLayout column(MainActivity activity) { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private static LinearLayout row(MainActivity activity) { LinearLayout layout = new LinearLayout(activity); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }
    private static LinearLayout.LayoutParams full() { return new LinearLayout.LayoutParams(-1, -2); }
    /**
     * A 1 px wide `Space` whose height gives a vertical gap of the given dp.
     */
    private static void gap(MainActivity activity, LinearLayout parent, int dp) { parent.addView(new Space(activity), new LinearLayout.LayoutParams(1, dp(activity, dp))); }
    /**
     * A tappable orange label, 48 dp tall at minimum and focusable, so it is reachable by keyboard
     * and accessibility focus.
     */
    private static TextView action(MainActivity activity, String label, Runnable action) { TextView view = text(activity, label, 13, ORANGE, true); view.setGravity(Gravity.CENTER_VERTICAL); view.setMinHeight(dp(activity, 48)); view.setFocusable(true); view.setOnClickListener(v -> action.run()); return view; }
    /**
     * Null, NaN and infinite values show a dash. Other values are rounded to whole numbers, e.g.
     * 3.6 with " m/s" becomes "4 m/s".
     */
    private static String number(Double value, String unit) { return value == null || !Double.isFinite(value) ? "–" : String.format(FI, "%.0f", value) + unit; }
    /**
     * Unrecognised symbols fall back to the unknown-weather image.
     */
    private static int icon(String symbol) { switch (symbol) { case "sun": return R.drawable.weather_sun; case "moon": return R.drawable.weather_moon; case "cloud": return R.drawable.weather_cloud; case "partly": return R.drawable.weather_partly; case "partly_night": return R.drawable.weather_partly_night; case "rain": return R.drawable.weather_rain; case "snow": return R.drawable.weather_snow; case "fog": return R.drawable.weather_fog; case "thunder": return R.drawable.weather_thunder; default: return R.drawable.weather_unknown; } }

    /**
     * Draws in an 18×18 unit space scaled to its bounds. The arrow variant checks the options'
     * visibility on each draw and rotates 180° about the centre while they are shown; the other
     * variant is an orange crosshair.
     */
    private static final class LocationMark extends Drawable {
        final MainActivity activity;
        final boolean arrow;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        LocationMark(MainActivity activity, boolean arrow) { this.activity = activity; this.arrow = arrow; }
        @Override public int getIntrinsicWidth() { return dp(activity, 18); }
        @Override public int getIntrinsicHeight() { return dp(activity, 18); }
        @Override public void draw(Canvas canvas) {
            // Translate then scale, so the path coordinates map onto any bounds size; the restore
            // undoes both steps along with any rotation.
            canvas.save(); canvas.translate(getBounds().left, getBounds().top); canvas.scale(getBounds().width() / 18f, getBounds().height() / 18f);
            paint.setColor(arrow ? MUTED : ORANGE); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.7f);
            if (arrow) {
                if (activity.locationOptions.getVisibility() == View.VISIBLE) canvas.rotate(180, 9, 9);
                Path tip = new Path(); tip.moveTo(4, 7); tip.lineTo(9, 12); tip.lineTo(14, 7); canvas.drawPath(tip, paint);
            } else {
                canvas.drawCircle(9, 9, 5, paint); canvas.drawCircle(9, 9, 1.5f, paint);
                canvas.drawLine(9, 1, 9, 4, paint); canvas.drawLine(9, 14, 9, 17, paint);
                canvas.drawLine(1, 9, 4, 9, paint); canvas.drawLine(14, 9, 17, 9, paint);
            }
            canvas.restore();
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Stroke icons drawn on a 24-unit grid scaled to bounds that the constructor sets from the dp
     * size. "people" and "drop" have their own shapes; every other kind is a chevron, pointing up
     * for "up" and down otherwise.
     */
    private static final class UiIcon extends Drawable {
        final String kind;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        UiIcon(MainActivity activity, String kind, int dp, int color) { this.kind = kind; paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f); paint.setStrokeCap(Paint.Cap.ROUND); setBounds(0, 0, dp(activity, dp), dp(activity, dp)); }
        @Override public void draw(Canvas canvas) {
            canvas.save(); canvas.translate(getBounds().left, getBounds().top); canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            Path path = new Path();
            if (kind.equals("people")) { canvas.drawCircle(9, 7, 3, paint); path.moveTo(3, 20); path.lineTo(3, 17); path.cubicTo(3, 9, 15, 9, 15, 17); path.lineTo(15, 20); path.moveTo(16, 4); path.cubicTo(21, 4, 21, 10, 16, 10); path.moveTo(18, 13); path.cubicTo(21, 14, 21, 16, 21, 20); }
            else if (kind.equals("drop")) { path.moveTo(12, 3); path.cubicTo(10, 7, 5, 11, 5, 15); path.cubicTo(5, 24, 19, 24, 19, 15); path.cubicTo(19, 11, 14, 7, 12, 3); path.close(); }
            else { boolean up = kind.equals("up"); path.moveTo(6, up ? 15 : 9); path.lineTo(12, up ? 9 : 15); path.lineTo(18, up ? 15 : 9); }
            canvas.drawPath(path, paint); canvas.restore();
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
