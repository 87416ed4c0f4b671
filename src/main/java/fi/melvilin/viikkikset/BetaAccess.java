/*
 * Decides whether a beta build may keep running. It combines a build deadline from app-info.json,
 * a per-install trial start stored in both SharedPreferences and a no-backup AtomicFile, and a
 * clock-consistency sample taken through BetaTime. inspect turns these into an Access (a status
 * plus milliseconds remaining). guard acts on that result: on ACTIVE it updates a countdown
 * TextView under activity.root; otherwise it stops checks, hides the UI and switches to
 * BetaExpiredActivity. resume and pause keep one repeating 30-second guard per activity on the
 * main-thread handler. inspect and confirmCorrectedClock are class-synchronized, so trial-record
 * updates never interleave.
 */
package fi.melvilin.viikkikset;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class BetaAccess {
    /**
     * CONFIG covers unreadable metadata, an unknown release channel or an invalid deadline. CLOCK
     * means the time sample is uncertain; STORAGE means the trial record or clock point could not
     * be read or saved.
     */
    public enum Status {ACTIVE, TRIAL_EXPIRED, BUILD_EXPIRED, CLOCK, STORAGE, CONFIG}
    /**
     * Lets updateCounter find its existing view under root, so at most one counter is added.
     */
    private static final String COUNTER_TAG = "melvilin-beta-remaining";
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the single pending check per activity, which resume replaces and pause cancels.
     */
    private static final WeakHashMap<MainActivity, Runnable> timers = new WeakHashMap<>();

    /**
     * Unlike AboutUi.info, this re-reads the asset on every call and throws, so inspect can map
     * any failure to CONFIG.
     */
    static JSONObject info(Context context) throws Exception {
        try (InputStream input = context.getAssets().open("app-info.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            return new JSONObject(output.toString("UTF-8"));
        }
    }

    /**
     * boot() falls back to -1 when the boot count is unavailable, matching the -1 default used for
     * a never-saved boot value.
     */
    static BetaTime.Source clock(Context context) {
        return new BetaTime.Source() {
            public long wall() { return System.currentTimeMillis(); }
            public long elapsed() { return SystemClock.elapsedRealtime(); }
            public long boot() {
                try {
                    return Settings.Global.getInt(context.getContentResolver(),
                        Settings.Global.BOOT_COUNT, -1);
                } catch (Exception error) {
                    return -1;
                }
            }
        };
    }

    public static Status evaluate(Context context) {
        return evaluate(context, clock(context));
    }

    static Status evaluate(Context context, BetaTime.Source source) {
        return inspect(context, source).status;
    }

    synchronized static Access inspect(Context context, BetaTime.Source source) {
        JSONObject info;
        try { info = info(context); } catch (Exception error) {
            return new Access(Status.CONFIG, 0);
        }
        // Release builds are always ACTIVE with 0 remaining, which keeps the counter hidden.
        if ("release".equals(info.optString("androidReleaseChannel")))
            return new Access(Status.ACTIVE, 0);
        if (!"beta".equals(info.optString("androidReleaseChannel")))
            return new Access(Status.CONFIG, 0);
        // The raw wall clock is checked against the deadline early, before sampling. It only
        // decides the status on storage failure and whether a new trial start may be recorded.
        long wall = source.wall();
        BetaTime.Result build = BetaTime.safety(
            info.optLong("androidBetaDeadlineEpochMs"), wall);
        long first = 0;
        BetaTime.Result first_result;
        boolean stored = false;
        SharedPreferences preferences;
        BetaTime.Sample sample;
        try {
            preferences = context.getSharedPreferences(
                "melvilin-beta-access", Context.MODE_PRIVATE);
            // Compares the current clock with the last accepted wall, elapsed and boot values;
            // 0/0/-1 are the defaults on a first run.
            sample = BetaTime.sample(source,
                preferences.getLong("wall", 0), preferences.getLong("elapsed", 0),
                preferences.getLong("boot", -1));
        } catch (Exception error) {
            // When preferences are unusable, an already-expired build still reports BUILD_EXPIRED
            // rather than STORAGE.
            return new Access(build == BetaTime.Result.EXPIRED
                ? Status.BUILD_EXPIRED : Status.STORAGE, 0);
        }
        try {
            long prefs = preferences.getLong("first", 0);
            long backup = readBackup(context);
            if (prefs < 0 || backup < 0) throw new IOException("Invalid trial record");
            // If both stores hold a start, the earlier wins; otherwise the nonzero one wins.
            // Example: prefs 0 (cleared) and backup 1000 give 1000; prefs 1200 and backup 1000
            // also give 1000. Clearing one store therefore does not restart the trial.
            first = prefs > 0 && backup > 0 ? Math.min(prefs, backup)
                : Math.max(prefs, backup);
            // A new trial start is recorded only when the clock is trustworthy and the build
            // deadline has not passed.
            if (first == 0 && !sample.uncertain && build == BetaTime.Result.ACTIVE)
                first = sample.now;
            first_result = BetaTime.trial(first, sample.now);
            // Stores are rewritten only when either one differs from the merged start; e.g. prefs
            // 0 and backup 1000 copies 1000 into prefs.
            if (first > 0 && (prefs != first || backup != first)) {
                // Write the backup before the authoritative preferences value.
                writeBackup(context, first);
                stored = preferences.edit().putLong("first", first).commit();
            } else {
                stored = true;
            }
        } catch (Exception error) {
            // A negative record or any I/O failure marks the trial INVALID, which later yields
            // STORAGE unless an earlier check returns first.
            first_result = BetaTime.Result.INVALID;
        }
        // Checks run in a fixed precedence: CLOCK, BUILD_EXPIRED, TRIAL_EXPIRED, CONFIG, then
        // STORAGE.
        if (sample.uncertain) return new Access(Status.CLOCK, 0);
        BetaTime.Result format = BetaTime.safety(
            info.optLong("androidBetaDeadlineEpochMs"), sample.now);
        if (format == BetaTime.Result.EXPIRED)
            return new Access(Status.BUILD_EXPIRED, 0);
        if (first_result == BetaTime.Result.EXPIRED)
            return new Access(Status.TRIAL_EXPIRED, 0);
        if (format == BetaTime.Result.INVALID)
            return new Access(Status.CONFIG, 0);
        if (!stored || first_result == BetaTime.Result.INVALID)
            return new Access(Status.STORAGE, 0);
        // Only after every check passes is this sample saved as the new last accepted clock point;
        // a failed commit reports STORAGE.
        if (!preferences.edit().putLong("wall", sample.now).putLong("elapsed", source.elapsed())
            .putLong("boot", source.boot()).commit())
            return new Access(Status.STORAGE, 0);
        return new Access(Status.ACTIVE, BetaTime.remaining(first,
            info.optLong("androidBetaDeadlineEpochMs"), sample.now));
    }

    private static AtomicFile backupFile(Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "beta-first-launch"));
    }

    /**
     * Returns 0 when neither the base file nor AtomicFile's ".bak" copy exists. Otherwise it reads
     * the first 8 bytes as a long, and a truncated file throws up to inspect.
     */
    private static long readBackup(Context context) throws IOException {
        AtomicFile file = backupFile(context);
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists())
            return 0;
        try (DataInputStream input = new DataInputStream(file.openRead())) {
            return input.readLong();
        }
    }

    /**
     * startWrite/finishWrite replace the file atomically. On error the write is rolled back and
     * the exception rethrown, so the caller never commits preferences after a failed backup.
     */
    private static void writeBackup(Context context, long value) throws IOException {
        AtomicFile file = backupFile(context);
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            DataOutputStream output = new DataOutputStream(stream);
            output.writeLong(value);
            output.flush();
            file.finishWrite(stream);
        } catch (IOException error) {
            file.failWrite(stream);
            throw error;
        }
    }

    static final class Access {
        final Status status; final long remaining;
        Access(Status status, long remaining) { this.status = status; this.remaining = remaining; }
    }

    /** Re-anchors an already installed trial after the device clock was corrected. */
    synchronized static boolean confirmCorrectedClock(Context context) {
        // Acts only when the current state is CLOCK. The nested evaluate call re-enters the same
        // class lock, which Java allows.
        if (evaluate(context) != Status.CLOCK) return false;
        try {
            SharedPreferences preferences = context.getSharedPreferences(
                "melvilin-beta-access", Context.MODE_PRIVATE);
            BetaTime.Source source = clock(context);
            long prefs = preferences.getLong("first", 0);
            long backup = readBackup(context);
            long old_start = prefs > 0 && backup > 0 ? Math.min(prefs, backup)
                : Math.max(prefs, backup);
            long first = BetaTime.rebaseFirst(old_start, preferences.getLong("wall", 0),
                preferences.getLong("elapsed", 0), preferences.getLong("boot", -1), source);
            if (first > 0) {
                // Use the same backup-first order as normal start recording.
                writeBackup(context, first);
                // Because "originalFirst" defaults to old_start, it keeps the start from before
                // the first correction across later rebases. The method returns true only if this
                // commit succeeds; any exception returns false.
                return preferences.edit()
                    .putLong("originalFirst", preferences.getLong("originalFirst", old_start))
                    .putLong("first", first).putLong("wall", source.wall())
                    .putLong("elapsed", source.elapsed()).putLong("boot", source.boot()).commit();
            }
        } catch (Exception ignored) { }
        return false;
    }

    public static boolean guard(MainActivity activity) {
        if (activity.isFinishing()) return false;
        Access access = inspect(activity, clock(activity));
        Status status = access.status;
        if (status == Status.ACTIVE) {
            updateCounter(activity, access);
            return true;
        }
        // Checks are stopped and the root hidden before switching activities, so no rescheduled
        // guard or stale content runs during the transition.
        pause(activity);
        CompactUi.pause(activity);
        if (activity.root != null) activity.root.setVisibility(View.INVISIBLE);
        activity.startActivity(new Intent(activity, BetaExpiredActivity.class));
        activity.finish();
        return false;
    }

    /** Runs the access check, which also shows the remaining-time counter. */
    public static void attachCounter(MainActivity activity) {
        guard(activity);
    }

    private static void updateCounter(MainActivity activity, Access access) {
        if (activity.root == null) return;
        TextView view = activity.root.findViewWithTag(COUNTER_TAG);
        // A remaining time of 0, as from release builds, hides any existing counter.
        if (access.remaining <= 0) {
            if (view != null) view.setVisibility(View.GONE);
            return;
        }
        if (view == null) {
            view = new TextView(activity);
            view.setTag(COUNTER_TAG);
            view.setTextSize(12);
            int pad = Math.round(12 * activity.getResources().getDisplayMetrics().density);
            view.setPadding(0, pad, 0, 0);
            view.setCompoundDrawablePadding(pad / 2);
            final int size = Math.round(16 * activity.getResources().getDisplayMetrics().density);
            // Draws a clock face: a circle of radius 0.4 × size with two hands. At density 2, size
            // is 32 px and the stroke is about 2.7 px.
            Drawable icon = new Drawable() {
                final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                @Override public void draw(Canvas canvas) {
                    paint.setColor(0xffa5ada5);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(size / 12f);
                    canvas.drawCircle(size / 2f, size / 2f, size * .4f, paint);
                    canvas.drawLine(size / 2f, size / 2f, size / 2f, size * .23f, paint);
                    canvas.drawLine(size / 2f, size / 2f, size * .7f, size * .6f, paint);
                }
                @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
                @Override public void setColorFilter(ColorFilter filter) {
                    paint.setColorFilter(filter);
                }
                @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
            };
            icon.setBounds(0, 0, size, size);
            view.setCompoundDrawables(icon, null, null, null);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the counter is appended as the last
            // child of root.
            activity.root.addView(view, new LinearLayout.LayoutParams(-1, -2));
        }
        view.setVisibility(View.VISIBLE);
        // The counter turns orange once 7 days (604,800,000 ms) or less remain.
        view.setTextColor(access.remaining <= 7L * 24 * 60 * 60 * 1000 ? 0xffffb36b : 0xffa5ada5);
        view.setText(BetaTime.remainingText(access.remaining));
    }

    /**
     * Starts the foreground access check, repeated every 30 seconds while it passes.
     */
    public static void resume(MainActivity activity) {
        // Cancelling first keeps repeated resume calls from stacking two checks.
        pause(activity);
        Runnable check = new Runnable() {
            @Override public void run() {
                // The check reschedules only while guard passes; a failing guard has already
                // cancelled it and finished the activity.
                if (!activity.isFinishing() && guard(activity))
                    handler.postDelayed(this, 30_000);
            }
        };
        timers.put(activity, check);
        handler.postDelayed(check, 30_000);
    }

    public static void pause(MainActivity activity) {
        Runnable check = timers.remove(activity);
        if (check != null) handler.removeCallbacks(check);
    }
}
