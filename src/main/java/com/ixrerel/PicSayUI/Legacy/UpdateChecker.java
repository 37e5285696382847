/*
 * Checks a remote endpoint for a JSON promotion document on a background thread and caches it,
 * with any images it references, in a private app directory. startCheck builds at most one checker
 * through create, which returns null unless a device id exists, a network is connected and the
 * Wi‑Fi or mobile interval has passed since the last check. run sends a conditional GET, streams
 * the body into a temporary file and downloads the export and splash images. It then posts
 * saveState to the handler, which swaps the files and writes validators, intervals, sticker data
 * and stats into the default SharedPreferences. The static helpers read that cache back and turn
 * its JSON entries into intents and labelled views.
 */
package com.ixrerel.PicSayUI.Legacy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;

import app.view.AppSession;
import app.view.PlatformCompat;
import app.view.Scale;

import com.ixrerel.ExposedBufferedInputStream;
import com.ixrerel.picsayfree.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *	Background update checker/downloader.
 */
public class UpdateChecker extends Thread {
	/**
	 * Name of the private directory from Context.getDir that holds the contents file and every
	 * downloaded image; saveState deletes every other file in it after a new document arrives.
	 */
	static public final String PREF_UPDATEDIR = "updates";
	static public final String FNAME_LASTCHECK = "pref_lastcheck";
	static public final String FNAME_WIFICHECKTIME = "pref_checkWIFI";
	static public final String FNAME_MOBILECHECKTIME = "pref_checkMobile";
	static public final String FNAME_ETAG = "pref_update_ETag";
	static public final String FNAME_MODIF = "pref_update_lastModified";
	static public final String FNAME_CONTENTS = "contents";
	/**
	 * Temporary file the response body streams into; saveState renames it over the contents file
	 * only after a 200 with no read error.
	 */
	static public final String FNAME_CONTENTS2 = "contents_new";
	static public final String FNAME_INFO = "pref_info";
	static public final String FNAME_STIKON = "pref_sticker_small";
	static public final String FNAME_STIKTIME = "pref_sticker";
	static public final String STAT_EXPORT = "export";
	static public final String STAT_SPLASH = "splash";
	/**
	 * The STAT_ names are suffixes appended to a section prefix, so the export clicks key becomes
	 * "exportClicks" and the splash id key becomes "splashId".
	 */
	static public final String STAT_DISABLED = "Status";
	static public final String STAT_ID = "Id";
	static public final String STAT_CLICKS = "Clicks";
	static public final String STAT_CLICKSTOTAL = "ClicksTotal";
	static public final String STAT_VIEWS = "Views";
	static public final String STAT_VIEWSTOTAL = "ViewsTotal";
	static public final String STAT_LASTCLICK = "ClickTime";
	/**
	 * Four days in milliseconds (345,600,000); a stored interval below the one-minute minimum is
	 * replaced by this default in create.
	 */
	static public final int CHECKWIFI_DEFTIME = 1000*60*60*24*4;
	static public final int CHECKWIFI_MINTIME = 1000*60;
	static public final int CHECKMOBILE_DEFTIME = 1000*60*60*24*4;
	/**
	 * Thirty minutes; a stored mobile interval shorter than this falls back to the four-day
	 * default.
	 */
	static public final int CHECKMOBILE_MINTIME = 1000*60*30;
	/**
	 * Used as both the connect and the read timeout, in milliseconds, for the contents request and
	 * each image download.
	 */
	static public final int HTTP_TIMEOUT = 30000;

	/**
	 * Length of the MD5 digest that run folds into the signature token.
	 */
	static private final int MD5_NBYTES = 16;

	/**
	 * Single running checker; startCheck starts nothing while this is set, and it is cleared on
	 * the handler thread just before saveState runs.
	 */
	static private UpdateChecker instance;

	/**
	 * Time captured in create when the check was judged due; saveState stores it as the last check
	 * time, so it is the decision time rather than the time the response arrived.
	 */
	final long lastCheckTime;
	/**
	 * Start from the stored or default value and are replaced by the server's checkW and checkM
	 * minutes in run; saveState writes them back so they gate the next create.
	 */
	long wifiCheckInterval;
	long mobileCheckInterval;
	final Uri.Builder uriBuilder;
	final File cacheDir;
	final File contentsFile;
	/**
	 * Set to null in run when the body could not be read, which tells saveState to keep the
	 * existing contents file.
	 */
	File newContentsFile;
	File exportImageFile;
	File splashImageFile;
	Handler handler;
	final StringBuilder userAgent;
	final PackageInfo packageInfo;

