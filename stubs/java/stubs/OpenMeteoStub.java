/*
 * Takes the data-file location nearest the requested point, with longitude gaps scaled by the
 * cosine of latitude.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Open-Meteo's forecast API (/v1/forecast): the requested hourly series from today's
 * midnight in the requested timezone for forecast_days days, taken from the day profile of the
 * data file's location nearest to the requested point. A profile of n values splits the day into
 * n equal parts; wind profiles are in m/s and converted to the requested unit.
 */
public final class OpenMeteoStub {
    private OpenMeteoStub() {}

    public static HttpServer start(Path data) throws IOException {
        return StubServer.start("/v1/forecast", exchange -> {
            Map<String, String> query = StubServer.query(exchange);
            double latitude = Double.parseDouble(query.get("latitude")), longitude = Double.parseDouble(query.get("longitude"));
            JSONArray locations = new JSONObject(Files.readString(data)).getJSONArray("locations");
            JSONObject location = null;
            for (int i = 0; i < locations.length(); i++) {
                JSONObject candidate = locations.getJSONObject(i);
                if (location == null || distance(candidate, latitude, longitude) < distance(location, latitude, longitude)) location = candidate;
            }
            String unit = query.getOrDefault("wind_speed_unit", "kmh");
            double factor;
            switch (unit) {
                case "ms": factor = 1; unit = "m/s"; break;
                case "kmh": factor = 3.6; unit = "km/h"; break;
                case "mph": factor = 2.23694; unit = "mp/h"; break;
                case "kn": factor = 1.94384; unit = "kn"; break;
                default: throw new IllegalArgumentException("Invalid wind_speed_unit");
            }
            ZoneId zone = ZoneId.of(query.getOrDefault("timezone", "GMT"));
            boolean unix = "unixtime".equals(query.get("timeformat"));
            LocalDate today = LocalDate.now(zone);
            ZonedDateTime end = today.plusDays(Integer.parseInt(query.getOrDefault("forecast_days", "7"))).atStartOfDay(zone);
            List<ZonedDateTime> hours = new ArrayList<>();
            for (ZonedDateTime hour = today.atStartOfDay(zone); hour.isBefore(end); hour = hour.plusHours(1)) hours.add(hour);
            JSONArray times = new JSONArray();
            JSONObject hourly = new JSONObject().put("time", times);
            JSONObject units = new JSONObject().put("time", unix ? "unixtime" : "iso8601");
            for (ZonedDateTime hour : hours) times.put(unix ? (Object) hour.toEpochSecond() : hour.toLocalDateTime().toString());
            for (String variable : query.get("hourly").split(",")) {
                JSONArray values = new JSONArray();
                boolean wind = variable.startsWith("wind_");
                JSONArray profile = variable.equals("is_day") ? null : location.getJSONArray(variable);
                for (ZonedDateTime hour : hours) {
                    // is_day is fixed at 1 from 06:00 to before 22:00 local time in every season,
                    // unlike Open-Meteo, which follows the sun.
                    if (profile == null) values.put(hour.getHour() >= 6 && hour.getHour() < 22 ? 1 : 0);
                    else values.put(profile.getDouble(hour.getHour() * profile.length() / 24) * (wind ? factor : 1));
                }
                hourly.put(variable, values);
                units.put(variable, wind ? unit : variable.equals("temperature_2m") ? "°C"
                    : variable.equals("precipitation_probability") ? "%" : variable.equals("weather_code") ? "wmo code" : "");
            }
            StubServer.send(exchange, 200, "application/json", new JSONObject()
                .put("latitude", location.getDouble("latitude")).put("longitude", location.getDouble("longitude"))
                .put("timezone", zone.getId()).put("hourly_units", units).put("hourly", hourly).toString());
        });
    }

    private static double distance(JSONObject location, double latitude, double longitude) throws Exception {
        return Math.hypot(location.getDouble("latitude") - latitude,
            (location.getDouble("longitude") - longitude) * Math.cos(Math.toRadians(latitude)));
    }
}
