/*
 * Caches competition details per numeric id for five minutes and fetches two pages through a
 * pluggable Transport, with timing read from a pluggable Clock. On a miss it fetches, parses and
 * stores the result. When a fetch fails or a backoff is still running, it returns the cached entry
 * marked stale, or throws if there is none. Backoff has two parts: a global cooldown set after any
 * failure, and a retry time for each id. load is synchronized, so the cache, retries and cooldown
 * change only under the instance lock.
 */
package fi.melvilin.viikkikset;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stale-capable public competition metadata cache. */
public final class DetailsRepository {
    /**
     * 300,000 ms, used as the freshness window, the retry delay for each id and the cooldown after
     * a rate limit.
     */
    public static final long TTL = 5 * 60_000L;
    public interface Transport {
        String get(String url) throws Exception;
    }
    public interface Clock {
        long now();
    }
    /**
     * Marks an HTTP 429 so the catch block can apply the full TTL cooldown instead of fifteen
     * seconds.
     */
    static final class RateLimit extends IOException {}
    private final Transport transport;
    private final Clock clock;
    private final LinkedHashMap<String, CompetitionDetails> cache = new LinkedHashMap<>();
    private final Map<String, Long> retries = new HashMap<>();
    /**
     * Epoch ms before which no id is fetched; it starts at 0, so the first call always goes
     * through.
     */
    private long cooldown;
    public DetailsRepository() {
        this(DetailsRepository::httpGet, System::currentTimeMillis);
    }
    public DetailsRepository(Transport transport, Clock clock) {
        this.transport = transport;
        this.clock = clock;
    }
    public synchronized CompetitionDetails load(String id) throws Exception {
        // The id is concatenated into both URLs, so only 1–12 digits pass; a null id throws
        // NullPointerException here.
        if (!id.matches("[0-9]{1,12}")) {
            throw new IllegalArgumentException("Invalid competition id");
        }
        long now = clock.now();
        CompetitionDetails cached = cache.get(id);
        // Example: fetchedAt 1000 and now 300999 give an age of 299999, so the cache is served; at
        // 301000 a refetch is attempted.
        if (cached != null && now - cached.fetchedAt < TTL) {
            return cached;
        }
        // Waits for the later of the global cooldown and this id's retry time; an id with no entry
        // counts as 0.
        if (now < Math.max(cooldown, retries.getOrDefault(id, 0L))) {
            if (cached == null) {
                throw new IOException("Metrix retry backoff");
            }
            cached.stale = true;
            return cached;
        }
        try {
            String result = transport.get("https://discgolfmetrix.com/api.php?content=result&id=" + id);
            String players = transport.get("https://discgolfmetrix.com/"+id+"&view=registration&locale=en");
            CompetitionDetails fresh = CompetitionDetails.parse(id, result, players, clock.now());
            // A fetch that loses participants the cache already had does not overwrite them; the
            // old entry is kept and the id is retried after TTL.
            if (cached != null && cached.participants != null && fresh.participants == null) {
                cached.stale = true;
                retries.put(id, now + TTL);
                return cached;
            }
            cache.put(id, fresh);
            // The global cooldown is not reset here; it simply expires.
            retries.remove(id);
            // The LinkedHashMap keeps insertion order, so the first key is the earliest inserted
            // id, not the least recently used one.
            while (cache.size() > 100) {
                String oldest = cache.keySet().iterator().next();
                cache.remove(oldest);
                retries.remove(oldest);
            }
            return fresh;
        } catch (Exception e) {
            retries.put(id, now + TTL);
            // Once more than 200 ids are tracked, all backoffs for individual ids are dropped at
            // once.
            if (retries.size() > 200) {
                retries.clear();
            }
            // Example: a RateLimit at now=1000 sets cooldown to 301000; any other error sets it to
            // 16000.
            cooldown = now + (e instanceof RateLimit ? TTL : 15_000L);
            if (cached == null) {
                throw e;
            }
            cached.stale = true;
            return cached;
        }
    }

    private static String httpGet(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            // A redirect is not followed, so any 3xx reply ends as the non-200 IOException below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent",
                    "MelvilinViikkikset/0.5.0-test (Android; public competition details)");
            connection.setRequestProperty("Accept-Language", "en");
            int code = connection.getResponseCode();
            if (code == 429) {
                throw new RateLimit();
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Metrix HTTP " + code);
            }
            try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checking between reads lets a cancelled thread stop a slow download.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException();
                    }
                    out.write(buffer, 0, n);
                    // The limit is checked after each write, so up to one buffer beyond 2,000,000
                    // bytes is held before the throw.
                    if (out.size() > 2_000_000) {
                        throw new IOException("Response too large");
                    }
                }
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // Runs on every path, including the RateLimit and size-limit throws.
            connection.disconnect();
        }
    }
}
