/*
 * Persists teen-protection settings in private SharedPreferences: salted PBKDF2 hashes of a
 * six-digit PIN and a 32-hex recovery code, a daily allowance, an allowed hour window and the
 * day's usage. initialize builds the shared instance and pushes the stored enabled flag into
 * TeenNetworkPolicy, and enable and disable keep that flag in step after each successful commit.
 * account adds usage, blockedReason combines the clock check, the hour window and the remaining
 * time, and a clock judged invalid blocks use until confirmClock rebases the stored readings.
 */
package com.chat.base.teen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.lorvevan.wukongim.TeenNetworkPolicy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class TeenModeStore {
    /**
     * Wall and monotonic time are injected so the day and reboot logic can run on any clock;
     * initialize supplies the system ones.
     */
    public interface Clock { long wall(); long elapsed(); }
    private static TeenModeStore instance;
    private final SharedPreferences prefs;
    private final Clock clock;

    public static synchronized void initialize(Context context) {
        instance = new TeenModeStore(context.getSharedPreferences("changji_teen_protection_v1", Context.MODE_PRIVATE), new Clock() {
            public long wall() { return System.currentTimeMillis(); }
            public long elapsed() { return SystemClock.elapsedRealtime(); }
        });
        TeenNetworkPolicy.setRestricted(instance.enabled());
    }

    public static TeenModeStore get() {
        return instance;
    }

    public TeenModeStore(SharedPreferences preferences, Clock clock) {
        prefs = preferences;
        this.clock = clock;
    }

    public boolean enabled() { return prefs.getBoolean("enabled", false); }
    public int minutes() { return prefs.getInt("minutes", 60); }
    public int startHour() { return prefs.getInt("start", 6); }
    public int endHour() { return prefs.getInt("end", 22); }
    public int ageBand() { return prefs.getInt("age", 1); }

    /**
     * 16 random bytes become 32 lowercase hex characters, the exact shape that enable, changePin
     * and recovery authentication require.
     */
    public static String newRecoveryCode() { return hex(random(16)); }

    private static byte[] random(int length) {
        byte[] value = new byte[length];
        new SecureRandom().nextBytes(value);
        return value;
    }

    public static boolean validPin(String pin) { return pin != null && pin.matches("[0-9]{6}"); }
    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte b : bytes) value.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return value.toString();
    }

    private static byte[] hash(String secret, String salt) {
        // 120,000 iterations producing a 256-bit key; the password characters are cleared from the
        // spec in finally whether or not derivation succeeds.
        PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 120_000, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException("保护密码保存失败", e);
        } finally {
            spec.clearPassword();
        }
    }

    /** Credentials and policy must be durable before any strict-mode claim. */
    private void save(SharedPreferences.Editor editor) {
        // commit writes synchronously and reports failure, so a failed write throws before any
        // caller switches the restriction.
        if (!editor.commit()) throw new IllegalStateException("无法保存保护设置，请重试");
    }

    public synchronized void enable(String pin, String recoveryCode, int age) {
        if (enabled() || !validPin(pin) || recoveryCode == null
                || !recoveryCode.matches("[a-f0-9]{32}") || age < 0 || age > 2) {
            throw new IllegalArgumentException("保护设置无效");
        }
        // One fresh salt serves both the PIN and recovery hashes, so both are rewritten whenever
        // it changes.
        String salt = hex(random(16));
        // Age band 0, 1 or 2 sets 40, 60 or 120 daily minutes; the clock baseline, day, usage,
        // failures and lock are reset in the same commit.
        save(prefs.edit()
                .putString("salt", salt)
                .putString("pin", hex(hash(pin, salt)))
                .putString("recovery", hex(hash(recoveryCode, salt)))
                .putInt("age", age).putInt("minutes", age == 0 ? 40 : age == 1 ? 60 : 120)
                .putInt("start", 6).putInt("end", 22)
                .putLong("wall", clock.wall()).putLong("elapsed", clock.elapsed())
                .putLong("day", day(clock.wall())).putLong("used", 0)
                .putInt("failures", 0).putLong("lock_until", 0)
                .putBoolean("enabled", true));
        TeenNetworkPolicy.setRestricted(true);
    }

    public synchronized long retryAfterMillis() {
        // The remaining lock is lock_until minus the later of the current wall time and the last
        // recorded one, floored at zero.
        return Math.max(0, prefs.getLong("lock_until", 0) - Math.max(clock.wall(), prefs.getLong("wall", 0)));
    }

    public synchronized boolean authenticate(String secret, boolean recovery) {
        if (!enabled() || retryAfterMillis() > 0) return false;
        secret = secret == null ? "" : secret;
        // Recovery input drops hyphens and spaces and is lowercased, so a grouped or uppercase
        // code still matches.
        if (recovery) secret = secret.replace("-", "").replace(" ", "").toLowerCase(Locale.ROOT);
        boolean shape = recovery ? secret.matches("[a-f0-9]{32}") : validPin(secret);
        String expected = prefs.getString(recovery ? "recovery" : "pin", "");
        // Hashing runs only when the shape is valid; the hex digests are compared with
        // MessageDigest.isEqual.
        if (shape && MessageDigest.isEqual(hex(hash(secret, prefs.getString("salt", ""))).getBytes(StandardCharsets.UTF_8),
                expected.getBytes(StandardCharsets.UTF_8))) {
            save(prefs.edit().putInt("failures", 0).putLong("lock_until", 0));
            return true;
        }
        // From the fifth consecutive failure on, each miss sets a 30-second lock; only a success
        // resets the counter, so a miss after a lock expires relocks at once.
        int failures = prefs.getInt("failures", 0) + 1;
        save(prefs.edit().putInt("failures", failures)
                .putLong("lock_until", failures >= 5 ? 30_000 + Math.max(clock.wall(), prefs.getLong("wall", 0)) : 0));
        return false;
    }

    public synchronized void disable() {
        // The hashes and salt are removed, but the age, allowance, window and usage entries stay
        // in preferences.
        save(prefs.edit().putBoolean("enabled", false).remove("pin").remove("recovery").remove("salt"));
        TeenNetworkPolicy.setRestricted(false);
    }

    public synchronized void changePin(String pin, String recoveryCode) {
        if (!validPin(pin) || recoveryCode == null || !recoveryCode.matches("[a-f0-9]{32}")) {
            throw new IllegalArgumentException("请输入六位数字密码");
        }
        String salt = hex(random(16));
        // Both hashes are regenerated under the new salt, so the recovery code must be supplied
        // even when only the PIN changes.
        save(prefs.edit().putString("salt", salt).putString("pin", hex(hash(pin, salt)))
                .putString("recovery", hex(hash(recoveryCode, salt))));
    }

    public synchronized void configure(int minutesToUse, int start, int end) {
        // Example: 45 minutes from 8 to 20 passes; start 20 with end 20 fails because the window
        // must be non-empty.
        if (minutesToUse < 10 || minutesToUse > 120 || start < 6 || end > 22 || start >= end) {
            throw new IllegalArgumentException("时长应为10–120分钟，可用时段应在06:00–22:00之间");
        }
        save(prefs.edit().putInt("minutes", minutesToUse).putInt("start", start).putInt("end", end));
    }

    private static long day(long wall) {
        // Day index in UTC+8: 16:00 UTC on the epoch's first day gives 16 h + 8 h = 24 h, so day
        // 1.
        return Math.floorDiv(wall + 8 * 3_600_000L, 86_400_000L);
    }

    /** Requires both calendar and monotonic time to stay consistent. */
    public synchronized boolean clockInvalid() {
        // With nothing stored, the defaults equal the current readings, every difference is zero
        // and the clock counts as valid.
        long wall = clock.wall(); long oldWall = prefs.getLong("wall", wall);
        long elapsed = clock.elapsed(); long oldElapsed = prefs.getLong("elapsed", elapsed);
        // A reboot restarts monotonic time: it went backwards, or the boot (wall - elapsed) lies
        // after the last record.
        boolean rebooted = elapsed < oldElapsed || wall - elapsed > oldWall;
        // Invalid if wall time moved back over 2 minutes, or if wall and monotonic time diverged
        // by over 2 minutes. Also invalid if, after a reboot, the day has advanced.
        return wall + 120_000 < oldWall
                || (!rebooted && Math.abs((wall - oldWall) - (elapsed - oldElapsed)) > 120_000)
                || (rebooted && day(wall) > prefs.getLong("day", day(wall)));
    }

    public synchronized void confirmClock() {
        // Rebasing both stored readings to now lets the next clockInvalid call pass until the
        // clocks drift again.
        save(prefs.edit().putLong("wall", clock.wall()).putLong("elapsed", clock.elapsed()));
        rollDay();
    }

    private void rollDay() {
        long today = day(clock.wall());
        // Usage resets only when the day index grows; a smaller index leaves the stored day and
        // usage untouched.
        if (today > prefs.getLong("day", today)) save(prefs.edit().putLong("day", today).putLong("used", 0));
    }

    public synchronized void account(long delta) {
        if (!enabled() || clockInvalid()) return;
        rollDay();
        // Negative deltas count as zero and the total is capped at one day, 86,400,000 ms; the
        // refreshed baseline means later drift is measured from this call.
        save(prefs.edit().putLong("used", Math.min(86_400_000L, prefs.getLong("used", 0) + Math.max(0, delta)))
                .putLong("wall", clock.wall()).putLong("elapsed", clock.elapsed()));
    }

    public synchronized long remainingMillis() {
        // Example: 60 minutes with 3,000,000 ms used leaves 600,000 ms.
        return Math.max(0, minutes() * 60_000L - prefs.getLong("used", 0));
    }

    public synchronized String blockedReason() {
        if (clockInvalid()) return "设备时间发生变化，请监护人核对时间后验证恢复";
        rollDay();
        // Hour of day in UTC+8: at 14:00 UTC the hour is 22, which falls outside the default 6–22
        // window because the end hour is exclusive.
        int hour = Math.floorMod(Math.floorDiv(clock.wall(), 3_600_000L) + 8, 24);
        if (hour < startHour() || hour >= endHour()) {
            return "现在是休息时间，可用时段为 " + String.format(Locale.CHINA, "%02d:00–%02d:00（北京时间）", startHour(), endHour());
        }
        // An empty string means no block applies.
        return remainingMillis() == 0 ? "今日使用时长已用完，请放下手机休息" : "";
    }
}
