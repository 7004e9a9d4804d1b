/*
 * Gathers static and instance helpers for an Android reader app: preference flags in
 * SharedPreferences (help overlays, sort type, selected language, first-launch markers, app
 * version), user feedback (dialog, snackbar, toast), date and size formatting, bitmap decoding and
 * scaling, file reading, writing and decryption, and removal of downloaded content. Instance
 * methods are reached through a lazily created singleton from getInstance or initInstance, and
 * that object has no fields of its own. Language handling runs through getSelectedLanguage,
 * applySavedLanguage and setLocale, which read and write the same "languageSelected" preference.
 * loadScaledBitmap chains a bounds-only decode, computeScaledSize and calculateInSampleSize before
 * the real decode.
 */
package app.book.reader;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.tordenex.main.OpenPageApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.cambridge.he.spiral.R;

@Instrumented
public class AppUtils {

    /**
     * Set on the first call to getInstance or initInstance and reused afterwards; since the class
     * has no instance fields, every caller shares one stateless object.
     */
    private static AppUtils instance = null;

    /**
     * Reads the flag that setBookshelfHelpOverlayShown writes; it is false until something has
     * been saved.
     */
    public static boolean isBookshelfHelpOverlayShown(Context ctx) {
        return ctx.getSharedPreferences("HELP_OVERLAY_BOOKSHELFDISPLAY_SCREEN_PREFERNCE", Context.MODE_PRIVATE).getBoolean("HELP_OVERLAY_BOOKSHELFDISPLAY_SCREEN_PREFERNCE_VALUE", false);
    }

    /**
     * Same pattern as the bookshelf flag, but in its own preferences file, paired with
     * setHelpOverlayShown.
     */
    public static boolean isHelpOverlayShown(Context ctx) {
        return ctx.getSharedPreferences("HELP_OVERLAY_DISPLAY_SCREEN_PREFERNCE", Context.MODE_PRIVATE).getBoolean("HELP_OVERLAY_DISPLAY_SCREEN_PREFERNCE_VALUE", false);
    }

    /**
     * True only when the "subjectFilter" preferences hold a non-empty planId; a missing key falls
     * back to "" and so counts as no plan.
     */
    public static boolean hasPlanId(Context ctx) {
        return !ctx.getSharedPreferences("subjectFilter", Context.MODE_PRIVATE).getString("planId", "").equals("");
    }

    /**
     * Masks the size bits out of screenLayout, so large and xlarge screens count as tablets while
     * small and normal ones do not.
     */
    public static boolean isTablet(Context ctx) {
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void trackEvent(OpenPageApplication appContext, String screenName) {
    }

    public static void setBookshelfHelpOverlayShown(Context ctx, boolean value) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences("HELP_OVERLAY_BOOKSHELFDISPLAY_SCREEN_PREFERNCE", Context.MODE_PRIVATE).edit();
        editor.putBoolean("HELP_OVERLAY_BOOKSHELFDISPLAY_SCREEN_PREFERNCE_VALUE", value);
        // commit writes synchronously, so a following isBookshelfHelpOverlayShown call already
        // sees the new value.
        editor.commit();
    }

