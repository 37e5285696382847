/*
 * Sets up preferences on start-up, records the installed version and opens the upgrade, help and
 * store pages. migratePreferences runs at launch: it fills the static signature digest and
 * dataWritable flag, writes default share texts, and applies threshold-based cleanups when the
 * stored app version differs from the installed one. When no version has been stored yet it sets
 * firstRun and holds back UpdateChecker.startCheck. recordCurrentVersion later stores the version,
 * clears firstRun and starts that check.
 */
package com.ixrerel.PicSayUI.Legacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import app.core.FileUtils;
import app.view.AppSession;
import app.view.PlatformCompat;
import app.view.ProgressActivity;
import com.ixrerel.picsayfree.R;

import java.io.File;
import java.security.MessageDigest;
import java.text.MessageFormat;

public final class AppPrefs {
    public static boolean pendingFlag;
    public static final String nullString = null;
    /**
     * Set by migratePreferences when "pref_app_version" is absent and cleared by
     * recordCurrentVersion; while true, migratePreferences does not start the update check.
     */
    public static boolean firstRun = false;

    /**
     * Filled in place by migratePreferences from the digest of the first signing certificate; all
     * zero until that call succeeds.
     */
    public static final byte[] signatureDigest = new byte[16];
    /**
     * Updated by migratePreferences only when the package data directory exists, so a failed
     * lookup leaves the default in place.
     */
    public static boolean dataWritable = true; // default to true unless stated
                                               // otherwise

    public static void openUpgradePage(Activity activity, int pageId) {
        StringBuilder sb = new StringBuilder();

        String description = null;

        // Maps the page id to the label sent with the analytics event; ids outside 2 to 11 leave
        // description null, which skips the event but still opens the store page.
        switch (pageId) {
        case 2:
            description = "Effects";
            break;
        case 3:
            description = "Stickers";
            break;
        case 4:
            description = "Font Word Balloon";
            break;
        case 5:
            description = "Font Title";
            break;
        case 6:
            description = "Favorites";
            break;
        case 7:
            description = "Add Favorite";
            break;
        case 8:
            description = "Save to Album";
            break;
        case 9:
            description = "Import Resolution";
            break;
        case 10:
            description = "Title";
            break;
        case 11:
            description = "Alpha";
            break;
        }

        if (description != null) {
            // Any analytics failure is swallowed so that the store page always opens.
            try {
                com.google.android.gms.a.f tracker = AppSession.getInstance().getTracker();
                tracker.a((String) null);

                tracker.a(new com.google.android.gms.a.d.a_2("Upgrade", "Click") //
                        .c(description) //
                        .a());
            } catch (Exception e) {
            }
        }

        final String targetMarket = "com.example.photoeditor.pro";
        sb.append(UpdateChecker.isMarketAvailable(activity) ? "market://" : "http://play.google.com/store/apps/") //
                .append("details?id=").append(targetMarket);

        Uri uri = Uri.parse(sb.toString());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }

    public static void migratePreferences(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            // GET_SIGNATURES is needed so that signatures[0] is filled for the digest below.
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            MessageDigest messageDigest = DrawUtils.newMd5Digest();
            messageDigest.update(packageInfo.signatures[0].toByteArray());
            // Writes exactly 16 bytes into the shared static array instead of allocating a new
            // one.
            messageDigest.digest(AppPrefs.signatureDigest, 0, 16);

            File dir = new File(packageInfo.applicationInfo.dataDir);
            // If the data directory is not writable, the private "updates" directory (created by
            // getDir if needed) is tried as a fallback, and dataWritable reflects whichever was
            // checked last.
            if (dir.exists()) {
                // check if the directory is available
                dataWritable = dir.canWrite();
                if (!dataWritable) {
                    // try our update cache space
                    dir = context.getDir("updates", Context.MODE_PRIVATE);
                    dataWritable = dir.exists() && dir.canWrite();
                }
            }
        } catch (Exception e) {
        }

        // If getPackageInfo threw above, packageInfo stays null and the version-based migration
        // below is skipped for stored versions; the defaults and the first-run check still run.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        boolean keySignature = preferences.contains("pref_signature");
        boolean keySubject = preferences.contains("pref_subject");

        SharedPreferences.Editor editor;
        // Each default is written only when its key is missing, so values the user has already
        // changed are kept.
        if (!keySignature || !keySubject) {
            editor = null;

            String name = context.getString(R.string.app_name);
            String signature = null;
            String subject = null;

            if (name != null) {
                String format = context.getString(R.string.pref_default_signature);
                if (format != null) {
                    // The app name fills the {0} slot, so a format such as "from {0}" with the
                    // name "X" yields "from X".
                    signature = MessageFormat.format(format, name);
                }

                format = context.getString(R.string.pref_default_subject);
                if (format != null) {
                    subject = MessageFormat.format(format, name);
                }
            }

            // Missing resources give empty strings, so the keys still get written and are not
            // retried on the next launch.
            if (signature == null) {
                signature = "";
            }

            if (subject == null) {
                subject = "";
            }

            if (editor == null) {
                editor = preferences.edit();
            }

            if (!keySignature) {
                editor.putString("pref_signature", signature);
            }
            if (!keySubject) {
                editor.putString("pref_subject", subject);
            }
        } else {
            editor = null;
        }

        boolean check = false;

