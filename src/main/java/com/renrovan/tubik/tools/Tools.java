/*
 * Gathers static helpers that keep no mutable state. Device checks (network, the Wi-Fi download
 * rule, country, vibration) read MusicApp settings and system services. The toHuman methods format
 * numbers, sizes and dates for display, and the date checks compare against the current Calendar.
 * The file helpers classify, rename, move and delete files. The bitmap loaders retry decoding at
 * larger sample sizes after an OutOfMemoryError. The Wi-Fi, vibrate and radio helpers cast the
 * application context to MusicApp, so they must run inside that application.
 */
package com.renrovan.tubik.tools;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.renrovan.tubik.service.RadioService;
import com.renrovan.tubik.ui.MusicApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers: network state, text for people (durations, sizes, dates), files and URIs,
 * bitmaps and the radio service.
 */
public class Tools {
    /**
     * Compared against the lower-cased extension, so entries must stay lower-case.
     */
    private static final String[] MUSIC_EXTENSIONS = {"mp3", "m4a", "aac", "ogg", "wav", "flac", "wma"};

    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Downloads are denied when the "only over Wi-Fi" setting is on and Wi-Fi is not connected. */
    public static boolean isWiFiStateDenyDownload(Context ctx) {
        MusicApp app = (MusicApp) ctx.getApplicationContext();
        return app.getIsOnlyWifi() && !Connectivity.isConnectedWifi(ctx);
    }

    public static boolean isWiFiStateAllowsDownload(Context ctx) {
        return !isWiFiStateDenyDownload(ctx);
    }

