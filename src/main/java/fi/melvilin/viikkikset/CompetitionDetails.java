/*
 * Builds a competition's details from the API's JSON and, optionally, its HTML page. parse checks
 * the ID and API errors, then takes instructions, hole count and par, and a participant count from
 * unique user IDs. The page is used only if its canonical URL names the same ID; its
 * registered-player count must then match the API count before participants and capacity are set.
 * Registration end and divisions also come from the page. The getters derive free places, a fill
 * colour and a label from these fields, and stale hides free places.
 */
package fi.melvilin.viikkikset;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Registration facts are released only when the page's registered-player count equals the API's
 * participant count for the same ID and the page mentions no waiting list.
 */
public final class CompetitionDetails {
  /**
   * A null field means unknown or unverified; participants and capacity are set only on the
   * cross-checked path in parse.
   */
  public Integer capacity, participants, waiting, holes, par;
  public String registrationEnd, instructions;
  public final List<String> divisions = new ArrayList<>();
  public long fetchedAt;
  public boolean registrationVerified, stale;

  public Integer freePlaces() {
    // For example 60 participants of 72 gives 12; an overfilled event clamps to 0, and stale data
    // or a missing count gives null.
    return !stale && participants != null && capacity != null && capacity > 0 ? Math.max(0, capacity - participants) : null;
  }

  /**
   * A null freePlaces counts as not full.
   */
  public boolean full() { return freePlaces() != null && freePlaces() == 0; }

  public int fillColor() {
    if (participants == null || capacity == null || capacity <= 0) return 0xfff28c50;
    if (participants >= capacity) return 0xffef7777;
    // Long arithmetic keeps the 80% test free of overflow; 58 of 72 gives 5800 >= 5760 and the
    // warning colour, while 57 gives 5700 and stays normal.
    if (participants * 100L >= capacity * 80L) return 0xffffcc66;
    return 0xfff28c50;
  }

  public String playerLabel() {
    if (participants == null) return "Osallistujatiedot eivät saatavilla";
    // For example "58/72 pelaajaa", or "58 pelaajaa" when capacity is unknown.
    return participants + (capacity == null ? "" : ("/" + capacity)) + " pelaajaa";
  }

  private static Integer count(String value) {
    // Only one to five digits after trimming are accepted, so signs, blanks and larger numbers
    // give null and the value always fits an int.
    if (value == null || !value.trim().matches("[0-9]{1,5}")) return null;
    return Integer.valueOf(value.trim());
  }

  private static String plain(String html) {
    return Jsoup.parse(html).text();
  }

  /**
   * Matches header list items whose gray label equals the given text exactly, then strips labels,
   * icons and nested lists from a clone to leave the value text; repeated equal values are
   * tolerated, but conflicting ones return null.
   */
  private static String field(Document page, String label) {
    String found = null;
    for (Element item : page.select("ul.main-header-meta > li")) {
      Element name = item.selectFirst("span.text-dark-gray");
      if (name == null || !name.text().trim().equals(label)) continue;
      Element value = item.clone();
      value.select("span, i, svg, ul, li").remove();
      String text = value.text().trim();
      if (found != null && !found.equals(text)) return null;
      found = text;
    }
    return found;
  }