	/**
	 * Hold the cached validators going into the request, are cleared on a 200 and then refilled
	 * from the response headers, so a failed body leaves them null and saveState removes the
	 * stored ones.
	 */
	String request_etag;
	String request_modif;
	/**
	 * Stays 0 when no response code was obtained, which saveState treats like any other unlisted
	 * code and persists nothing.
	 */
	int response_code;
	String info_url;
	int export_id;
	int export_clicks = 0;
	int export_views = 0;
	int splash_id;
	int splash_clicks = 0;
	int splash_views = 0;
	int sticker_small;
	long sticker_time;
	/**
	 * Set only when the sticker values came from a parsed response or from a 403 or 416, so
	 * saveState does not overwrite the stored sticker prefs with defaults.
	 */
	boolean sticker_data_present;
	int launch_clicks_pending = 0;

	/**
	 * Decodes the cached image named by the entry's "img" URL; returns null if the key is absent,
	 * the file is missing or anything throws.
	 */
	public static Bitmap loadImage(JSONObject json, Context ctx) {
		Bitmap bitmap = null;
		try {
			String imgUrl = json.optString("img", null);
			if (imgUrl != null) {
				File cacheDir = ctx.getDir(PREF_UPDATEDIR, android.content.Context.MODE_PRIVATE);
				int imgHeight = json.optInt("imgHeight", 0);
				File imgFile = UpdateChecker.fileForUrl(cacheDir, imgUrl);
				InputStream in = new ExposedBufferedInputStream(new FileInputStream(imgFile), 8192);
				BitmapFactory.Options options = null;
				// With imgHeight set, a bounds-only pass reads the pixel height so the decode can
				// be scaled to imgHeight dp; e.g. a 200 px image with imgHeight 100 gives
				// inDensity 320, which on a 480 dpi screen scales by 1.5 to 300 px, i.e. 100 dp.
				if (imgHeight > 0) {
					options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(in, null, options);
					options.inJustDecodeBounds = false;
					options.inScaled = true;
					options.inDensity = (options.outHeight * (int)DisplayMetrics.DENSITY_DEFAULT) / imgHeight;
					options.inTargetDensity = ctx.getResources().getDisplayMetrics().densityDpi;
					// The bounds pass consumed the stream; if rewinding fails, the file is
					// reopened so the second decode starts from the first byte.
					try {
						in.reset();
					} catch (Exception iex) {
						try {
							in.close();
						} catch (Exception ig) {
						}
						in = new FileInputStream(imgFile);
					}
				}
				bitmap = BitmapFactory.decodeStream(in, null, options);
			}
		} catch (Throwable ex) {
			// Ignore.
		}
		return bitmap;
	}

	/**
	 * Returns a ready, unstarted checker or null when a check should not run now; any exception,
	 * including a missing active network, also ends in null.
	 */
	public static UpdateChecker create(Context context, Handler handler) {
		UpdateChecker checker = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String androidId = DrawUtils.getAndroidId(context.getContentResolver());
		String eid;
		// A stored "pref_eid" is consulted only when no Android id is available; with neither, no
		// check is made.
		if (androidId == null) {
			eid = prefs.getString("pref_eid", null);
		} else {
			eid = null;
		}
		if (androidId != null || eid != null) try {
			ConnectivityManager cn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = cn.getActiveNetworkInfo();
			if (activeNetworkInfo.isConnected()) {
				long now = System.currentTimeMillis();
				long wifiTime = prefs.getLong(FNAME_WIFICHECKTIME, CHECKWIFI_DEFTIME);
				if (wifiTime < UpdateChecker.CHECKWIFI_MINTIME) {
					wifiTime = UpdateChecker.CHECKWIFI_DEFTIME;
				}
				long mobileTime = prefs.getLong(FNAME_MOBILECHECKTIME, CHECKMOBILE_DEFTIME);
				if (mobileTime < UpdateChecker.CHECKMOBILE_MINTIME) {
					mobileTime = UpdateChecker.CHECKMOBILE_DEFTIME;
				}
				// The interval follows the active network type, so e.g. with the defaults a check
				// made 3 days ago on Wi‑Fi is skipped and one made 5 days ago runs.
				long checkTime = activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI ? wifiTime : mobileTime;
				long lastCheck = prefs.getLong(FNAME_LASTCHECK, 0);
				if ((now - lastCheck) <= checkTime) {
					return null;
				}

				File cacheDir = context.getDir(UpdateChecker.PREF_UPDATEDIR, android.content.Context.MODE_PRIVATE);
				File contentsFile;
				String etag = prefs.getString(FNAME_ETAG, null);
				String modifTime = prefs.getString(FNAME_MODIF, null);
				// Conditional headers are dropped when the cached contents file is gone, so the
				// server cannot answer 304 for a document the device no longer has.
				if (etag != null || modifTime != null) {
					contentsFile = new File(cacheDir, FNAME_CONTENTS);
					if (!contentsFile.exists()) {
						etag = null;
						modifTime = null;
					}
				}
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
				StringBuilder userAgent = buildUserAgent(context, packageInfo);
				checker = new UpdateChecker(handler, cacheDir, packageInfo, userAgent, etag, modifTime, now, wifiTime, mobileTime);
				return checker;
			}
		} catch (Throwable ex) {
			// Ignored for any reason.
		}
		return checker;
	}