    public static String getCountry(Context ctx) {
        String country = null;
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            country = tm.getSimCountryIso();
            // Falls back from SIM country to network country to the default locale's country,
            // taking the first two-letter code; the result is upper-cased, e.g. "us" becomes "US".
            if (country == null || country.length() != 2) country = tm.getNetworkCountryIso();
        }
        if (country == null || country.length() != 2) country = Locale.getDefault().getCountry();
        return country.toUpperCase(Locale.US);
    }

    public static void vibrate(Context ctx) {
        MusicApp app = (MusicApp) ctx.getApplicationContext();
        if (app.getIsVibrateOn()) {
            Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            // A 40 ms pulse, and only when the app's vibrate setting is on.
            if (vibrator != null) vibrator.vibrate(40);
        }
    }

    public static void playRadio(MusicApp app) {
        app.startService(new Intent(app, RadioService.class).setAction(RadioService.ACTION_PLAY));
    }

    public static void stopRadio(MusicApp app) {
        app.startService(new Intent(app, RadioService.class).setAction(RadioService.ACTION_STOP));
    }

    /** Seconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String toHumanStringDuration(long seconds) {
        // E.g. 3725 s gives h = 1, m = 2, s = 5, so "1:02:05"; 125 s gives "2:05".
        long h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%d:%02d", m, s);
    }

    /** 1234567 becomes "1,234,567" in the user's locale. */
    public static String toHumanBigInteger(int value) {
        return String.format(Locale.getDefault(), "%,d", value);
    }

    /** Bytes as megabytes with two decimals and a dot, e.g. 5452595 becomes "5.20". */
    public static String toHumanSize(long bytes) {
        // Divides by 1048576, so 5452595 / 1048576 = 5.2 gives "5.20"; the replace turns a
        // locale's decimal comma into a dot.
        return String.format(Locale.getDefault(), "%.2f", bytes / (1024f * 1024f)).replace(",", ".");
    }

    public static String toHumanSize(String bytes) {
        try {
            return toHumanSize(Long.parseLong(bytes.trim()));
        } catch (NumberFormatException ex) {
            // Text that is not a whole number is returned unchanged.
            return bytes;
        }
    }

    public static String toHumanSimpleDate(Date date) {
        return date == null ? "" : new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(date);
    }

    public static String toUpperCase(String text) {
        return text == null ? null : text.toUpperCase(Locale.getDefault());
    }

    public static boolean isDateToday(Date date) {
        return isSameDay(date, 0);
    }

    public static boolean isDateYesterday(Date date) {
        return isSameDay(date, -1);
    }

    /** Within the last seven days, today included. */
    public static boolean isDateLastWeek(Date date) {
        return isSince(date, Calendar.DAY_OF_YEAR, -7);
    }

    /** Within the last month, today included. */
    public static boolean isDateLastMonth(Date date) {
        return isSince(date, Calendar.MONTH, -1);
    }

    private static boolean isSameDay(Date date, int dayOffset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, dayOffset);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Compares year and day of year, so the time of day does not matter; the day before
        // January 1 falls in the previous year because Calendar.add rolls the year.
        return c.get(Calendar.YEAR) == day.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }

    private static boolean isSince(Date date, int field, int amount) {
        Calendar from = Calendar.getInstance();
        from.add(field, amount);
        // True from the same moment a week or a month ago up to now; dates in the future give
        // false.
        return !date.before(from.getTime()) && !date.after(new Date());
    }

    public static String getGenreArrayValueByCode(Context ctx, String code, int codesArrayRes, int namesArrayRes) {
        String[] codes = ctx.getResources().getStringArray(codesArrayRes);
        String[] names = ctx.getResources().getStringArray(namesArrayRes);
        // Stops at the end of the shorter array, and the codes and names must be in the same
        // order; an unknown code gives "".
        for (int i = 0; i < codes.length && i < names.length; i++) {
            if (codes[i].equals(code)) return names[i];
        }
        return "";
    }

    public static String getFileExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // No dot or a trailing dot gives null; e.g. "Song.MP3" gives "mp3", and ".hidden" gives
        // "hidden".
        return dot < 0 || dot == name.length() - 1 ? null : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static boolean getIsMusicFile(File file) {
        if (file == null) return false;
        String extension = getFileExtension(file);
        if (extension == null) return false;
        for (String music : MUSIC_EXTENSIONS) {
            if (music.equals(extension)) return true;
        }
        return false;
    }

    public static boolean getIsMP4File(File file) {
        return file != null && "mp4".equals(getFileExtension(file));
    }

    /** Replaces the characters that file systems refuse, e.g. "AC/DC: Live?" becomes "AC_DC_ Live_". */
    public static String normalizeFileName(String name) {
        // Also replaces control characters, then trims surrounding spaces.
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    }

    public static String getFileNameFromURI(String uri) {
        return getFileNameFromURI(Uri.parse(uri));
    }

    public static String getFileNameFromURI(Uri uri) {
        // Gives the decoded last path segment, or null when the URI has no path.
        return uri.getLastPathSegment();
    }

    public static boolean isFileOldByDays(String path, int days) {
        File file = new File(path);
        // The 24L makes the product a long, so large day counts do not overflow int; a missing
        // file is never old.
        return file.exists() && System.currentTimeMillis() - file.lastModified() > days * 24L * 60 * 60 * 1000;
    }

    public static boolean deleteFolder(File folder) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                // Empties directories depth first, because File.delete removes only empty folders;
                // a child that fails to delete is not reported and shows up as a false result from
                // the final delete.
                if (child.isDirectory()) deleteFolder(child);
                else child.delete();
            }
        }
        return folder.delete();
    }

    /** Renames, or copies and deletes when the target is on another file system. */
    public static boolean moveFile(String src, String dst) {
        File source = new File(src), target = new File(dst);
        if (target.getParentFile() != null) target.getParentFile().mkdirs();
        // A successful rename ends here; any failed rename, not only one across file systems,
        // falls through to the copy.
        if (source.renameTo(target)) return true;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            // Closes the output before the source is deleted so the copy is complete; setting out
            // to null keeps finally from closing it a second time.
            out.close();
            out = null;
            // Returns whether the source was deleted; the copy stays at the target either way.
            return source.delete();
        } catch (IOException ex) {
            Logger.error(Tools.class, ex);
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static String getExceptionMessage(Exception ex) {
        String msg = ex.getLocalizedMessage();
        return msg == null || msg.length() == 0 ? ex.getClass().getSimpleName() : msg;
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // %032x pads to 32 hex digits because BigInteger drops leading zeros; signum 1 keeps
            // the digest positive.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception ex) {
            Logger.error(Tools.class, ex);
            return "";
        }
    }

    /** Decodes a resource; on lack of memory it tries again at half the size, else gives null. */
    public static Bitmap loadBitmapSafe(Resources res, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Tries sample sizes 1, 2, 4 and 8, each halving width and height again; after four
        // OutOfMemoryErrors it gives null.
        for (options.inSampleSize = 1; options.inSampleSize <= 8; options.inSampleSize *= 2) {
            try {
                return BitmapFactory.decodeResource(res, resId, options);
            } catch (OutOfMemoryError err) {
                Logger.error(Tools.class, err);
            }
        }
        return null;
    }

    /** Decodes image bytes scaled down by a power of two, keeping at least width x height. */
    public static Bitmap loadBitmapSafe(byte[] data, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        // Doubles the sample while the halved size still covers the request. E.g. 1600x1200 for
        // 400x300 gives sample 4, because 1600/8 = 200 is too small.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        // When memory runs out, retries up to three more times, each at twice the previous sample.
        for (options.inSampleSize = sample; options.inSampleSize <= sample * 8; options.inSampleSize *= 2) {
            try {
                return BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } catch (OutOfMemoryError err) {
                Logger.error(Tools.class, err);
            }
        }
        return null;
    }
}
