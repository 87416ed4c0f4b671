/*
 * Answers the calendar, result and registration-page routes from one handler that rereads the data
 * file on each request, so edits take effect without a restart; a missing or unparsable date1 or
 * date2 throws and becomes a 400 reply through StubServer.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Disc Golf Metrix: the competition calendar (competitions_map_server.php), the
 * result API (api.php?content=result) and a competition's registration page, all built from the
 * competition records of a data file. A record's "day" counts from today in Helsinki, so the
 * sample never goes stale.
 */
public final class MetrixStub {
    private static final ZoneId FINLAND = ZoneId.of("Europe/Helsinki");

    private MetrixStub() {}

    public static HttpServer start(Path data) throws IOException {
        return StubServer.start("/", exchange -> {
            JSONArray records = new JSONObject(Files.readString(data)).getJSONArray("competitions");
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = StubServer.query(exchange);
            if (path.equals("/competitions_map_server.php")) {
                StubServer.send(exchange, 200, "application/json", calendar(records, query).toString());
            } else if (path.equals("/api.php") && "result".equals(query.get("content"))) {
                JSONObject record = find(records, query.get("id"));
                StubServer.send(exchange, 200, "application/json", (record == null
                    ? new JSONObject().put("Errors", new JSONArray().put("Competition not found"))
                    : new JSONObject().put("Competition", result(record))).toString());
            } else {
                // The registration page's address is "/<id>&view=registration&locale=en".
                JSONObject record = find(records, path.substring(1).split("&")[0]);
                if (record == null) StubServer.send(exchange, 404, "text/html", "<html><body>Page not found</body></html>");
                else StubServer.send(exchange, 200, "text/html", page(record));
            }
        });
    }

    private static LocalDate date(JSONObject record) throws Exception {
        return LocalDate.now(FINLAND).plusDays(record.getInt("day"));
    }

    private static JSONObject find(JSONArray records, String id) throws Exception {
        for (int i = 0; i < records.length(); i++) {
            // Ids match as decimal text, so "042" finds no record and an absent id gives null,
            // which the result route turns into its "Competition not found" error.
            if (String.valueOf(records.getJSONObject(i).getLong("id")).equals(id)) return records.getJSONObject(i);
        }
        return null;
    }

    /** Rows [id, name, lat, lon, date, time, type, course] of the records dated date1 to date2. */
    private static JSONArray calendar(JSONArray records, Map<String, String> query) throws Exception {
        LocalDate from = LocalDate.parse(query.get("date1")), to = LocalDate.parse(query.get("date2"));
        JSONArray rows = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            LocalDate date = date(record);
            if (date.isBefore(from) || date.isAfter(to)) continue;
            // The type column echoes the request's type parameter, whatever the record holds.
            rows.put(new JSONArray().put(String.valueOf(record.getLong("id"))).put(record.getString("name"))
                .put(record.getDouble("latitude")).put(record.getDouble("longitude")).put(date.toString())
                .put(record.optString("time")).put(query.get("type")).put(record.getString("course")));
        }
        return rows;
    }

    private static JSONObject result(JSONObject record) throws Exception {
        JSONArray tracks = new JSONArray(), results = new JSONArray();
        JSONArray pars = record.getJSONArray("pars"), players = record.getJSONArray("players");
        for (int i = 0; i < pars.length(); i++) {
            tracks.put(new JSONObject().put("Number", String.valueOf(i + 1)).put("Par", String.valueOf(pars.getInt(i))));
        }
        for (int i = 0; i < players.length(); i++) results.put(new JSONObject().put("UserID", String.valueOf(players.getLong(i))));
        return new JSONObject().put("ID", String.valueOf(record.getLong("id"))).put("Name", record.getString("name"))
            .put("Comment", record.optString("comment")).put("Tracks", tracks).put("Results", results);
    }

    private static String item(String label, Object value) {
        return "<li><i class=\"icon\"></i><span class=\"text-dark-gray\">" + label + "</span> " + value + "</li>";
    }

    private static String page(JSONObject record) throws Exception {
        StringBuilder html = new StringBuilder("<html><head><meta property=\"og:url\" content=\"https://discgolfmetrix.com/")
            .append(record.getLong("id")).append("\"><title>").append(record.getString("name")).append("</title></head><body><h1>")
            .append(record.getString("name")).append("</h1><ul class=\"main-header-meta\">")
            .append(item("The number of registered players:", record.getJSONArray("players").length()));
        if (record.has("capacity")) html.append(item("Maximum number of players:", record.getInt("capacity")));
        if (record.has("registrationEnd")) {
            html.append(item("Registration end:", date(record).atTime(LocalTime.parse(record.getString("registrationEnd")))
                .atZone(FINLAND).format(DateTimeFormatter.ofPattern("M/d/yy HH:mm XXX", Locale.US))));
        }
        html.append("</ul><table class=\"data\"><thead><tr><th>Division</th><th>Conditions</th></tr></thead><tbody>"
            + "<tr><td>General</td><td>Open to all</td></tr>");
        JSONArray divisions = record.optJSONArray("divisions");
        for (int i = 0; divisions != null && i < divisions.length(); i++) {
            html.append("<tr><td>").append(divisions.getString(i)).append("</td><td></td></tr>");
        }
        html.append("</tbody></table>");
        if (record.optBoolean("waitingList")) html.append("<p>The competition is full. Join the waiting list.</p>");
        return html.append("</body></html>").toString();
    }
}
