/*
 * Unit tests for the rules under the screens: BetaTime's trial, ceiling, remaining time, clock
 * sampling and rebasing; MetrixRepository's row parsing and cache fallback; CompetitionDetails
 * parsing and DetailsRepository's cache and waits; and WeatherRepository's parsing, event hour and
 * Hour texts. Builders row, api, page and forecast make minimal inputs, and DetailsRepository gets
 * a fake fetcher and clock from arrays the test changes step by step. The Robolectric runner
 * supplies the application context and Android's org.json.
 */
package fi.melvilin.viikkikset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * T is a fixed instant in epoch milliseconds; HOUR is one hour in milliseconds.
     */
    static final long T = 1_800_000_000_000L, DAY = BetaTime.DAY, HOUR = 3_600_000L;

    @Test
    public void trialAndCeilingWhicheverComesFirst() {
        // trial(first, now) stays ACTIVE up to one millisecond before 30 days and is EXPIRED at
        // exactly 30; a first up to TOLERANCE in the future is still ACTIVE, one millisecond more
        // or a first of 0 is INVALID.
        assertEquals(BetaTime.Result.ACTIVE, BetaTime.trial(T, T + 30 * DAY - 1));
        assertEquals(BetaTime.Result.EXPIRED, BetaTime.trial(T, T + 30 * DAY));
        assertEquals(BetaTime.Result.ACTIVE, BetaTime.trial(T + BetaTime.TOLERANCE, T));
        assertEquals(BetaTime.Result.INVALID, BetaTime.trial(T + BetaTime.TOLERANCE + 1, T));
        assertEquals(BetaTime.Result.INVALID, BetaTime.trial(0, T));
        // safety(ceiling, now) is ACTIVE before the ceiling, EXPIRED at it and INVALID for a zero
        // ceiling.
        assertEquals(BetaTime.Result.ACTIVE, BetaTime.safety(T, T - 1));
        assertEquals(BetaTime.Result.EXPIRED, BetaTime.safety(T, T));
        assertEquals(BetaTime.Result.INVALID, BetaTime.safety(0, T));
        // remaining(first, ceiling, now) is the smaller of trial time left and time to the
        // ceiling, never below 0: first T − 10 days leaves 20 days, so a ceiling at T + 5 days
        // gives 5 days and one at T + 50 days gives 20.
        assertEquals(5 * DAY, BetaTime.remaining(T - 10 * DAY, T + 5 * DAY, T));
        assertEquals(20 * DAY, BetaTime.remaining(T - 10 * DAY, T + 50 * DAY, T));
        assertEquals(0, BetaTime.remaining(T - 31 * DAY, T + 50 * DAY, T));
        assertEquals(0, BetaTime.remaining(T - DAY, T, T));
    }

    @Test
    public void remainingTextRoundsUp() {
        // Rounds up to whole hours below a day and whole days from a day on: 90 minutes gives 2
        // hours and a day plus an hour gives 2 days; 0 gives the ended text.
        assertEquals("Beta-käyttöaikaa jäljellä: 1 tunti", BetaTime.remainingText(HOUR));
        assertEquals("Beta-käyttöaikaa jäljellä: 2 tuntia", BetaTime.remainingText(90 * 60_000L));
        assertEquals("Beta-käyttöaikaa jäljellä: 1 päivä", BetaTime.remainingText(DAY));
        assertEquals("Beta-käyttöaikaa jäljellä: 2 päivää", BetaTime.remainingText(DAY + HOUR));
        assertEquals("Beta-version käyttöaika on päättynyt", BetaTime.remainingText(0));
    }

    static void assertSample(long now, boolean uncertain, BetaTime.Sample sample) {
        assertEquals(now, sample.now);
        assertEquals(uncertain, sample.uncertain);
    }

    @Test
    public void sampleTrustsUptimeWithinBootAndFlagsClockSetBack() {
        // sample(source, lastWall, lastElapsed, lastBoot): with no record the wall time is taken.
        // In the same boot, uptime vouches for the step, so a wall clock an hour behind still
        // yields T + 60 000, flagged uncertain. After a reboot the last wall time T is kept,
        // uncertain when the wall is an hour behind and not when it is 60 s behind. Unknown boots
        // (-1) take the wall time, and a wall time of -1 is uncertain.
        assertSample(T, false, BetaTime.sample(Phone.source(T, 100, 7), 0, 0, -1));
        assertSample(T + 60_000, false, BetaTime.sample(Phone.source(T + 60_000, 60_100, 7), T, 100, 7));
        assertSample(T + 60_000, true, BetaTime.sample(Phone.source(T - HOUR, 60_100, 7), T, 100, 7));
        assertSample(T, true, BetaTime.sample(Phone.source(T - HOUR, 5, 8), T, 100, 7));
        assertSample(T, false, BetaTime.sample(Phone.source(T - 60_000, 5, 8), T, 100, 7));
        assertSample(T + HOUR, false, BetaTime.sample(Phone.source(T + HOUR, 5, -1), T, 100, -1));
        assertSample(-1, true, BetaTime.sample(Phone.source(-1, 5, 7), T, 100, 7));
    }

    @Test
    public void rebaseFirstKeepsUsedTimeAndAddsUptimeOnlyInSameBoot() {
        long wall = T + 10 * DAY;
        // rebaseFirst keeps the used time lastWall − first = 1 day. In the same boot the uptime
        // since then, one hour, is added as used, giving wall − DAY − HOUR. After a reboot the
        // result is wall − DAY.
        assertEquals(wall - DAY - HOUR, BetaTime.rebaseFirst(T - DAY, T, 100, 7, Phone.source(wall, 100 + HOUR, 7)));
        assertEquals(wall - DAY, BetaTime.rebaseFirst(T - DAY, T, 100, 7, Phone.source(wall, 50, 8)));
        // Used time DAY − 1 against a wall of DAY − 1 gives 0, and a first of 0 also gives 0.
        assertEquals(0, BetaTime.rebaseFirst(1, DAY, 0, -1, Phone.source(DAY - 1, 0, -1)));
        assertEquals(0, BetaTime.rebaseFirst(0, T, 0, -1, Phone.source(wall, 0, -1)));
    }

    static final LocalDate TODAY = LocalDate.now(MetrixRepository.FINLAND);

    /**
     * Field order of a row: id, name, latitude, longitude 24.9, date text, start time, type,
     * course.
     */
    static JSONArray row(String id, double latitude, Object date, String time, String type) {
        return new JSONArray(List.of(id, "Kisa " + id, latitude, 24.9, date.toString(), time, type, "Rata"));
    }

    static List<String> ids(MetrixRepository.Result result) {
        return result.events.stream().map(event -> event.id).collect(Collectors.toList());
    }

    @Test
    public void metrixParseFiltersSkipsAndKeepsFirstRowOfAnId() throws Exception {
        LocalDate tomorrow = TODAY.plusDays(1);
        // The 5 and false arguments are the same in every parse call here.
        MetrixRepository.Result result = MetrixRepository.parse(new JSONArray(List.of(
            row("1", 60.2, TODAY.plusDays(2), "18:00", "8"),
            row("2", 60.2, tomorrow.format(DateTimeFormatter.ofPattern("d.M.uuuu")), "18:00", "8"),
            row("3", 60.2, tomorrow.format(DateTimeFormatter.ofPattern("M/d/uu")), "9:00", "8"),
            row("4", 60.2, tomorrow, "18:00", "5"),
            row("5", 60.2, TODAY.plusDays(31), "18:00", "8"),
            row("6", 60.2, TODAY.minusDays(1), "18:00", "8"),
            row("2", 60.2, TODAY.plusDays(3), "10:00", "8"),
            row("7", 0, tomorrow, "18:00", "8").put(3, 0),
            row("x8", 60.2, tomorrow, "18:00", "8"),
            row("9", 60.2, "32.1.2027", "18:00", "8"),
            row("10", 60.2, tomorrow, "25:00", "8"))), 5, false, TODAY);
        // Kept ids are sorted by date and then time: "3" tomorrow 9:00 in M/d/uu form, "2"
        // tomorrow 18:00 in d.M.uuuu form, "1" in two days. The second "2" row is dropped, as the
        // next line shows with its date.
        assertEquals(List.of("3", "2", "1"), ids(result));
        assertEquals(tomorrow, result.events.get(1).date);
        // Of the eight dropped rows, skipped reports four.
        assertEquals(4, result.skipped);
        assertEquals("Metrixin tietomuoto on muuttunut.", assertThrows(IOException.class, () ->
            MetrixRepository.parse(new JSONArray(List.of(new JSONArray(List.of("1", "Kisa")))), 5, false, TODAY)).getMessage());
        assertEquals("Kilpailujen sijainti- tai päivätietoja ei voitu lukea.", assertThrows(IOException.class, () ->
            MetrixRepository.parse(new JSONArray(List.of(row("x", 60.2, tomorrow, "", "8"))), 5, false, TODAY)).getMessage());
        assertTrue(MetrixRepository.parse(new JSONArray(List.of(row("4", 60.2, tomorrow, "", "5"))), 5, false, TODAY).events.isEmpty());
    }

    @Test
    public void metrixLoadFallsBackToCacheUnder24HoursOld() throws Exception {
        Phone.servers();
        MetrixRepository repository = new MetrixRepository(RuntimeEnvironment.getApplication());
        MetrixRepository.Result fresh = repository.load();
        assertFalse(fresh.offline);
        // The cache file stores the fetched rows together with the fetch time, fetchedAt.
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "metrix-map.json");
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
        // Closing the socket leaves a port that refuses connections, so load() must use the cache.
        try (ServerSocket socket = new ServerSocket(0)) { Phone.route("discgolfmetrix.com", socket.getLocalPort()); }
        try {
            // A cache 20 minutes old is served as offline with the same ids; one 25 hours old
            // makes load() throw.
            Files.write(cache.toPath(), stored.put("fetchedAt", System.currentTimeMillis() - 20 * 60_000L).toString().getBytes(StandardCharsets.UTF_8));
            MetrixRepository.Result offline = repository.load();
            assertTrue(offline.offline);
            assertEquals(ids(fresh), ids(offline));
            Files.write(cache.toPath(), stored.put("fetchedAt", System.currentTimeMillis() - 25 * HOUR).toString().getBytes(StandardCharsets.UTF_8));
            assertThrows(IOException.class, repository::load);
        } finally {
            Phone.route("discgolfmetrix.com", Phone.metrix.getAddress().getPort());
        }
    }

    /**
     * Two holes with par 3 and 4, so par 7; two distinct users.
     */
    static final String TRACKS = "[{\"Number\":\"1\",\"Par\":\"3\"},{\"Number\":\"2\",\"Par\":\"4\"}]";
    static final String RESULTS = "[{\"UserID\":\"11\"},{\"UserID\":\"12\"}]";

    static String api(String id, String tracks, String results) {
        return "{\"Competition\":{\"ID\":\"" + id + "\",\"Comment\":\"<b>Tuo</b> kiekot\",\"Tracks\":" + tracks + ",\"Results\":" + results + "}}";
    }

    /**
     * The page carries the og:url id, the registered count, a maximum of 3, a registration end in
     * M/d/yy form and a division table with a General row and MPO.
     */
    static String page(String id, int registered, String extra) {
        String item = "<li><span class='text-dark-gray'>%s</span> %s</li>";
        return "<html><head><meta property='og:url' content='https://discgolfmetrix.com/" + id + "'></head><body><ul class='main-header-meta'>"
            + String.format(item, "The number of registered players:", registered) + String.format(item, "Maximum number of players:", 3)
            + String.format(item, "Registration end:", "12/20/26 17:00 +02:00") + "</ul><table class='data'><thead><tr><th>Division</th>"
            + "<th>Conditions</th></tr></thead><tr><td>General</td><td>x</td></tr><tr><td>MPO</td><td></td></tr></table>" + extra + "</body></html>";
    }

    @Test
    public void detailsParseReleasesRegistrationOnlyWhenPageAndApiAgree() throws Exception {
        CompetitionDetails details = CompetitionDetails.parse("7", api("7", TRACKS, RESULTS), page("7", 2, ""), 5);
        // Two participants out of 3 leave 1 free place, verified because the page count equals the
        // API's two results.
        assertEquals(List.of(2, 3, 2, 7, 1), List.of(details.participants, details.capacity, details.holes, details.par, details.freePlaces()));
        assertTrue(details.registrationVerified);
        // The page's end time becomes an ISO date-time with offset; the General row is left out of
        // divisions, and the HTML tags are stripped from the comment.
        assertEquals("2026-12-20T17:00+02:00", details.registrationEnd);
        assertEquals(List.of("MPO"), details.divisions);
        assertEquals("Tuo kiekot", details.instructions);
        // A count of 3 against two results, a waiting-list text, or a page for id 8 each withhold
        // participants and capacity, while par from the API stays.
        for (String page : List.of(page("7", 3, ""), page("7", 2, "<p>Join the waiting list</p>"), page("8", 2, ""))) {
            details = CompetitionDetails.parse("7", api("7", TRACKS, RESULTS), page, 5);
            assertNull(details.participants);
            assertNull(details.capacity);
            assertEquals(7, (int) details.par);
        }
        // A repeated hole number voids holes and par, and a repeated user id voids participants.
        details = CompetitionDetails.parse("7", api("7", TRACKS.replace("\"2\"", "\"1\""), "[{\"UserID\":\"11\"},{\"UserID\":\"11\"}]"), page("7", 1, ""), 5);
        assertNull(details.holes);
        assertNull(details.par);
        assertNull(details.participants);
        // An API body for another id, or one with Errors, throws instead of returning details.
        assertThrows(IllegalArgumentException.class, () -> CompetitionDetails.parse("8", api("7", TRACKS, RESULTS), null, 5));
        assertThrows(IllegalArgumentException.class, () -> CompetitionDetails.parse("7", "{\"Errors\":[\"Not found\"]}", null, 5));
    }

    @Test
    public void detailsRepositoryCachesServesStaleAndBacksOff() throws Exception {
        long[] now = {T};
        int[] calls = {0};
        Exception[] failure = {null};
        String[] registered = {"2"};
        // The fetcher takes the id from the URL's last number after "=" or "/" and answers api.php
        // URLs with API JSON and all others with the page.
        DetailsRepository repository = new DetailsRepository(url -> {
            calls[0]++;
            if (failure[0] != null) throw failure[0];
            String id = url.replaceAll(".*[=/](\\d+).*", "$1");
            return url.contains("api.php") ? api(id, TRACKS, RESULTS) : page(id, Integer.parseInt(registered[0]), "");
        }, () -> now[0]);
        CompetitionDetails first = repository.load("7");
        now[0] += DetailsRepository.TTL - 1;
        assertSame(first, repository.load("7"));
        // Two fetches, API and page, made the first copy; a load one millisecond before TTL
        // fetches nothing.
        assertEquals(2, calls[0]);
        // A failed refresh serves the old copy as stale, and every id waits 15 seconds.
        now[0] += 1;
        failure[0] = new IOException("down");
        assertSame(first, repository.load("7"));
        assertTrue(first.stale);
        failure[0] = null;
        // The 15 s wait applies to id 8 too: at 14 999 ms it throws, at 15 000 ms it loads.
        now[0] += 14_999;
        assertEquals("Metrix retry backoff", assertThrows(IOException.class, () -> repository.load("8")).getMessage());
        now[0] += 1;
        assertEquals(2, (int) repository.load("8").participants);
        // HTTP 429 makes every id wait five minutes.
        failure[0] = new DetailsRepository.RateLimit();
        assertThrows(DetailsRepository.RateLimit.class, () -> repository.load("9"));
        failure[0] = null;
        // The rate-limit wait ends exactly TTL after it, as the TTL − 1 and + 1 steps show.
        now[0] += DetailsRepository.TTL - 1;
        assertThrows(IOException.class, () -> repository.load("10"));
        now[0] += 1;
        assertEquals(2, (int) repository.load("10").participants);
        // A refresh without participants keeps the copy that had them.
        registered[0] = "5";
        now[0] += DetailsRepository.TTL;
        CompetitionDetails kept = repository.load("10");
        assertEquals(2, (int) kept.participants);
        assertTrue(kept.stale);
        // The kept copy still has two participants but reports no free places.
        assertNull(kept.freePlaces());
    }

    /**
     * One hour at unixtime 3600, with wind speed in the given unit, gusts in m/s and a gust value
     * of -1.
     */
    static JSONObject forecast(String windUnit, Object code, Object rain, Object day) throws Exception {
        return new JSONObject().put("hourly_units", new JSONObject().put("time", "unixtime").put("temperature_2m", "°C")
                .put("precipitation_probability", "%").put("wind_speed_10m", windUnit).put("wind_gusts_10m", "m/s"))
            .put("hourly", new JSONObject().put("time", new JSONArray(List.of(3600))).put("temperature_2m", new JSONArray(List.of(1.5)))
                .put("weather_code", new JSONArray(List.of(code))).put("precipitation_probability", new JSONArray(List.of(rain)))
                .put("wind_speed_10m", new JSONArray(List.of(4))).put("wind_gusts_10m", new JSONArray(List.of(-1))).put("is_day", new JSONArray(List.of(day))));
    }

    @Test
    public void weatherParseChecksUnitsSeriesWholeCodesAndRanges() throws Exception {
        // 95.0 is accepted as code 95 and is_day 1 as true; 101 % rain and -1 gusts become null.
        WeatherRepository.Hour hour = WeatherRepository.parse(forecast("m/s", 95.0, 101, 1), 0).hours.get(3600L);
        assertEquals(List.of(95, 1.5, 4.0, true), List.of(hour.code, hour.temperature, hour.wind, hour.day));
        assertNull(hour.rainProbability);
        assertNull(hour.gusts);
        // A non-whole code 95.5 and an is_day of 2 become null, while 50 % rain is kept.
        hour = WeatherRepository.parse(forecast("m/s", 95.5, 50, 2), 0).hours.get(3600L);
        assertNull(hour.code);
        assertNull(hour.day);
        assertEquals(50.0, hour.rainProbability, 0);
        // Wind in km/h is rejected, as is a series shorter than the time series.
        assertEquals("Sääyksiköt ovat muuttuneet", assertThrows(IOException.class, () -> WeatherRepository.parse(forecast("km/h", 1, 1, 1), 0)).getMessage());
        JSONObject shortSeries = forecast("m/s", 1, 1, 1);
        shortSeries.getJSONObject("hourly").put("is_day", new JSONArray());
        assertEquals("Puutteellinen sääaikasarja", assertThrows(IOException.class, () -> WeatherRepository.parse(shortSeries, 0)).getMessage());
    }

    @Test
    public void eventHourRoundsHalfHoursUpAndSkipsDstGap() {
        LocalDate day = LocalDate.of(2027, 1, 10);
        // Epoch seconds of 18:00 in Finland's zone on the test day.
        long six = day.atTime(18, 0).atZone(MetrixRepository.FINLAND).toEpochSecond();
        // Minutes below 30 round down and from 30 round up, so 18:29 → 18:00, 18:30 → 19:00 and
        // 9:05 → 9:00.
        assertEquals(six, (long) WeatherRepository.eventHour(day, "18:29"));
        assertEquals(six + 3600, (long) WeatherRepository.eventHour(day, "18:30"));
        assertEquals(six - 9 * 3600, (long) WeatherRepository.eventHour(day, "9:05"));
        // 3:30 does not exist on the spring-forward day given here, and 24:00 and an empty time
        // are not accepted.
        assertNull(WeatherRepository.eventHour(LocalDate.of(2027, 3, 28), "3:30"));
        assertNull(WeatherRepository.eventHour(day, "24:00"));
        assertNull(WeatherRepository.eventHour(day, ""));
    }

    static WeatherRepository.Hour hour(Integer code, Boolean day) {
        // Only code and day are set; the other readings are null.
        return new WeatherRepository.Hour(0, null, null, null, null, code, day);
    }

    @Test
    public void hourConditionAndSymbol() {
        // Clear weather gives the sun by day and the moon by night, and a null day gives the
        // unknown symbol.
        assertEquals(List.of("Aurinkoista", "sun"), List.of(hour(0, true).condition(), hour(0, true).symbol()));
        assertEquals(List.of("Selkeää", "moon"), List.of(hour(1, false).condition(), hour(1, false).symbol()));
        assertEquals("unknown", hour(0, null).symbol());
        assertEquals(List.of("Ukkosriski", "thunder"), List.of(hour(95, true).condition(), hour(95, true).symbol()));
        assertEquals(List.of("Puolipilvistä", "partly"), List.of(hour(2, true).condition(), hour(2, true).symbol()));
        assertEquals(List.of("Jäätävää sadetta", "rain"), List.of(hour(66, true).condition(), hour(66, true).symbol()));
        assertEquals(List.of("Lumisadetta", "snow"), List.of(hour(86, true).condition(), hour(86, true).symbol()));
        // A code with no mapping, such as 4, and a null code give the missing-type text.
        assertEquals(List.of("Säätyyppi puuttuu", "unknown"), List.of(hour(4, true).condition(), hour(4, true).symbol()));
        assertEquals(List.of("Säätyyppi puuttuu", "unknown"), List.of(hour(null, true).condition(), hour(null, true).symbol()));
        // A wind of 8.0 m/s counts as windy on its own, while 7.9 m/s with 11.9 m/s gusts does
        // not.
        assertTrue(new WeatherRepository.Hour(0, null, null, 8.0, null, 3, true).windy());
        assertFalse(new WeatherRepository.Hour(0, null, null, 7.9, 11.9, 3, true).windy());
    }
}