	/**
	 * Returns the whole cached contents file as UTF-8 text, sized from available() and read in one
	 * call; null if the file is missing, empty or unreadable.
	 */
	public static String readContents(Context context) {
		FileInputStream fs = null;
		InputStreamReader input = null;
		String value = null;
		try {
			File cacheDir = context.getDir(UpdateChecker.PREF_UPDATEDIR, android.content.Context.MODE_PRIVATE);
			if (cacheDir != null) {
				fs = new FileInputStream(new File(cacheDir, FNAME_CONTENTS));
				int fsz = fs.available();
				if (fsz > 0) {
					input = new InputStreamReader(fs, "UTF-8");
					char[] chars = new char[fsz];
					int csz = input.read(chars);
					if (csz != -1) {
						value = new String(chars, 0, csz);
					}
				}
			}
		} catch (Exception ex) {
			// May fail for any reason.
		} finally {
			try {
				if (input != null) {
					input.close();
					input = null;
				}
			} catch (IOException ioex) {
			}
			try {
				if (fs != null) {
					fs.close();
					fs = null;
				}
			} catch (IOException ioex) {
			}
		}
		return value;
	}

	/**
	 * Builds a header of the form name/version[_build] (Linux; U; Android release; lang-country;
	 * [maker model] Build/id) API/sdk abi memMB WxH@dpi [M;]; each try block lets a failing probe
	 * drop only its own part.
	 */
	private static StringBuilder buildUserAgent(Context context, PackageInfo packageInfo) {
		StringBuilder userAgent = new StringBuilder(128);
		userAgent.append("PicSay");
		String userAgentVersion = packageInfo != null ? packageInfo.versionName : null;
		if (userAgentVersion != null && userAgentVersion.length() > 0) {
			userAgent.append('/');
			userAgent.append(userAgentVersion);
		}
		String nullString = AppPrefs.nullString;
		if (nullString != null) {
			userAgent.append('_');
			userAgent.append(nullString);
		}
		try {
			userAgent.append(" (Linux; U; Android ");
			String androidVersion = Build.VERSION.RELEASE;
			// An empty release string is reported as "1.0" so the Android version field is never
			// blank.
			if (androidVersion.length() <= 0) {
				androidVersion = "1.0";
			}
			userAgent.append(androidVersion);
			userAgent.append(';');
			userAgent.append(' ');
			Locale locale = Locale.getDefault();
			String language = locale.getLanguage();
			int lc = language != null ? language.length() : 0;
			// Language and country are written only when 1 to 7 characters long, otherwise '?',
			// e.g. "en-US" or "en-?".
			if (lc > 0 && lc < 8) {
				userAgent.append(language);
			} else {
				userAgent.append('?');
			}
			userAgent.append('-');
			String country = locale.getCountry();
			int cc = country != null ? country.length() : 0;
			if (cc > 0 && cc < 8) {
				userAgent.append(country);
			} else {
				userAgent.append('?');
			}
			userAgent.append(';');

			// Add build info.
			if ("REL".equals(Build.VERSION.CODENAME)) {
				String manufacturer = Build.MANUFACTURER;
				if (manufacturer != null && manufacturer.length() > 0) {
					userAgent.append(' ');
					userAgent.append(manufacturer);
				}
				String model = Build.MODEL;
				if (model != null && model.length() > 0) {
					userAgent.append(' ');
					userAgent.append(model);
				}
			}
			String build = Build.ID;
			if (build != null && build.length() > 0) {
				userAgent.append(" Build/");
				userAgent.append(build);
			}
		} catch (Exception bex) {
		}
		userAgent.append(")");

		// Add platform info.
		try {
			userAgent.append(" API/");
			userAgent.append(Build.VERSION.SDK_INT);
			String abi = Build.CPU_ABI;
			if (abi != null && abi.length() > 0) {
				userAgent.append(' ');
				userAgent.append(abi);
			}
			userAgent.append(' ');
			userAgent.append(PlatformCompat.instance.maxMemoryMb());
			userAgent.append("MB");
			
			//get real screen size
			final DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;
			// Dimensions are swapped so the larger comes first, e.g. a portrait 720x1280 screen is
			// reported as 1280x720 in either orientation.
			if (height > width) {
				height = metrics.widthPixels;
				width = metrics.heightPixels;
			}
			// Density times 160 gives the dpi, e.g. density 2.0 reports @320.
			int dpi = (int)(metrics.density * 160);
				
			userAgent.append(' ');
			userAgent.append(width);
			userAgent.append('x');
			userAgent.append(height);
			userAgent.append('@');
			userAgent.append(dpi);
		} catch (Exception ex) {
		}
		// Mark devices that have the market app installed.
		try {
			// Lookup of the market package; getPackageInfo throws NameNotFoundException when it is
			// absent, so " M;" is appended only when it is installed.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.android.vending", 0);
	
			if (pInfo != null) {
				userAgent.append(" M;");
			}
		} catch(PackageManager.NameNotFoundException nnf) {

		} catch (Exception ex) {}
	
		return userAgent;
	}

