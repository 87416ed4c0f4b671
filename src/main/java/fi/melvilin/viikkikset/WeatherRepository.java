/*
 * Fetches hourly weather forecasts from the Open-Meteo API for a coordinate pair, keeps them in a
 * memory map and as JSON files in the app cache directory, and turns each hour's weather code into
 * a Finnish description or a symbol name. load tries the memory map first, then a recent-failure
 * back-off, then a fresh disk file, and only then the network. A successful download is parsed,
 * remembered and written to disk, while a failure records a timestamp. Forecast.at maps a local
 * date and "H:mm" time to the rounded epoch-second key of its hours map, and load is synchronized
 * so the two HashMaps are only touched through it one call at a time.
 */
package fi.melvilin.viikkikset;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherRepository {
    /**
     * Freshness window of 60 × 60 × 1000 = 3,600,000 ms, applied both to memory entries (by
     * fetchedAt) and to disk files (by modification time).
     */
    static final long TTL = 60L * 60L * 1000L;
    /**
     * MAX_MEMORY bounds both the memory map and the failed map; MAX_DISK bounds the number of
     * files in the cache directory.
     */
    private static final int MAX_MEMORY = 100;
    private static final int MAX_DISK = 100;
    private final File directory;
    /**
     * Keyed by coordinates rounded to four decimals, for example 60.1699 and 24.9384 give
     * "60.1699_24.9384", which is also the disk file name.
     */
    private final Map<String, Forecast> memory = new HashMap<>();
    /**
     * Coordinate key to the wall-clock millis of its most recent failed load.
     */
    private final Map<String, Long> failed = new HashMap<>();

    public static final class Hour {
        public final long epoch;
        /**
         * Each nullable value is null when the response had a JSON null, a non-number, a
         * non-finite number or a value outside the allowed range.
         */
        public final Double temperature;
        public final Double rainProbability;
        public final Double wind;
        public final Double gusts;
        public final Integer code;
        public final Boolean day;

        Hour(long epoch, Double temperature, Double rainProbability, Double wind, Double gusts, Integer code, Boolean day) {
            this.epoch = epoch;
            this.temperature = temperature;
            this.rainProbability = rainProbability;
            this.wind = wind;
            this.gusts = gusts;
            this.code = code;
            this.day = day;
        }

        public boolean thunder() {
            return code != null && (code == 95 || code == 96 || code == 99);
        }

        public boolean windy() {
            // && binds tighter than ||, so this is true when wind is at least 8 m/s or gusts are
            // at least 12 m/s.
            return wind != null && wind >= 8 || gusts != null && gusts >= 12;
        }

        public String condition() {
            if (code == null) {
                return "Säätyyppi puuttuu";
            }
            if (thunder()) {
                return "Ukkosriski";
            }
            switch (code) {
                case 0:
                case 1:
                    // A null or false day flag gives "Selkeää".
                    return Boolean.TRUE.equals(day) ? "Aurinkoista" : "Selkeää";
                case 2:
                    return "Puolipilvistä";
                case 3:
                    return "Pilvistä";
                case 45:
                case 48:
                    return "Sumua";
                case 51:
                case 53:
                case 55:
                    return "Tihkusadetta";
                case 56:
                case 57:
                case 66:
                case 67:
                    return "Jäätävää sadetta";
                case 61:
                case 63:
                case 65:
                case 80:
                case 81:
                case 82:
                    return "Vesisadetta";
                case 71:
                case 73:
                case 75:
                case 77:
                case 85:
                case 86:
                    return "Lumisadetta";
                default:
                    return "Säätyyppi puuttuu";
            }
        }

        public String symbol() {
            if (code == null) return "unknown";
            if (thunder()) return "thunder";
            // Unlike condition, a null day flag gives "unknown" here, and the freezing codes 56,
            // 57, 66 and 67 fall under "rain".
            switch (code) { case 0: case 1: return day == null ? "unknown" : day ? "sun" : "moon";
                case 2: return "partly"; case 3: return "cloud"; case 45: case 48: return "fog";
                case 51: case 53: case 55: case 56: case 57: case 61: case 63: case 65: case 66: case 67: case 80: case 81: case 82: return "rain";
                case 71: case 73: case 75: case 77: case 85: case 86: return "snow"; default: return "unknown"; }
        }
    }

    public static final class Forecast {
        public final Map<Long, Hour> hours;
        public final long fetchedAt;
        Forecast(Map<Long, Hour> hours, long fetchedAt) { this.hours = hours; this.fetchedAt = fetchedAt; }
        /**
         * Returns null when the time cannot be resolved or the forecast has no entry for that
         * hour.
         */
        public Hour at(LocalDate date, String time) { Long epoch = eventHour(date, time); return epoch == null ? null : hours.get(epoch); }
    }

    /**
     * Accepts only one- or two-digit hours with two-digit minutes; the STRICT "H:mm" parse then
     * rejects values such as 24:00 or 9:75, and any exception, including a null date, yields null.
     */
    static Long eventHour(LocalDate date, String time) {
        if (time == null || !time.matches("\\d{1,2}:\\d{2}")) return null;
        try {
            LocalDateTime local = LocalDateTime.of(date, LocalTime.parse(time, DateTimeFormatter.ofPattern("H:mm").withResolverStyle(ResolverStyle.STRICT)));
            // Times in a DST gap or overlap have no single instant
            if (MetrixRepository.FINLAND.getRules().getValidOffsets(local).size() != 1) return null;
            // Round to the nearest full hour
            return Math.floorDiv(local.atZone(MetrixRepository.FINLAND).toEpochSecond() + 1_800, 3_600) * 3_600;
        } catch (Exception e) { return null; }
    }

    public static boolean inWindow(LocalDate date) {
        LocalDate today = LocalDate.now(MetrixRepository.FINLAND);
        // True for today through today plus 15 days, the same 16 days that load requests with
        // forecast_days=16.
        return !date.isBefore(today) && date.isBefore(today.plusDays(16));
    }

    public WeatherRepository(Context context) { directory = new File(context.getCacheDir(), "weather"); directory.mkdirs(); }

    public synchronized Forecast load(double latitude, double longitude) throws Exception {
        // Locale.ROOT keeps a dot as the decimal separator whatever the device locale, so the key
        // and the URL stay in the same form.
        String key = String.format(Locale.ROOT, "%.4f_%.4f", latitude, longitude);
        long now = System.currentTimeMillis();
        Forecast cached = memory.get(key);
        if (cached != null && now - cached.fetchedAt < TTL) return cached;
        // Back off for a while after a failed request
        if (failed.containsKey(key) && now - failed.get(key) < 5L * 60L * 1000L) throw new IOException("Sääpalvelu ei vastaa");
        File cacheFile = new File(directory, key + ".json");
        try {
            // Any read or parse error here is swallowed and the code falls through to the network;
            // the file's modification time becomes fetchedAt, so the TTL keeps counting from the
            // original download.
            if (cacheFile.isFile() && now - cacheFile.lastModified() < TTL) {
                Forecast fresh = parse(new JSONObject(new String(Files.readAllBytes(cacheFile.toPath()), StandardCharsets.UTF_8)), cacheFile.lastModified());
                remember(key, fresh);
                return fresh;
            }
        } catch (Exception ignored) {}

        // Units and unixtime timestamps requested here are exactly what parse checks, and
        // epoch-second times match the keys eventHour computes.
        String url = String.format(Locale.ROOT, "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f", latitude, longitude)
                + "&hourly=temperature_2m,weather_code,precipitation_probability,wind_speed_10m,wind_gusts_10m,is_day"
                + "&wind_speed_unit=ms&timezone=Europe%2FHelsinki&timeformat=unixtime&forecast_days=16";
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
        connection.setRequestProperty("User-Agent", "MelvilinViikkikset/0.2 (Android)");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Sääpalvelun verkkovirhe");
            byte[] buffer = new byte[8192];
            String body;
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                // Aborts once the body passes 1,000,000 bytes.
                int n; while ((n = input.read(buffer)) != -1) { output.write(buffer, 0, n); if (output.size() > 1_000_000) throw new IOException("Odottamaton säävastaus"); }
                body = output.toString(StandardCharsets.UTF_8.name());
            }
            // Parsing happens before the write, so only a body that parses is stored on disk.
            Forecast parsed = parse(new JSONObject(body), System.currentTimeMillis());
            remember(key, parsed);
            failed.remove(key);
            try {
                Files.write(cacheFile.toPath(), body.getBytes(StandardCharsets.UTF_8));
                // Keep only the newest cache files
                File[] files = directory.listFiles();
                if (files != null && files.length > MAX_DISK) {
                    // Oldest first, so with 103 files the first 3 are deleted; errors from writing
                    // or trimming do not fail the load.
                    Arrays.sort(files, Comparator.comparingLong(File::lastModified));
                    for (int i = 0; i < files.length - MAX_DISK; i++) files[i].delete();
                }
            } catch (IOException ignored) {}
            return parsed;
        } catch (Exception e) {
            if (failed.size() > MAX_MEMORY) failed.clear();
            failed.put(key, System.currentTimeMillis());
            throw e;
        } finally { connection.disconnect(); }
    }

    private void remember(String key, Forecast forecast) {
        // Clears every entry when full rather than evicting one, so the map never exceeds 100
        // keys.
        if (memory.size() >= MAX_MEMORY) memory.clear();
        memory.put(key, forecast);
    }

    /**
     * Rejects the response with IOException when any unit differs from the expected ones or when
     * any series length differs from the time array, so indexes below line up across series.
     */
    static Forecast parse(JSONObject root, long fetchedAt) throws Exception {
        JSONObject units = root.getJSONObject("hourly_units");
        if (!"unixtime".equals(units.optString("time")) || !"m/s".equals(units.optString("wind_speed_10m")) || !"m/s".equals(units.optString("wind_gusts_10m")) || !"°C".equals(units.optString("temperature_2m")) || !"%".equals(units.optString("precipitation_probability")))
            throw new IOException("Sääyksiköt ovat muuttuneet");
        JSONObject hourly = root.getJSONObject("hourly"); JSONArray times = hourly.getJSONArray("time");
        for (String key : new String[] { "temperature_2m", "weather_code", "precipitation_probability", "wind_speed_10m", "wind_gusts_10m", "is_day" }) if (hourly.getJSONArray(key).length() != times.length()) throw new IOException("Puutteellinen sääaikasarja");
        Map<Long, Hour> result = new HashMap<>();
        for (int i = 0; i < times.length(); i++) {
            long epoch = times.getLong(i); Double codeValue = value(hourly, "weather_code", i); Double day = value(hourly, "is_day", i);
            // Keeps the code only when it is a whole number, for example 61.0 becomes 61 while
            // 61.5 becomes null.
            Integer code = codeValue != null && codeValue == Math.rint(codeValue) ? codeValue.intValue() : null;
            Double rain = range(value(hourly, "precipitation_probability", i), 0, 100);
            result.put(epoch, new Hour(epoch, value(hourly, "temperature_2m", i), rain,
                    range(value(hourly, "wind_speed_10m", i), 0, 200), range(value(hourly, "wind_gusts_10m", i), 0, 200),
                    code, day == null || day != 0 && day != 1 ? null : day == 1));
        }
        return new Forecast(result, fetchedAt);
    }

    /**
     * optDouble returns NaN for non-numeric entries, so those and infinite values both come back
     * as null.
     */
    private static Double value(JSONObject hourly, String key, int index) throws JSONException { JSONArray values = hourly.getJSONArray(key); if (values.isNull(index)) return null; double value = values.optDouble(index, Double.NaN); return Double.isFinite(value) ? value : null; }
    private static Double range(Double value, double min, double max) { return value == null || value < min || value > max ? null : value; }
}