        // On first run the version is not written here; recordCurrentVersion stores it later, so
        // this branch repeats until that call happens.
        if (!preferences.contains("pref_app_version")) {
            firstRun = true;
            check = true;
        } else if (packageInfo != null) {
            int value = preferences.getInt("pref_app_version", 0);

            // Cleanups run only when the stored code differs from the installed one, and each
            // threshold is checked on its own. For example, a stored value of 16900000 meets the
            // conditions at the checks for 17105920, 16973826, 16909568 and 17104896, so all their
            // steps apply in one pass.
            if (packageInfo.versionCode != value) {
                if (editor == null) {
                    editor = preferences.edit();
                }
                editor.putInt("pref_app_version", packageInfo.versionCode);

                if (value < 17105920) {
                    editor.putLong("pref_lastcheck", System.currentTimeMillis());
                    // 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, used both for the Wi-Fi interval
                    // and for the mobile interval.
                    editor.putLong("pref_checkWIFI", 1000L * 60 * 60 * 24 * 7 /* weekly */);
                    editor.putLong("pref_checkMobile", 1000L * 60 * 60 * 24 * 7 /* weekly */);
                }

                if (value <= 16973826) {
                    editor.remove("pref_update_lastModified");
                    editor.remove("pref_update_ETag");
                    editor.remove("pref_update_clicks");

                    // Force update cache to be invalidated
                    File cacheDir = context.getCacheDir();
                    if (cacheDir != null) {
                        FileUtils.deleteRecursively(new File(cacheDir, "updatecache"));
                    }
                }

                // The two branches are exclusive: values in the range only lose "pref_help", while
                // lower values get the wider reset below.
                if (value >= 16909568 && value <= 16973826) {
                    editor.remove("pref_help");
                } else if (value < 16909568) {
                    editor.remove("pref_props_reload");

                    // Generate an alternative id when no Android id is available
                    String androidId = DrawUtils.getAndroidId(context.getContentResolver());
                    // An "pref_eid" value is written only when DrawUtils returns no id; the
                    // nanoTime string is unique enough for this purpose but not stable across
                    // installs.
                    if (androidId == null) {
                        androidId = String.valueOf(System.nanoTime());
                        editor.putString("pref_eid", androidId);
                    }

                    // getDir creates the directory if it is absent, so each call just returns a
                    // path that is then deleted recursively.
                    File propsDir = context.getDir("props", Context.MODE_PRIVATE);
                    FileUtils.deleteRecursively(propsDir);

                    File sessionsDir = context.getDir("sessions", Context.MODE_PRIVATE);
                    FileUtils.deleteRecursively(sessionsDir);
                    context.deleteDatabase("sessions.db");

                    File recentDir = context.getDir("recent", Context.MODE_PRIVATE);
                    FileUtils.deleteRecursively(recentDir);
                }

                // Clearing the resolution limits also sets check, so the multitouch default below
                // is applied again for these upgrades.
                if (value < 17104896) {
                    editor.remove("pref_resolution_maxWidth");
                    editor.remove("pref_resolution_maxHeight");
                    check = true;
                }
            }
        }

        // Default to distinct multitouch pan/scale interface
        if (check) {
            // Either the distinct or the jazzhand multitouch feature is enough to turn on the
            // pan/scale preference.
            if (PlatformCompat.instance.hasSystemFeature(context.getPackageManager(),
                    "android.hardware.touchscreen.multitouch.distinct")
                    || PlatformCompat.instance.hasSystemFeature(context.getPackageManager(),
                            "android.hardware.touchscreen.multitouch.jazzhand")) {
                if (editor == null) {
                    editor = preferences.edit();
                }

                editor.putBoolean("pref_mutiltouchpan", true);
            }
        }

        // All the edits above share one editor and are saved in a single commit, and only when
        // something was actually queued.
        if (editor != null) {
            editor.commit();
        }

        if (!firstRun) {
            UpdateChecker.startCheck();
        }
    }

    /**
     * The path (empty when null) plus the query parameters from UpdateChecker form a relative URI,
     * which is appended to the fixed help base address and opened with ACTION_VIEW.
     */
    public static void openHelp(Context context, String path) {
        Uri.Builder builder = new Uri.Builder();

        if (path != null) {
            builder.path(path);
        } else {
            builder.path("");
        }

        UpdateChecker.appendAppParams(builder, context);
        UpdateChecker.appendLocaleParams(builder, context);
        UpdateChecker.appendDeviceParams(builder, context);

        String uri = builder.toString();
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.photo-help.example/help/" + uri)));
    }

    /**
     * The positive button opens the upgrade page with id 6, which is tagged "Favorites"; the
     * negative button has no listener and just closes the dialog.
     */
    public static void showFavoritesUpgradeDialog(final ProgressActivity activity) {
        AlertDialog.Builder builder = PlatformCompat.instance.createDialogBuilder(activity, 1);

        builder.setTitle(R.string.picsaypro);

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    openUpgradePage(activity, 6);
                }
            }
        };

        builder.setIcon(R.drawable.icon_pro);
        builder.setMessage(R.string.pro_favorites_description);
        builder.setPositiveButton(R.string.upgrade, listener);
        builder.setNegativeButton(R.string.ok, null);

        activity.showDialog(builder.create());
    }

    /**
     * Completes the first-run flow that migratePreferences leaves open: it stores the current
     * version and last-check time, clears firstRun and starts the update check.
     */
    public static void recordCurrentVersion(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        // Generate an alternative id when no Android id is available
        String androidId = DrawUtils.getAndroidId(context.getContentResolver());
        if (androidId == null) {
            androidId = String.valueOf(System.nanoTime());
            editor.putString("pref_eid", androidId);
        }

        int versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, version 0 is stored, which is below every migration threshold,
            // so the next migratePreferences run will apply all the cleanups.
            versionCode = 0;
        }

        editor.putLong("pref_lastcheck", System.currentTimeMillis());
        editor.putInt("pref_app_version", versionCode);
        editor.commit();

        firstRun = false;
        UpdateChecker.startCheck();
    }
}