	/**
	 * Starts a checker thread only when none is registered and create says a check is due;
	 * failures are swallowed so callers need no handling.
	 */
	public static void startCheck() {
		if (instance == null) {
			try {
				AppSession appSession = AppSession.getInstance();
				UpdateChecker cc = UpdateChecker.create(AppSession.getContext(), appSession.mainHandler);
				if (cc != null) {
					instance = cc;
					cc.start();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Updates the section's stored stats in the editor without committing; clicks and views are
	 * the amounts now accounted for and are subtracted from the stored counters.
	 */
	public static void applyStats(SharedPreferences prefs, SharedPreferences.Editor ed,
		  boolean enable, int id, String section, int views, int clicks) {
		if (enable) {
			// When enable is set, a non-positive id clears the section's id and status, while a
			// new id is stored with status 1; either case also clears both totals.
			boolean reset = id <= 0;
			if (reset) {
				ed.remove(section + STAT_DISABLED);
				ed.remove(section + STAT_ID);
			} else if (prefs.getInt(section + STAT_ID, 0) != id) {
				ed.putInt(section + STAT_ID, id);
				ed.putInt(section + STAT_DISABLED, 1);
				reset = true;
			}
			if (reset) {
				ed.remove(section + STAT_CLICKSTOTAL);
				ed.remove(section + STAT_VIEWSTOTAL);
			}
		}
		if (clicks > 0) {
			String s = section + STAT_CLICKS;
			// E.g. 5 stored clicks minus 3 reported leaves 2; reporting 5 or more removes the
			// counter and the last-click time.
			clicks = prefs.getInt(s, 0) - clicks;
			if (clicks > 0) {
				ed.putInt(s, clicks);
			} else {
				ed.remove(s);
				ed.remove(section + STAT_LASTCLICK);
			}
		}
		if (views > 0) {
			String s = section + STAT_VIEWS;
			views = prefs.getInt(s, 0) - views;
			if (views > 0) {
				ed.putInt(s, views);
			} else {
				ed.remove(s);
			}
		}
	}

	/**
	 * Adds device name, SDK string and a dpi derived from Scale.scale, e.g. scale 1.5 gives
	 * dpi=240.
	 */
	public static void appendDeviceParams(Uri.Builder uri, Context ctx) {
		String device = Build.DEVICE;
		if (device != null && device.length() > 0) {
			uri.appendQueryParameter("dvc", device);
		}
		uri.appendQueryParameter("sdk", Build.VERSION.SDK);
		int dpi = (int)(DisplayMetrics.DENSITY_DEFAULT * Scale.scale);
		uri.appendQueryParameter("dpi", String.valueOf(dpi));
	}

	/**
	 * Resets the view and fills it from one JSON entry; returns false, leaving the view reset,
	 * when the entry yields no intent.
	 */
	public static boolean populateView(Context ctx, TextLabelLayout view, JSONObject json) {
		view.reset();
		Intent intent = buildIntent(json, ctx);
		if (intent == null) {
			return false;
		}
		// The entry's "id" is kept in view.textGravity and "maxClicks" in view.paddingPx, so code
		// reading the view back must use those fields.
		view.state = -1;
		view.intent = intent;
		view.textGravity = json.optInt("id", 0);
		view.paddingPx = json.optInt("maxClicks", 0);
		String text = json.optString("text", null);
		if (text != null) {
			view.setText(Html.fromHtml(text));
		}
		if (json.has("backgroundColor")) {
			int value = json.optInt("backgroundColor", 0);
			view.setBackgroundColor(value);
		}
		if (json.has("textSize")) {
			int value = json.optInt("textSize", 14);
			view.setTextSize(value);
		}
		if (json.has("textColor")) {
			int value = json.optInt("textColor", 0xFFFFFFFF);
			view.setTextColor(value);
		}
		if (json.has("linkColor")) {
			int value = json.optInt("linkColor", 0xFFFFFFFF);
			view.setLinkTextColor(value);
		}
		if (json.has("textGravity")) {
			int value = json.optInt("textGravity", 0x11);
			view.setTextGravity(value);
		}
		if (json.has("helpUrl")) {
			AppPrefs.pendingFlag = true;
		}
		Drawable d = null;
		Resources resources = ctx.getResources();
		// An "icon" of 2 picks the pro icon, any other positive value the standard icon, and only
		// without an icon is the cached image loaded.
		int iconResId = json.optInt("icon", 0);
		if (iconResId > 0) {
			d = resources.getDrawable(iconResId == 2 ? R.drawable.icon_pro : R.drawable.icon);
		}
		if (d == null) {
			Bitmap bitmap = loadImage(json, ctx);
			if (bitmap != null) {
				d = new BitmapDrawable(resources, bitmap);
			}
		}
		if (d != null) {
			// imgPadding is in dp, default 2, scaled to pixels, e.g. 2 at scale 1.5 rounds to 3
			// px.
			int padding = Math.round(json.optInt("imgPadding", 2) * Scale.scale);
			String position = json.optString("imgPosition", null);
			boolean hidetext = json.optBoolean("imgHideText", false);
			view.setCompoundDrawable(d, padding, position, hidetext);
		}
		return true;
	}

	/**
	 * Returns false only when the current time is after a parseable dateLocalEnd or before a
	 * parseable dateLocalStart; missing or unparseable dates count as valid.
	 */
	public static boolean isDateValid(JSONObject json) {
		boolean value = false;
		String dateEnd = json.optString("dateLocalEnd", null);
		String dateStart = json.optString("dateLocalStart", null);
		if (dateEnd != null || dateStart != null) {
			Date d = new Date();
			// Parsed in the device's default time zone, so e.g. "2030-01-01 00:00:00" ends the
			// entry at local midnight.
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			if (dateEnd != null) try {
				Date date = format.parse(dateEnd);
				if (d.after(date)) {
					return value;
				}
			} catch (ParseException pEx) {
			}
			if (dateStart != null) try {
				Date date = format.parse(dateStart);
				if (d.before(date)) {
					return value;
				}
			} catch (ParseException pEx) {
			}
		}
		return true;
	}

	/**
	 * Prefers "marketUri" when the market package is installed, else "uri"; without either returns
	 * null, and the action defaults to ACTION_VIEW.
	 */
	public static Intent buildIntent(JSONObject json, Context ctx) {
		Intent intent = null;
		String marketUri = null;
		if (isMarketAvailable(ctx)) {
			marketUri = json.optString("marketUri", null);
		}
		String uri = marketUri != null ? marketUri : json.optString("uri", null);
		if (uri != null) {
			intent = new Intent();
			intent.setData(Uri.parse(uri));
			String action = json.optString("action", null);
			intent.setAction(action != null ? action : Intent.ACTION_VIEW);
		}
		return intent;
	}

	public static File fileForUrl(File cacheDir, String link) {
		File file = null;
		try {
			URI uri = new URI(link);
			String path = uri.getPath();
			path = path.substring(path.lastIndexOf('/') + 1);
			file = new File(cacheDir, path);
		} catch (Exception ex) {
		}
		return file;
	}

	/**
	 * Adds the Android id, locale country and language, network and SIM country codes, and mrkt=0
	 * when the market package is absent.
	 */
	public static void appendLocaleParams(Uri.Builder uri, Context ctx) {
		String androidId = DrawUtils.getAndroidId(ctx.getContentResolver());
		if (androidId != null) {
			uri.appendQueryParameter("id", androidId);
		}
		Configuration config = ctx.getResources().getConfiguration();
		String value;
		Locale locale = config.locale;
		String loc = locale.getCountry();
		if (loc != null && loc.length() > 0) {
			uri.appendQueryParameter("cc", loc);
		}
		if ((loc = locale.getLanguage()) != null && loc.length() > 0) {
			uri.appendQueryParameter("lc", loc);
		}
		try {
			TelephonyManager tel = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			value = tel.getNetworkCountryIso();
			if (value != null && value.length() > 0) {
				uri.appendQueryParameter("nwc", value);
			}
			value = tel.getSimCountryIso();
			if (value != null && value.length() > 0) {
				uri.appendQueryParameter("smc", value);
			}
		} catch (Exception e) {
		}
		if (!isMarketAvailable(ctx)) {
			uri.appendQueryParameter("mrkt", String.valueOf(0));
		}
	}

	/**
	 * Sends the last segment of the package name and the version code in hex, e.g. version code 31
	 * becomes v=1f.
	 */
	public static void appendAppParams(Uri.Builder uri, Context ctx) {
		try {
			PackageInfo pkginfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			uri.appendQueryParameter("a",
				pkginfo.packageName.substring(pkginfo.packageName.lastIndexOf('.') + 1));
			uri.appendQueryParameter("v", Integer.toHexString(pkginfo.versionCode));
		} catch (PackageManager.NameNotFoundException nnex) {
		}
		String nullString = AppPrefs.nullString;
		if (nullString != null) {
			uri.appendQueryParameter("abld", nullString);
		}
		uri.appendQueryParameter("anm", "picsay");
	}

	public static boolean isMarketAvailable(Context ctx) {
		return DrawUtils.isPackageInstalled(ctx, "com.android.vending");
	}

	/**
	 * True when any package listed in the entry's "exclude" array is installed on the device.
	 */
	public static boolean isExcluded(JSONObject json, Context ctx) {
		JSONArray exclude = json.optJSONArray("exclude");
		if (exclude != null) {
			for (int i = 0, n = exclude.length(); i < n; i++) {
				String excludePkg = exclude.optString(i, null);
				if (excludePkg != null &&
					  DrawUtils.isPackageInstalled(ctx, excludePkg)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the cached file for the URL, downloading it first only if it does not yet exist;
	 * returns null when the name cannot be derived or the download fails.
	 */
	File downloadFile(File cacheDir, String imgUrl) {
		File imgFile = null;
		HttpURLConnection http = null;
		boolean errors = false;
		imgFile = fileForUrl(cacheDir, imgUrl);
		if (imgFile != null && !imgFile.exists()) {
			try {
				http = (HttpURLConnection)new URL(imgUrl).openConnection();
				http.setInstanceFollowRedirects(true);
				http.setConnectTimeout(HTTP_TIMEOUT);
				http.setReadTimeout(HTTP_TIMEOUT);
				http.setUseCaches(false);
				http.setDoInput(true);
				InputStream input = null;
				int code = http.getResponseCode();
				OutputStream output = null;
				// Only a 200 response is written to disk; any other code marks an error so no file
				// is kept.
				if (code == 200) try {
					input = http.getInputStream();
					byte[] buffer = new byte[4096];
					output = new FileOutputStream(imgFile);
					int actual;
					while (true) {
						actual = input.read(buffer);
						if (actual < 0)
							break;
						if (actual > 0) {
							output.write(buffer, 0, actual);
						}
					}
					output.flush();
				} catch (Exception ex) {
					errors = true;
				} finally {
					if (input != null) try {
						input.close();
					} catch (Exception ig) {
					}
					input = null;
					if (output != null) try {
						output.close();
					} catch (Exception ig) {
					}
					output = null;
				} else {
					errors = true;
				}
			} catch (Throwable ex) {
				errors = true;
			} finally {
				try {
					if (http != null) {
						http.disconnect();
						http = null;
					}
				} catch (Exception ig) {
				}
			}
			// Drop partially downloaded files.
			if (errors && imgFile.exists()) {
				imgFile.delete();
				imgFile = null;
			}
		}
		return imgFile;
	}

	/**
	 * Runs on the handler thread after run finishes; persists only for 200, 304, 403 or 416, so a
	 * network failure leaves the last-check time unchanged and the next create retries.
	 */
	public void saveState(Context context) {
		try {
			if ((response_code == 200 || response_code == 304 || response_code == 403 || response_code == 416)) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = preferences.edit();
				boolean newContent = false;
				
				if (response_code == 200) {
					if (request_etag != null) {
						editor.putString(FNAME_ETAG, request_etag);
					} else {
						editor.remove(FNAME_ETAG);
					}
					if (request_modif != null) {
						editor.putString(FNAME_MODIF, request_modif);
					} else {
						editor.remove(FNAME_MODIF);
					}
					// Replaces the cached contents with the new file, then deletes every other
					// file in the cache except the images this run kept, so images no longer
					// referenced do not accumulate.
					if (newContentsFile != null) {
						if (contentsFile.exists()) {
							contentsFile.delete();
						}
						newContentsFile.renameTo(contentsFile);
						newContent = true;
						File[] downloadedFiles = cacheDir.listFiles();
						if (downloadedFiles != null) {
							for (int i = 0; i < downloadedFiles.length; i++) {
								File file = downloadedFiles[i];
								if (file != null && !contentsFile.equals(file) &&
									  (splashImageFile == null || !splashImageFile.equals(file)) &&
									  (exportImageFile == null || !exportImageFile.equals(file))) {
									file.delete();
								}
							}
						}
						if (info_url != null) {
							editor.putString(FNAME_INFO, info_url);
						}
					}
				} else if (response_code == 416 || response_code == 403) {
					sticker_small = 1;
					sticker_time = 0;
					sticker_data_present = true;
				}
				
				// newContent is passed as enable, so stats ids are reconciled only when a new
				// document was installed; counters are decremented in every persisted case.
				applyStats(preferences, editor, newContent, export_id, STAT_EXPORT, export_views, export_clicks);
				applyStats(preferences, editor, newContent, splash_id, STAT_SPLASH, splash_views, splash_clicks);
				
				editor.putLong(FNAME_LASTCHECK, lastCheckTime);
				if (sticker_data_present) {
					editor.putInt(FNAME_STIKON, sticker_small);
					editor.putLong(FNAME_STIKTIME, sticker_time);
				}
				editor.putLong(FNAME_WIFICHECKTIME, wifiCheckInterval);
				editor.putLong(FNAME_MOBILECHECKTIME, mobileCheckInterval);
				editor.commit();
			}
		} catch (Throwable ignore) {
		}
	}

	/**
	 * Receives the check state gathered by create; the request path is "/u/" plus the package name
	 * and the temporary contents file is preset for run.
	 */
	UpdateChecker(Handler _handler, File dir, PackageInfo packageInfo,
		  StringBuilder userAgent, String etag, String modifTime,
		  long checkTime, long wifiTime, long mobileTime) {
		handler = _handler;
		cacheDir = dir;
		uriBuilder = new Uri.Builder();
		uriBuilder.path("/u/" + packageInfo.packageName);
		this.packageInfo = packageInfo;
		this.userAgent = userAgent;
		request_etag = etag;
		request_modif = modifTime;
		lastCheckTime = checkTime;
		wifiCheckInterval = wifiTime;
		mobileCheckInterval = mobileTime;
		contentsFile = new File(cacheDir, FNAME_CONTENTS);
		newContentsFile = new File(cacheDir, FNAME_CONTENTS2);
		export_id = 0;
		exportImageFile = null;
		splash_id = 0;
		splashImageFile = null;
		response_code = 0;
		info_url = null;
	}

	@Override
	public void run() {
		HttpURLConnection http = null;
		try {
			URL url = new URL("http", "www.updates.example", 80, uriBuilder.toString());
			http = (HttpURLConnection)url.openConnection();
			http.setInstanceFollowRedirects(true);
			http.setConnectTimeout(HTTP_TIMEOUT);
			http.setReadTimeout(HTTP_TIMEOUT);
			http.setUseCaches(false);
			http.setDoInput(true);
			http.setRequestProperty("Accept-Encoding", "identity");
			http.setRequestProperty("connection", "close");
			StringBuilder userAgent = this.userAgent;
			PackageInfo packageInfo = this.packageInfo;
			if (packageInfo != null) try {
				// Append a short fingerprint of the signing certificate.
				MessageDigest digest = DrawUtils.newMd5Digest();
				digest.update(packageInfo.signatures[0].toByteArray());
				byte[] fingerprint = new byte[MD5_NBYTES];
				digest.digest(fingerprint, 0, fingerprint.length);
				// Folds the 16 digest bytes into an int, each shifted to 0..255, with odd
				// positions shifted 8 bits left, e.g. bytes -128 then 127 contribute 0 and 65280.
				int fp = 0;
				for (int i = 0; i < fingerprint.length; i++) {
					fp += ((long)((int)fingerprint[i]) + 128) << (8 * (i & 1));
				}
				userAgent.append(' ');
				userAgent.append('S');
				userAgent.append(Integer.toHexString(fp));
			} catch (Throwable ignore) {
			}
			http.setRequestProperty("User-Agent", userAgent.toString());
			// The stored ETag has its quotes stripped, so they are put back here.
			if (request_etag != null) {
				http.setRequestProperty("If-None-Match", "\"" + request_etag + "\"");
			}
			if (request_modif != null) {
				http.setRequestProperty("If-Modified-Since", request_modif);
			}
			response_code = http.getResponseCode();
			if (response_code == 200) {
				request_etag = null;
				request_modif = null;
				String responseValue = null;

				InputStream input = null;
				OutputStream output = null;
				try {
					input = http.getInputStream();
					if (input != null) {
						// An unknown length (-1) is treated as 4096; the first buffer is half the
						// length and grows when full.
						long csz = http.getContentLength();
						if (csz > 0x7FFFFFFF) {
							throw new IllegalArgumentException();
						}
						if (csz < 0) {
							csz = 4096;
						}
						if (csz > 0) {
							String encoding = null;
							if (encoding == null) {
								encoding = "UTF-8";
							}
							byte[] buf = new byte[(int)csz/2];
							byte[] tmp;
							int idx = 0;
							int actual;
							int avail = buf.length - idx;
							while (true) {
								actual = input.read(buf, idx, avail);
								if (actual < 0)
									break;
								if (actual > 0) {
									// The temporary file is created only when data arrives, and
									// every chunk is written to it as well as kept in memory for
									// parsing.
									if (output == null) {
										output = new FileOutputStream(newContentsFile);
									}
									output.write(buf, idx, actual);
									idx += actual;
									avail -= actual;
								} else {
									//allocate memory
									avail = (buf.length + 4095)/4096;
									avail++;
									avail = 4096*avail;
									tmp = new byte[avail];
									System.arraycopy(buf, 0, tmp, 0, idx);
									buf = tmp;
									avail = buf.length - idx;
								}
							}
							if (idx > 0) {
								responseValue = new String(buf, 0, idx, encoding);
								if (responseValue != null && responseValue.length() <= 0) {
									responseValue = null;
								}
							}
						} else if (csz == 0) {
							responseValue = "";
							output = new FileOutputStream(newContentsFile);
						}
					}
				} catch (Exception ex) {
					responseValue = null;
				} finally {
					if (input != null) try {
						input.close();
						input = null;
					} catch (IOException ioex) {
					}
					if (output != null) try {
						output.close();
						output = null;
					} catch (IOException ioex) {
					}
				}
				// Validators are taken from the response only after a successful read; an ETag is
				// kept only when wrapped in double quotes and at least 3 characters long, and is
				// stored without them.
				boolean errors = responseValue == null;
				if (!errors) {
					String eTagValue = http.getHeaderField("ETag");
					if (eTagValue != null) {
						int idx = eTagValue.length();
						if (idx >= 3 &&
							  eTagValue.charAt(0) == '"' &&
							  eTagValue.charAt(idx-1) == '"') {
							request_etag = eTagValue.substring(1, idx - 1);
						}
					}
					String modifValue = http.getHeaderField("Last-Modified");
					if (modifValue != null && modifValue.length() > 0) {
						request_modif = modifValue;
					}
				}

				String exportImgUrl = null;
				String splashImgUrl = null;
				if (!errors && responseValue != null && responseValue.length() > 0) {
					try {
						JSONObject json = new JSONObject(responseValue);
						// Intervals arrive in minutes, e.g. checkW 120 becomes 7,200,000 ms; zero
						// or missing keeps the current value.
						int value = json.optInt("checkW", 0);
						if (value > 0) {
							wifiCheckInterval = ((long)value) * 60 * 1000;
						}
						value = json.optInt("checkM", 0);
						if (value > 0) {
							mobileCheckInterval = ((long)value) * 60 * 1000;
						}
						//read sticker info
						sticker_small = json.optInt("bat", 0);
						sticker_time = ((long)json.optInt("iat", 0)) * 60 * 1000;
						sticker_data_present = true;
						JSONObject export = json.optJSONObject("export");
						if (export != null) {
							// Images are fetched only for entries with a positive id and an "img"
							// URL; a parse error leaves the ids and URLs as they were.
							export_id = export.optInt("id", 0);
							if (export_id > 0) {
								exportImgUrl = export.optString("img", null);
							}
						}
						JSONObject splash = json.optJSONObject("splash");
						if (splash != null) {
							splash_id = splash.optInt("id", 0);
							if (splash_id > 0) {
								splashImgUrl = splash.optString("img", null);
							}
						}
						info_url = json.optString("helpUrl", null);
						if (info_url != null) {
							AppPrefs.pendingFlag = true;
						}
					} catch (Exception ex) {
					}
				}
				if (exportImgUrl != null) {
					exportImageFile = downloadFile(cacheDir, exportImgUrl);
				}
				if (splashImgUrl != null) {
					splashImageFile = downloadFile(cacheDir, splashImgUrl);
				}
				if (errors) {
					newContentsFile = null;
				}
			}
		} catch (Throwable ex) {
			// Ignored for any reason.
		} finally {
			try {
				if (http != null) {
					http.disconnect();
					http = null;
				}
			} catch (Exception ig) {
			}
		}

		// An interrupted thread posts nothing, so the instance stays set and startCheck will not
		// start another checker.
		if (!isInterrupted()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					UpdateChecker instanceRef = instance;
					if (instanceRef != null) {
						instance = null;
						instanceRef.saveState(AppSession.getContext());
					}
				}
			});
		}
		handler = null;
	}
}
