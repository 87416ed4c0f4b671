package fi.melvilin.viikkikset;

/** Pure trial-time rules for the beta period and the build ceiling. */
public final class BetaTime {
  /**
   * One day in milliseconds: 86,400,000.
   */
  public static final long DAY = 24L * 60L * 60L * 1000L;
  /**
   * Five minutes of slack for clock jitter, applied to future first runs and backward jumps.
   */
  public static final long TOLERANCE = 5L * 60L * 1000L;

  public enum Result { ACTIVE, EXPIRED, INVALID }

  public interface Source { long wall(); long elapsed(); long boot(); }

  public static final class Sample {
    public final long now;
    public final boolean uncertain;
    Sample(long now, boolean uncertain) { this.now = now; this.uncertain = uncertain; }
  }

  public static Result trial(long firstRun, long now) {
    // A non-positive time, or a first run more than the tolerance ahead of now, is invalid rather
    // than active.
    if (firstRun <= 0 || now <= 0 || firstRun > now + TOLERANCE) return Result.INVALID;
    return now - firstRun >= 30L * DAY ? Result.EXPIRED : Result.ACTIVE;
  }

  /** A missing or corrupt ceiling is invalid, not unlimited. */
  public static Result safety(long ceiling, long now) {
    if (ceiling <= 0 || now <= 0) return Result.INVALID;
    return now >= ceiling ? Result.EXPIRED : Result.ACTIVE;
  }

  public static long remaining(long firstRun, long ceiling, long now) {
    if (trial(firstRun, now) != Result.ACTIVE || safety(ceiling, now) != Result.ACTIVE) return 0L;
    // Whichever limit comes first wins. Example: with 10 of 30 days used and the ceiling 5 days
    // away, 5 days remain.
    return Math.min(30L * DAY - (now - firstRun), ceiling - now);
  }

  /**
   * Moves a previously recorded first run onto the current wall clock, keeping the trial time already
   * used plus any uptime elapsed since, when the device has not rebooted.
   */
  public static long rebaseFirst(long oldFirstRun, long oldObservedNow, long oldElapsed, long oldBoot, Source current) {
    if (oldFirstRun <= 0 || oldObservedNow < oldFirstRun || current.wall() <= 0) return 0L;
    long elapsed = oldObservedNow - oldFirstRun;
    // Uptime is added only within the same boot, and only when it has not gone backwards.
    if (oldBoot >= 0 && current.boot() == oldBoot && current.elapsed() >= oldElapsed) {
      elapsed += current.elapsed() - oldElapsed;
    }
    // Returns 0 when the used time reaches the wall clock, the same value as the invalid case.
    return current.wall() > elapsed ? current.wall() - elapsed : 0L;
  }

  public static String remainingText(long milliseconds) {
    if (milliseconds <= 0) return "Beta-version käyttöaika on päättynyt";
    boolean hours = milliseconds < DAY;
    long unit = hours ? 60L * 60L * 1000L : DAY;
    // Rounds up. 90 minutes shows 2 tuntia, 25 hours shows 2 päivää, and exactly one day shows 1
    // päivä.
    long value = (milliseconds - 1L) / unit + 1L;
    return "Beta-käyttöaikaa jäljellä: " + value + (hours ? (value == 1 ? " tunti" : " tuntia") : (value == 1 ? " päivä" : " päivää"));
  }

  /**
   * Converts uptime and wall time into a monotonic estimate. Within the same boot the uptime-based
   * estimate is trusted and a wall clock deviating beyond the tolerance marks the sample uncertain;
   * across boots a wall clock set back beyond the tolerance is uncertain.
   */
  public static Sample sample(Source current, long previousNow, long previousElapsed, long previousBoot) {
    long wall = current.wall(), elapsed = current.elapsed(), boot = current.boot();
    if (wall <= 0 || elapsed < 0) return new Sample(wall, true);
    if (previousNow <= 0) return new Sample(wall, false);
    if (boot < 0 || boot != previousBoot || elapsed < previousElapsed) {
      // Across boots, a clock set back beyond the tolerance keeps the previous estimate and is
      // flagged uncertain.
      if (wall + TOLERANCE < previousNow) return new Sample(previousNow, true);
      return new Sample(Math.max(wall, previousNow), false);
    }
    // Within one boot, the previous estimate advanced by elapsed uptime is treated as the
    // reference.
    long oldWallForNewTime = previousNow + (elapsed - previousElapsed);
    return Math.abs(wall - oldWallForNewTime) > TOLERANCE
      ? new Sample(oldWallForNewTime, true)
      : new Sample(Math.max(wall, oldWallForNewTime), false);
  }
}
