/*
 * Hosts an image-editing session. It loads a native image library, applies window options from the
 * default preferences, starts a RenderThread and hands lifecycle, memory, permission and
 * activity-result events to an AppSession and its listener. showProgress prepares an interstitial
 * ad and marks it pending, and the next onResume shows it if it has loaded. The activity closes
 * itself when chosen bytes of AppPrefs.signatureDigest do not hold their expected values.
 */
package com.ixrerel.picsayfree;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import app.view.AppSession;
import app.view.PlatformCompat;
import app.view.ProgressActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ixrerel.PicSayUI.AppEventHandler;
import com.ixrerel.PicSayUI.Legacy.AppPrefs;
import com.ixrerel.ImageOpLoader;
import com.ixrerel.widget.RenderThread;

import java.io.File;

public class main extends ProgressActivity
{
	/**
	 * buildAdUnitId joins adIdHead and adIdTail into the ad id, and onCreate changes both once, so
	 * an id built before onCreate runs comes out different.
	 */
	private int adIdHead = 69343248;
	private int adIdTail = 61119844;

	private InterstitialAd interstitial;
	/**
	 * showProgress sets this only when an interstitial object exists, and the next onResume clears
	 * it.
	 */
	private boolean adPending;

	/**
	 * The result is a fixed prefix, the two id fields in decimal, a slash, then each argument
	 * XORed with a constant and shifted right unsigned, so both numbers are non-negative; for
	 * example an XOR result of -1 shifted by 5 gives 134217727.
	 */
	public final String buildAdUnitId(int v1, int v2)
	{
		StringBuilder sb = new StringBuilder(64);
		sb.append('c').append('a').append('-').append('a').append('p').append('p').append('-').append('p').append('u').append('b').append('-');

		sb.append(adIdHead);
		sb.append(adIdTail);

		sb.append('/');

		sb.append((v2 ^ 0x5294dc5e) >>> 5);
		sb.append((v1 ^ 0x1257cf67) >>> 7);

		return sb.toString();
	}

	/**
	 * Returns false when no listener is set, otherwise whatever the listener returns; the Intent
	 * is passed through unchanged and may be null.
	 */
	public boolean handlePickedUri(Uri uri, Intent file)
	{
		boolean res = false;

		AppSession.Listener listener = this.listenerCallback;
		if (listener != null)
			res = listener.onOpenUri(session, uri, null, file);

		return res;
	}