    public static void setHelpOverlayShown(Context ctx, boolean value) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences("HELP_OVERLAY_DISPLAY_SCREEN_PREFERNCE", Context.MODE_PRIVATE).edit();
        editor.putBoolean("HELP_OVERLAY_DISPLAY_SCREEN_PREFERNCE_VALUE", value);
        editor.commit();
    }

    /**
     * The single OK button has an empty listener, so tapping it only dismisses the dialog.
     */
    public static void showAlertDialog(Context ctx, String title, String message) {
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    public static void showSnackbar(Activity activity, CharSequence message, int duration) {
        // Anchoring to the activity's root content view lets the snackbar appear over whatever
        // layout the activity set.
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, duration);
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(8);
        // The message view was raised to at most 8 lines, so long messages wrap instead of being
        // cut to the default line count.
        snackbar.show();
    }

    public static void showToast(Context ctx, String message, int duration) {
        TextView messageView;
        Log.d("", "inside of toast== " + message);
        Toast newToast = Toast.makeText(ctx, message, duration);
        // Guards the later getView and show calls if no toast was built.
        if (newToast == null) {
            return;
        }
        // The SDK check comes first and short-circuits: from API 30 on, getView returns null for
        // text toasts, so centering the message text is only attempted on older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && (messageView = (TextView) newToast.getView().findViewById(android.R.id.message)) != null) {
            messageView.setGravity(Gravity.CENTER);
        }
        newToast.show();
    }

    /**
     * Approximates a day count as 365-day years and 30-day months plus leftover days; e.g. 400
     * gives 1 year, 35 days left, then 1 month and 5 days, producing "1 Year(s)  1 Month(s)  5
     * Day(s)" with double spaces from the joined formats.
     */
    public static String formatDuration(long totalDays, Context context) {
        // The cast binds to totalDays before the division, so counts outside the int range wrap
        // before being split.
        int years = (int) totalDays / 365;
        int days = (int) (totalDays - years * 365);
        int month = days / 30;
        days -= month * 30;
        String value = "";
        if (years > 0) {
            value = String.format("%d Year(s) ", new Object[]{Integer.valueOf(years)});
        }
        if (month > 0) {
            value = String.format("%s %d Month(s) ", new Object[]{value, Integer.valueOf(month)});
        }
        // Only this branch returns directly; e.g. 60 days gives no years, 2 months and 0 days, so
        // the result is " 2 Month(s) " with a leading and trailing space.
        if (days > 0) {
            return String.format("%s %d Day(s)", new Object[]{value, Integer.valueOf(days)});
        }
        // Zero or negative input leaves every part at or below zero, giving the empty string.
        return value;
    }

    public static void initInstance() {
        if (instance == null) {
            instance = new AppUtils();
        }
    }

    /**
     * Base64-decodes the first argument, then XORs each character with the key character at the
     * same index modulo the key length, so the key repeats over longer input; both byte-to-text
     * conversions use the platform default charset.
     */
    public static String decodeBase64Xor(String appname, byte[] bytes) {
        String key = new String(bytes);
        byte[] decodedBytes = Base64.decodeBase64(appname.getBytes());
        String input = new String(decodedBytes);
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            output.append((char) (input.charAt(i) ^ key.charAt(i % key.length())));
        }
        return output.toString();
    }

    /**
     * The "#.##" pattern keeps at most two fraction digits and drops trailing zeros, e.g. 1.5
     * stays "1.5" and 2.0 becomes "2"; digits follow the default locale, which formatFileSize may
     * reset first.
     */
    private String formatNumber(double size) {
        return new DecimalFormat("#.##").format(size);
    }

    /**
     * Formats the current time with English day and month names, a numeric zone offset before the
     * year, and the year last.
     */
    public static String currentTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZ yyyy", Locale.US);
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * Same field order as parseDate but with a zone field and 1-24 "kk" hours; any parse failure
     * yields null, which toMillisWithZone turns into 0.
     */
    private Date parseDateWithZone(String strDate) {
        DateFormat sdf = new SimpleDateFormat("EEE MMM dd yyyy kk:mm:ss ZZZZ", Locale.US);
        try {
            return sdf.parse(strDate);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The format sets no time zone, so the text is read in the device's default zone; the elapsed
     * time is reported in its largest whole unit, and unparseable input returns "".
     */
    public static String timeAgo(String utc, Context ctx) {
        Date date;
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss", Locale.US);
        try {
            date = format.parse(utc);
        } catch (Exception e) {
            e.printStackTrace();
            date = null;
        }
        Date now = new Date();
        if (date != null) {
            long diff = now.getTime() - date.getTime();
            // Future or identical times are reported as "0" seconds instead of a negative count.
            if (diff <= 0) {
                return "0 " + ctx.getResources().getString(R.string.COMMON_SECONDS);
            }
            // Seconds, minutes and hours are remainders within the next larger unit while days are
            // the full count; e.g. 3,725,000 ms gives 5 s, 2 min, 1 h and 0 days, so the hours
            // branch returns "1".
            long diffSeconds = (diff / 1000) % 60;
            long diffMinutes = (diff / 60000L) % 60;
            long diffHours = (diff / 3600000L) % 24;
            long diffDays = diff / 86400000L;
            long diffYear = diffDays / 365;
            if (diffYear >= 1) {
                return "" + diffYear + " " + ctx.getResources().getString(R.string.COMMON_YEARS);
            }
            if (diffDays >= 1) {
                return "" + diffDays + " " + ctx.getResources().getString(R.string.COMMON_DAYS);
            }
            // After the modulo, diffHours stays below 24, so only the greater-than-zero test
            // decides here.
            if (diffHours > 0 && diffHours < 24) {
                return "" + diffHours + " " + ctx.getResources().getString(R.string.COMMON_HOURS);
            }
            // Under one hour, whole minutes are used once at least one has passed; otherwise the
            // seconds remainder, e.g. 45 s elapsed returns "45" with the seconds label.
            if (diffMinutes <= 0 || diffMinutes >= 60) {
                return "" + diffSeconds + " " + ctx.getResources().getString(R.string.COMMON_SECONDS);
            }
            return "" + diffMinutes + " " + ctx.getResources().getString(R.string.COMMON_MINUTES);
        }
        return "";
    }

    public static AppUtils getInstance() {
        if (instance == null) {
            instance = new AppUtils();
        }
        return instance;
    }

    /**
     * Sizes one buffer from file.length(), decodes the bytes the single read call returned as
     * UTF-8, and returns null for a blank path or on any exception; an empty file makes read
     * return -1, the String constructor throws, and null comes back.
     */
    public String readFileText(String path) {
        String output = null;
        if (path == null || path.trim().length() <= 0) {
            return null;
        }
        FileInputStream fin = null;
        try {
            File file = new File(path);
            fin = new FileInputStream(file);
            byte[] buffer = new byte[(int) file.length()];
            int byteread = fin.read(buffer);
            output = new String(buffer, 0, byteread, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both success and failure so the stream is released either way.
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return output;
    }

    /**
     * Resolves a string resource by its name at runtime; getIdentifier returns 0 when no such
     * resource exists.
     */
    public int getStringResourceId(Context ctx, String name) {
        return ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
    }

    public String getAndroidId(Context ctx) {
        // Concatenating with "" turns a null setting into the text "null" rather than a null
        // reference.
        return "" + Settings.Secure.getString(ctx.getContentResolver(), "android_id");
    }

    @TargetApi(17)
    public boolean isRtl(Context context) {
        // Layout direction 1 is View.LAYOUT_DIRECTION_RTL; the getter needs API 17, as the
        // annotation records.
        return context.getResources().getConfiguration().getLayoutDirection() == 1;
    }

    public boolean isValidEmail(CharSequence target) {
        // Null or empty input is rejected before the platform email pattern must match the whole
        // text.
        if (TextUtils.isEmpty(target)) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * The early check compares only the photo's longer side with the larger target side, e.g.
     * 1000x1000 against 800x1200 comes back unchanged at 1000x1000.
     */
    public int[] computeScaledSize(int photoWidth, int photoHeight, int targetW, int targetH) {
        double width;
        double height;
        int maxTarget = targetH > targetW ? targetH : targetW;
        int[] ret = new int[2];
        if (Math.max(photoWidth, photoHeight) <= maxTarget) {
            ret[0] = photoWidth;
            ret[1] = photoHeight;
            return ret;
        }
        float sFactor1 = (photoWidth * 1.0f) / targetW;
        float sFactor2 = (photoHeight * 1.0f) / targetH;
        // The axis needing more shrinking decides and the other axis keeps the aspect ratio; e.g.
        // 4000x3000 into 1000x1000 gives factors 4 and 3, so 1000x750.
        if (sFactor1 > sFactor2) {
            width = targetW;
            height = (double) photoHeight / sFactor1;
        } else {
            width = (double) photoWidth / sFactor2;
            height = targetH;
        }
        // The casts truncate toward zero, so a side can come out one pixel short of the exact
        // ratio.
        ret[0] = (int) width;
        ret[1] = (int) height;
        return ret;
    }

    public void restartApp(Context ctx) {
        // Relaunches the launcher activity in a fresh task that clears any existing one, then
        // System.exit ends the process so the singleton, the default locale and other in-memory
        // state start over.
        Intent mStartActivity = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(mStartActivity);
        System.exit(0);
    }

    public void setSortType(Context ctx, String value) {
        // Kept in its own "sortType" file under the same key; getSortType reads it back with "" as
        // default.
        SharedPreferences sha = ctx.getSharedPreferences("sortType", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sha.edit();
        editor.putString("sortType", value);
        editor.commit();
    }

    @TargetApi(17)
    public void setLocale(Context ctx, String lang) {
        // Changes the JVM default locale and the resources' configuration so later string lookups
        // use lang; the layout direction comes from the locale, so right-to-left languages flip
        // layouts.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        config.setLayoutDirection(locale);
        // A null DisplayMetrics keeps the resources' current metrics and updates only the
        // configuration.
        ctx.getResources().updateConfiguration(config, (DisplayMetrics) null);
        // Stored so getSelectedLanguage and applySavedLanguage can restore the choice on later
        // starts.
        SharedPreferences sha = ctx.getSharedPreferences("languageSelected", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sha.edit();
        editor.putString("languageSelected", lang);
        editor.commit();
    }

    public void setFirstLaunch(Context ctx, boolean value) {
        // The first-launch flag, the TTS first-launch flag and the app version share the
        // preferences file named after the package.
        SharedPreferences sha = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sha.edit();
        editor.putBoolean("isfirstlaunch", value);
        editor.commit();
    }

    public void saveAppVersion(Context ctx) {
        try {
            // Any lookup failure is printed and nothing is saved, leaving an earlier stored
            // version in place.
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            int version = pInfo.versionCode;
            SharedPreferences sha = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sha.edit();
            editor.putInt("appVersion", version);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void writeFileText(String path, String output) {
        File jsonFile = new File(path);
        // Writes only when the file already exists; a missing path is skipped, not created.
        if (jsonFile.exists()) {
            FileOutputStream fout = null;
            try {
                // Opening without append truncates, so the text replaces the old content; getBytes
                // uses the default charset while readFileText decodes as UTF-8.
                fout = new FileOutputStream(jsonFile);
                fout.write(output.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void setTtsFirstLaunch(Context ctx, boolean value) {
        SharedPreferences sha = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sha.edit();
        editor.putBoolean("isttsfirstlaunch", value);
        editor.commit();
    }

    public boolean isTr10cs1Device() {
        // The product is checked but the result is ignored; this always reports false.
        Build.PRODUCT.contains("TR10CS1");
        return false;
    }

    /**
     * Expects options from a bounds-only decode so outWidth and outHeight are filled; it doubles
     * the sample size while the halved image is still larger than the request on both sides.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int stepSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // E.g. 4000x3000 asked for 1000x1000: halves are 2000x1500, step 1 passes so it
            // becomes 2, then 1000 is not above 1000 and the loop stops, giving 2 and a 2000x1500
            // decode.
            while (halfHeight / stepSize > reqHeight && halfWidth / stepSize > reqWidth) {
                stepSize *= 2;
            }
        }
        return stepSize;
    }

    public void applySavedLanguage(Context ctx) {
        String language = getSelectedLanguage(ctx);
        // An empty stored-or-default language forces English.
        if (language.equals("")) {
            setLocale(ctx, "en");
        } else if (!language.equals(Locale.getDefault().getLanguage())) {
            setLocale(ctx, language);
        }
    }

    public String compareWithNow(long timeMilli) {
        // Compares against current wall-clock milliseconds and returns one of three marker
        // strings.
        long currentTime = new Date().getTime();
        if (timeMilli > currentTime) {
            return "isGreater";
        }
        if (timeMilli < currentTime) {
            return "isLesser";
        }
        return "isEqual";
    }

    public String decryptFile(String encryptedFileName) {
        String str = "AES";
        FileInputStream fis = null;
        CipherInputStream cis = null;
        try {
            fis = new FileInputStream(encryptedFileName);
            // The key spec is built from the literal's bytes in the default charset; "AES" alone
            // lets the provider choose its default mode and padding.
            SecretKeySpec secretKey = new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), str);
            Cipher cipher = Cipher.getInstance(str);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey);
            cis = new CipherInputStream(fis, cipher);
            StringBuffer sbf = new StringBuffer("");
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Pulls decrypted bytes in 1024-byte chunks until read returns -1, collecting the
            // whole plaintext in memory.
            while (true) {
                int len = cis.read(buffer);
                if (len == -1) {
                    break;
                }
                bytesOut.write(buffer, 0, len);
            }
            // The collected bytes become text with the default charset.
            sbf.append(bytesOut.toString());
            return sbf.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } catch (NoSuchAlgorithmException e2) {
            e2.printStackTrace();
            return "";
        } catch (NoSuchPaddingException e3) {
            e3.printStackTrace();
            return "";
        } catch (InvalidKeyException e4) {
            e4.printStackTrace();
            return "";
        } finally {
            try {
                // The cipher stream is closed before the file stream it wraps.
                if (cis != null) {
                    cis.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e5) {
                e5.printStackTrace();
            }
        }
    }

    public String formatFileSize(long filesize, Context ctx) {
        // In right-to-left contexts the JVM default locale is switched to English so formatNumber
        // prints Western digits; this change stays in effect after the call.
        if (isRtl(ctx)) {
            Locale locale = new Locale("en");
            Locale.setDefault(locale);
        }
        // Units step by 1024; e.g. 1,572,864 bytes falls in the MB range and prints "1.5 MB",
        // while negative sizes land here as well, e.g. "-5 Bytes".
        if (filesize < 1024) {
            return formatNumber((double) filesize) + " Bytes";
        }
        if (filesize >= 1024 && filesize < 1048576) {
            return formatNumber(((double) filesize) / 1024.0d) + " KB";
        }
        if (filesize >= 1048576 && filesize < 1073741824L) {
            return formatNumber(((double) filesize) / 1048576.0d) + " MB";
        }
        if (filesize >= 1073741824L && filesize < 1099511627776L) {
            return formatNumber(((double) filesize) / 1.073741824E9d) + " GB";
        }
        if (filesize >= 1099511627776L && filesize < 1125899906842624L) {
            return formatNumber(((double) filesize) / 1.099511627776E12d) + " TB";
        }
        if (filesize >= 1125899906842624L && filesize < 1152921504606846976L) {
            return formatNumber((((double) filesize) / 1.125899906842624E15d)) + " PB";
        }
        if (filesize >= 1152921504606846976L) {
            return formatNumber(((double) filesize) / 1.152921504606847E18d) + " EB";
        }
        return "";
    }

    /**
     * Unknown types fall back to the note icon; a null type throws NullPointerException at the
     * first equals call.
     */
    public int getIconResourceForType(String type) {
        int imageResource = R.drawable.icon_note;
        if (type.equals("note")) {
            imageResource = R.drawable.icon_note;
        } else if (type.equals("weblink")) {
            imageResource = R.drawable.icon_weblink;
        } else if (type.equals("hyperlink")) {
            imageResource = R.drawable.icon_hyperlink;
        } else if (type.equals("voice")) {
            imageResource = R.drawable.icon_voice;
        } else if (type.equals("highlight")) {
            imageResource = R.drawable.icon_highlight;
        } else if (type.equals("file")) {
            imageResource = R.drawable.icon_file;
        }
        return imageResource;
    }

    public Bitmap loadScaledBitmap(String filePath, Context context, int imageResId, int targetW, int targetH) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // RGB_565 stores 2 bytes per pixel with no alpha, half the memory of ARGB_8888.
            bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            bmOptions.inDither = true;
            bmOptions.inJustDecodeBounds = true;
            // With inJustDecodeBounds set this returns no pixels and only fills outWidth and
            // outHeight, which the two size helpers below need.
            bitmap = BitmapFactoryInstrumentation.decodeFile(filePath, bmOptions);
            int[] dim = computeScaledSize(bmOptions.outWidth, bmOptions.outHeight, targetW, targetH);
            // Sampling shrinks memory by a power of two during decoding; the exact target size
            // from computeScaledSize is applied afterwards.
            bmOptions.inSampleSize = calculateInSampleSize(bmOptions, targetW, targetH);
            bmOptions.inJustDecodeBounds = false;
            bitmap = BitmapFactoryInstrumentation.decodeFile(filePath, bmOptions);
            // A missing or undecodable file falls back to the imageResId resource, which is
            // returned unscaled.
            if (bitmap == null) {
                bitmap = BitmapFactoryInstrumentation.decodeResource(context.getResources(), imageResId);
            } else {
                bitmap = Bitmap.createScaledBitmap(bitmap, dim[0], dim[1], true);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // After a GC hint, one retry decodes the file at full size with no options; if that
            // also fails, whatever bitmap held before the error is returned.
            System.gc();
            try {
                bitmap = BitmapFactoryInstrumentation.decodeFile(filePath);
            } catch (OutOfMemoryError outOfMemoryError) {
                outOfMemoryError.printStackTrace();
            }
        }
        return bitmap;
    }

    public long toMillisWithZone(String strDate) {
        // 0 stands for unparseable input and cannot be told apart from the epoch itself.
        Date date = parseDateWithZone(strDate);
        if (date != null) {
            return date.getTime();
        }
        return 0;
    }

    public long toMillis(String strDate) {
        // Uses parseDate, whose zone-less pattern matches the one timeAgo reads.
        Date date = parseDate(strDate);
        if (date != null) {
            return date.getTime();
        }
        return 0;
    }

    public float getScreenDensity(Activity act) {
        DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The scale factor from dp to pixels, e.g. 2.0 on an xhdpi display.
        return metrics.density;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The pattern has no zone field, so the text is read in the default time zone; failures are
     * printed and give null.
     */
    public Date parseDate(String strDate) {
        DateFormat sdf = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss", Locale.US);
        try {
            return sdf.parse(strDate);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void adjustGridViewHeight(GridView gridView, int maxItems) {
        Adapter gridViewAdapter = gridView.getAdapter();
        if (gridViewAdapter == null) {
            return;
        }
        // Starts from 10 pixels of extra height and adds each item's height, which fits a grid
        // showing one item per row.
        int totalHeight = 10;
        for (int i = 0; i < maxItems; i++) {
            View view = gridViewAdapter.getView(i, null, gridView);
            if (view instanceof ViewGroup) {
                // -2 is WRAP_CONTENT; inflated ViewGroups get layout params so measuring them has
                // sizes to work from.
                view.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
            }
            // Both measure specs of 0 are UNSPECIFIED, so each view reports its natural size.
            view.measure(0, 0);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight;
        gridView.setLayoutParams(params);
    }

    public boolean isNetworkConnected(Activity ctx) {
        // Delegates to ConnectivityReceiver.isConnected with the application context rather than
        // the activity itself.
        return Boolean.valueOf(ConnectivityReceiver.isConnected(ctx.getApplicationContext()));
    }

    public String getSelectedLanguage(Context ctx) {
        SharedPreferences sha = ctx.getSharedPreferences("languageSelected", Context.MODE_PRIVATE);
        Resources resources = ctx.getResources();
        String mLanguageValue = "";
        String[] strValues = resources.getStringArray(R.array.language);
        // The default comes from the first entry of the language array: if it matches the
        // Vietnamese label in lower case the default is "vi", then Japanese gives "ja" and Arabic
        // gives "ar"; arrays with fewer than two entries match none of these.
        if (strValues == null || strValues.length < 2 || !strValues[0].toLowerCase().equals(resources.getString(R.string.BOOKSHELF_LANGUAGE_VIETNAMESE))) {
            if (strValues == null || strValues.length < 2 || !strValues[0].toLowerCase().equals(resources.getString(R.string.JAPANESE))) {
                if (strValues != null && strValues.length >= 2 && strValues[0].toLowerCase().equals(resources.getString(R.string.BOOKSHELF_LANGUAGE_ARABIC))) {
                    return sha.getString("languageSelected", "ar");
                }
                // A stored value wins over every default; with none stored and no match the result
                // is "", which applySavedLanguage treats as English.
                return sha.getString("languageSelected", mLanguageValue);
            }
            return sha.getString("languageSelected", "ja");
        }
        return sha.getString("languageSelected", "vi");
    }

    public String getSortType(Context ctx) {
        SharedPreferences sha = ctx.getSharedPreferences("sortType", Context.MODE_PRIVATE);
        // Returns "" until setSortType has stored a value.
        return sha.getString("sortType", "");
    }

    public int getStatusBarHeight(Activity activity) {
        Rect rectangle = new Rect();
        // The visible frame starts below the status bar, so its top offset is that bar's height in
        // pixels.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }

    /**
     * Deletes the downloaded books (the folders under the storage root, a book's named by its id)
     * and marks those books not downloaded; with includeFiles the files at the root go too.
     */
    public static void clearDownloadContent(Activity activity, boolean includeFiles) {
        File[] entries = new File(app.util2.StorageLocations.getInstance().getStorageRoot()).listFiles();
        // listFiles returns null when the root is missing or not a directory, in which case
        // nothing is deleted.
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            if (entry.isDirectory() || includeFiles) {
                deleteTree(entry);
                // The status update runs for every deleted entry, so with includeFiles the name of
                // a plain file is passed to updateDownloadStatus too.
                app.storage.BookDatabaseHelper.getInstance().updateDownloadStatus(0, entry.getName());
            }
        }
    }

    /**
     * Depth-first: children go before their parent because File.delete fails on a non-empty
     * directory; a plain file has null children and is deleted on its own, and delete results are
     * not checked.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