  public static CompetitionDetails parse(String id, String json, String html, long fetchedAt) throws Exception {
    // Restricting the ID to digits also keeps it literal when it is placed in the canonical-URL
    // regex below.
    if (!id.matches("[0-9]{1,12}")) throw new IllegalArgumentException("Invalid competition id");
    JSONObject root = new JSONObject(json);
    JSONArray errors = root.optJSONArray("Errors");
    if (errors != null && errors.length() > 0) throw new IllegalArgumentException("Metrix API error");
    JSONObject competition = root.getJSONObject("Competition");
    // The ID is compared as a string, so a returned competition with a different ID is rejected.
    if (!id.equals(competition.optString("ID"))) throw new IllegalArgumentException("Competition id mismatch");

    CompetitionDetails details = new CompetitionDetails();
    details.fetchedAt = fetchedAt;
    String comment = plain(competition.optString("Comment", ""));
    // Instructions are HTML converted to plain text and cut at 8000 characters plus an ellipsis.
    if (!comment.isEmpty()) details.instructions = comment.length() > 8000 ? comment.substring(0, 8000) + "…" : comment;

    JSONArray tracks = competition.optJSONArray("Tracks");
    // Accepts between 1 and 100 tracks.
    boolean tracksValid = tracks != null && tracks.length() > 0 && tracks.length() <= 100;
    int par = 0;
    Set<String> trackNumbers = new HashSet<>();
    for (int i = 0; tracksValid && i < tracks.length(); i++) {
      JSONObject track = tracks.optJSONObject(i);
      Integer value = track == null ? null : count(track.optString("Par", ""));
      String number = track == null ? "" : track.optString("Number", "");
      // One bad track, with a par outside 1 to 10, a missing number or a repeated number, leaves
      // holes and par null; 18 valid par-3 tracks give 18 holes and par 54.
      if (value == null || value < 1 || value > 10 || number.isEmpty() || !trackNumbers.add(number)) {
        tracksValid = false;
      } else par += value;
    }
    if (tracksValid) {
      details.holes = tracks.length();
      details.par = par;
    }

    Integer participants = null;
    JSONArray results = competition.optJSONArray("Results");
    if (results != null) {
      Set<String> users = new HashSet<>();
      boolean valid = true;
      for (int i = 0; i < results.length(); i++) {
        JSONObject row = results.optJSONObject(i);
        String user = row == null ? "" : row.optString("UserID", "");
        // User IDs must be positive integers without leading zeros; any bad or duplicate row
        // discards the count entirely, while an empty array counts 0.
        if (!user.matches("[1-9][0-9]*") || !users.add(user)) { valid = false; break; }
      }
      if (valid) participants = users.size();
    }
    // Without a page the participant count is never released, since it cannot be cross-checked.
    if (html == null) return details;

    Document page = Jsoup.parse(html);
    Element canonical = page.selectFirst("meta[property=og:url]");
    // The canonical URL must be the site's page for this exact ID, optionally followed by a query
    // part; otherwise only the API facts are returned.
    if (canonical == null || !canonical.attr("content").matches("https://discgolfmetrix\\.com/" + id + "(?:[&?].*)?")) return details;
    // Removing script and style text keeps their contents out of the waiting-list search below.
    page.select("script,style,noscript").remove();
    Integer registered = count(field(page, "The number of registered players:"));
    Integer maximum = count(field(page, "Maximum number of players:"));
    boolean waitingList = page.text().toLowerCase(Locale.ROOT).contains("waiting list");
    // For example 58 unique API users and a page count of 58 with no waiting list give 58 verified
    // participants; capacity is kept only when it is at least that count.
    if (participants != null && registered != null && !waitingList && registered.equals(participants)) {
      details.participants = participants;
      details.registrationVerified = true;
      if (maximum != null && maximum > 0 && participants <= maximum) details.capacity = maximum;
    }

    String end = field(page, "Registration end:");
    if (end != null) {
      try {
        // Expects month/day/two-digit year, a 24-hour time and an offset; an unparseable value
        // leaves registrationEnd null, otherwise it is stored in ISO-8601 form.
        OffsetDateTime parsed = OffsetDateTime.parse(end, DateTimeFormatter.ofPattern("M/d/yy HH:mm XXX", Locale.US));
        details.registrationEnd = parsed.toString();
      } catch (RuntimeException ignored) {}
    }
    for (Element table : page.select("table.data")) {
      List<Element> head = table.select("thead tr th");
      // Only the first table whose header is exactly Division and Conditions is used, because of
      // the break after it.
      if (head.size() != 2 || !head.get(0).text().equals("Division") || !head.get(1).text().equals("Conditions")) continue;
      for (Element row : table.select("tr")) {
        List<Element> data = row.select("td");
        if (data.size() != 2 || data.get(0).text().equals("General")) continue;
        String name = data.get(0).text();
        // Division names keep page order, skip "General", and must be non-empty, unique and under
        // 100 characters.
        if (!name.isEmpty() && name.length() < 100 && !details.divisions.contains(name)) details.divisions.add(name);
      }
      break;
    }
    return details;
  }
}