	/**
	 * The interstitial is created once; if construction throws, the error is swallowed and the
	 * field stays null, so nothing is marked pending. A load is requested only when no ad is
	 * loaded yet.
	 */
	public void showProgress()
	{
		adPending = false;

		if (interstitial == null)
		{
			try
			{
				InterstitialAd interstitial = new InterstitialAd(this);
				interstitial.setAdUnitId(buildAdUnitId(306183399, 1384229438));
				this.interstitial = interstitial;
			}
			catch (Throwable thr) { }
		}

		if (interstitial != null)
		{
			adPending = true;
			if (!interstitial.isLoaded())
			{
				try
				{
					AdRequest.Builder request = new AdRequest.Builder();
					interstitial.loadAd(request.build());
				}
				catch (Throwable thr) { }
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 1 is treated as a picked or captured picture, and every other code goes to
		// the listener.
		if (requestCode == 1)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				Uri uri = null;

				if (data != null)
				{
					uri = AppSession.parseSendUri(data);
				}

				// Without a URI in the result, the capture file is used, but only if it is a
				// regular non-empty file, so a zero-length file from an aborted capture is
				// ignored.
				if (uri == null)
				{
					File file = PictureProvider.getCaptureFile();
					if (file != null && file.isFile() && file.length() > 0)
					{
						uri = Uri.fromFile(file);
					}
				}

				if (uri != null)
				{
					handlePickedUri(uri, data);
				}
			}
		}
		else
		{
			AppSession.Listener listener = this.listenerCallback;
			if (listener != null)
				listener.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@SuppressLint("InlinedApi")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		// Holds the load-failure text; the dialog is shown only after super.onCreate has run.
		String abiReport = null;

		try
		{
			ImageOpLoader.load();
		}
		catch (UnsatisfiedLinkError err)
		{
			abiReport = "Native library not found!";
			Log.e("ImageOp", "ImageOp library not found!", err);
		}
		catch (Exception e)
		{
			abiReport = "Could not load Native library!";
			Log.e("ImageOp", "Unknown", e);
		}

		session = AppSession.init(getApplicationContext(), "PicSay");
		adIdHead += 35265;

		setCallback(new AppEventHandler(this));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Window window = getWindow();

        // Window features must be requested before any content view is set, so this and the
        // fullscreen flag come ahead of super.onCreate.
        if (PlatformCompat.sdkVersion >= 11)
        {
            window.requestFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        }

		if (prefs.getBoolean("pref_hidestatusbar", false))
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		// If this byte is not 115, the activity finishes before the render thread or session setup
		// runs.
		if (AppPrefs.signatureDigest[4] != 115)
		{
			finish();
			return;
		}

		if (abiReport != null)
		{
			AlertDialog.Builder ad = PlatformCompat.instance.createDialogBuilder(this, 3);
			ad.setTitle("Error");
			ad.setMessage(abiReport + " Please check that the app is installed correctly.");
			ad.setPositiveButton(R.string.ok, null);

			showDialog(ad.create());
		}

		boolean filter_bitmaps = prefs.getBoolean("pref_filterbitmaps", true);
		adIdTail -= 546855;

		// Filtering is set before start() so the thread begins with the stored preference.
		panel = new RenderThread();
		panel.setFilterBitmap(filter_bitmaps);
		panel.start();

		session.onActivityCreate(this, savedInstanceState);

		// Request code 6 returns through onRequestPermissionsResult, which reports it to the
		// listener as RESULT_OK only when granted.
		if (PlatformCompat.instance.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			PlatformCompat.instance.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 6);
		}
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	super.onCreateOptionsMenu(menu);

    	// Adds one item, group 1 and id 1, titled with the app name; onPrepareOptionsMenu leaves
    	// it unchanged.
    	menu.add(1, 1, 0, R.string.app_name);

    	return true;
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		session.onActivityDestroy(this);

        listenerCallback = null;
        overlay = null;

        // panel is cleared before quit() so the null checks in onPause and onResume skip a stopped
        // thread.
        RenderThread thread = panel;
        if (thread != null)
        {
        	panel = null;
        	thread.quit();
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;

		// Below SDK 5 a first, non-repeated Back press is routed to onBackPressed; other keys and
		// later versions go to the superclass.
		if (PlatformCompat.sdkVersion < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			onBackPressed();
			handled = true;
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();

		// Low memory is reported to the listener as the most severe trim level,
		// TRIM_MEMORY_COMPLETE.
		AppSession.Listener listener = this.listenerCallback;
		if (listener != null)
			listener.onTrimMemory(session, ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
	}

    @Override
	protected void onPause()
	{
		super.onPause();

		session.onActivityPause(this);

		if (panel != null)
		{
			panel.pause();
		}
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		return true;
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		AppSession.Listener listener = this.listenerCallback;
		// Only the first grant result is checked; a denial, an empty or null array, or no listener
		// means no callback.
		if (grantResults != null && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && listener != null)
		{
			listener.onActivityResult(this, requestCode, Activity.RESULT_OK, null);
		}
	}

	@Override
	protected void onResume()
	{
		// The session resumes before super.onResume, the reverse of onPause, where super runs
		// first.
		session.onActivityResume(this);
		super.onResume();

    	if (panel != null)
		{
			panel.resumeRendering();
		}

		if (adPending)
		{
	    	// Cleared before the attempt, so each showProgress call leads to at most one show,
	    	// even if show() throws.
	    	adPending = false;

	    	try
	    	{
	    		if (interstitial != null && interstitial.isLoaded())
	    		{
	    			// Stores the current time under "pref_sticker_color" with a synchronous commit
	    			// just before the ad is shown.
	    			SharedPreferences.Editor editor = AppSession.getPreferences().edit();
	    			editor.putLong("pref_sticker_color", System.currentTimeMillis());
	    			editor.commit();

	    			interstitial.show();
	    		}
	    	}
	    	catch (Throwable thr) { }
		}

		// This byte is checked on every resume, and the activity finishes when it is not -25.
		if (AppPrefs.signatureDigest[10] != -25)
			finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		session.onActivitySaveState(this, outState);
	}

	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);

		AppSession.Listener listener = this.listenerCallback;
		if (listener != null)
			listener.onTrimMemory(session, level);
	}
}
