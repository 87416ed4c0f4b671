/*
 * Loads competitions for country code FI from today through 30 days from a map endpoint, and keeps
 * the raw rows in a JSON file in the app cache directory. load serves that file when it was
 * written today and is under 15 minutes old. Otherwise it downloads, parses and rewrites the file.
 * If the download or parse fails, a file under a day old is parsed again with offline set. parse
 * checks each row, drops past, out-of-window and duplicate events, counts unreadable rows in
 * skipped, and sorts by date and then time.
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
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MetrixRepository {
    /**
     * The day boundary and the comparison of start times with the current moment both follow
     * Helsinki time, not the device zone.
     */
    public static final ZoneId FINLAND = ZoneId.of("Europe/Helsinki");
    /**
     * 900,000 ms.
     */
    private static final long TTL = 15 * 60_000L;
    private final File cache;

    public static final class Event {
        public final String id, name, course;
        public final LocalDate date;
        public final String time;
        public final double latitude, longitude;
        Event(String id, String name, String course, LocalDate date, String time, double latitude, double longitude){
            this.id=id; this.name=name; this.course=course; this.date=date; this.time=time; this.latitude=latitude; this.longitude=longitude;
        }
    }
    
    /**
     * skipped counts rows whose fields failed to parse; offline is true only when data comes from
     * the file after a failed download.
     */
    public static final class Result { public final List<Event> events; public final boolean offline; public final int skipped; public final long fetchedAt;
        Result(List<Event> events,long fetchedAt,boolean offline,int skipped){this.events=events;this.fetchedAt=fetchedAt;this.offline=offline;this.skipped=skipped;}
    }
    public MetrixRepository(Context context) { cache = new File(context.getCacheDir(), "metrix-map.json"); }

    public synchronized Result load() throws Exception {
        LocalDate today = LocalDate.now(FINLAND);
        JSONObject cached = null;
        // A missing file on first run or any read or JSON error leaves cached null.
        try { cached = new JSONObject(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8)); } catch(Exception ignored){}
        // Both checks must pass: data fetched at 23:55 is reloaded at 00:05 because the stored
        // date differs.
        boolean cacheValid = cached != null && today.toString().equals(cached.optString("date")) && System.currentTimeMillis()-cached.getLong("fetchedAt") < TTL;
        if (cacheValid) return parse(cached.getJSONArray("rows"), cached.getLong("fetchedAt"), false, today);

        try {
            // date1 and date2 are ISO dates that match the window parse filters to.
            URL url = new URL("https://discgolfmetrix.com/competitions_map_server.php?country_code=FI&type=8&date1=" + today + "&date2=" + today.plusDays(30) + "&locale=fi&from=0&to=1000&page=all");
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(15_000);conn.setReadTimeout(20_000);conn.setRequestProperty("User-Agent","MelvilinViikkikset/0.1 (Android; public competition calendar)");
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Metrix ei vastaa (HTTP " + conn.getResponseCode() + ").");
                JSONArray rows;
                // The body is capped at 8,000,000 bytes; the JSONArray constructor throws if the
                // body is not an array.
                try(InputStream in=conn.getInputStream(); ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] b=new byte[8192];for(int n;(n=in.read(b))!=-1;){out.write(b,0,n);if(out.size()>8_000_000)throw new IOException("Metrix-vastaus on odottamattoman suuri.");}rows=new JSONArray(out.toString(StandardCharsets.UTF_8.name()));}
                // Parsing happens before the file is written, so a response that parse rejects is
                // never stored.
                long fetchedAt=System.currentTimeMillis(); Result result=parse(rows,fetchedAt,false,today);
                JSONObject store=new JSONObject().put("date",today.toString()).put("fetchedAt",fetchedAt).put("rows",rows);
                // A failed write is ignored; the freshly parsed result is still returned.
                try{Files.write(cache.toPath(),store.toString().getBytes(StandardCharsets.UTF_8));}catch(IOException ignored){}
                return result;
            } finally { conn.disconnect(); }
        } catch(Exception e) {
            // Fallback is limited to 86,400,000 ms (one day); a missing fetchedAt reads as 0,
            // which makes the file too old, so the error is rethrown.
            if (cached != null && System.currentTimeMillis()-cached.optLong("fetchedAt") < 86_400_000L)
                return parse(cached.getJSONArray("rows"), cached.getLong("fetchedAt"), true, today);
            throw e;
        }
    }

    static Result parse(JSONArray rows,long fetchedAt,boolean offline,LocalDate today) throws Exception {
        List<Event> events=new ArrayList<>();int skipped=0;Set<String> ids=new HashSet<>();
        for(int i=0;i<rows.length();i++){
            JSONArray row=rows.optJSONArray(i);
            // A short or non-array row aborts the whole parse, unlike field errors, which only
            // count as skipped.
            if(row==null||row.length()<8) throw new IOException("Metrixin tietomuoto on muuttunut.");
            // Rows whose seventh column is not "8" are dropped without counting as skipped.
            if(!"8".equals(row.optString(6))) continue;
            try{
                String id=row.getString(0);if(!id.matches("[0-9]+"))throw new IllegalArgumentException();
                double lat=row.getDouble(2),lon=row.getDouble(3);
                // Coordinates of exactly (0,0) are rejected along with out-of-range or non-finite
                // ones.
                if(!Double.isFinite(lat)||!Double.isFinite(lon)||lat<-90||lat>90||lon<-180||lon>180||(lat==0&&lon==0))throw new IllegalArgumentException();
                LocalDate date=parseDate(row.getString(4));
                if(date.isBefore(today)||date.isAfter(today.plusDays(30)))continue;
                String time=row.optString(5,"");
                // An event whose H:mm start has passed is dropped; a time not in that form is
                // kept, and "25:00" throws during parsing and is counted as skipped.
                if(time.matches("\\d{1,2}:\\d{2}")&&date.atTime(LocalTime.parse(time,DateTimeFormatter.ofPattern("H:mm"))).atZone(FINLAND).isBefore(ZonedDateTime.now(FINLAND)))continue;
                // A repeated id keeps the first row; later ones are ignored without counting.
                if(ids.add(id))events.add(new Event(id,row.getString(1),row.getString(7),date,time,lat,lon));
            }catch(Exception ignored){skipped++;}
        }
        // Throws when no event survived and at least one row failed, e.g. 3 rows with 1 unreadable
        // and 2 in the past.
        if(rows.length()>0&&events.isEmpty()&&skipped>0)throw new IOException("Kilpailujen sijainti- tai päivätietoja ei voitu lukea.");
        // Times compare as strings; a one-digit hour gets a leading zero so that "9:00" sorts before "10:00".
        events.sort(Comparator.comparing((Event e)->e.date).thenComparing(e->e.time.matches("\\d:\\d{2}")?"0"+e.time:e.time));
        return new Result(events,fetchedAt,offline,skipped);
    }
    /**
     * The d.M.uuuu, M/d/uu and uuuu-MM-dd patterns use different separators, so at most one
     * matches; with strict resolution "31.2.2025" fails every pattern and throws.
     */
    static LocalDate parseDate(String value){
        for(String pattern:new String[]{"d.M.uuuu","M/d/uu","uuuu-MM-dd"})try{return LocalDate.parse(value,DateTimeFormatter.ofPattern(pattern).withResolverStyle(ResolverStyle.STRICT));}catch(DateTimeParseException ignored){}
        throw new IllegalArgumentException("Tuntematon päivämäärä");
    }
}
