/*
 * Lists export targets and turns a tapped entry into an export request. onContainerAttached fills
 * a ListView with a save-to-album entry, then activities for send, message and set-as intents.
 * onItemClick reads the entry's action code from the low byte of its flags. From the receiving
 * package it derives size limits and extras, then calls the parent PictureExporter:
 * promptUpgradeOrSave for code 0, startExport when an intent was built, or notifyCancelled
 * otherwise. Clicks only act while this screen is on top of its ScreenStack.
 */
package com.ixrerel.PicSayUI.export;

import IxraRio.CGSize;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.core.ReflectBase;

import app.view.AbsoluteLayout;
import app.view.AppSession;
import app.view.PlatformCompat;
import app.view.ProgressActivity;
import app.view.ViewController;

import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSayUI.Legacy.IntentTargetAdapter;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.widget.ScreenStack;
import com.ixrerel.picsayfree.R;
import com.ixrerel.picsayfree.main;

import java.util.List;

public class ShareTargetList extends ViewController implements AdapterView.OnItemClickListener {
	/**
	 * Set by attachSource before the screen is shown; onItemClick reads its viewport and metadata
	 * bundle.
	 */
	PicDocument source;
	
	// encoded package names compared against the chosen target for the sticker
	private static final byte[][] signatureTable = new byte[][] {
		new byte [] {
			(byte) 166, (byte) 150, (byte) 172, (byte) 181, (byte) 168, (byte) 112, (byte) 250, (byte) 106, (byte) 28
		},
		new byte [] {
			(byte) 169, (byte) 218, (byte) 181, (byte) 169, (byte) 62, (byte) 146, (byte) 138, (byte) 27, (byte) 121,
			(byte) 198, (byte) 159, (byte) 250, (byte) 106, (byte) 28
		},
		new byte[] {
			(byte) 0x00, (byte) 0x8a, (byte) 0x8a, (byte) 0xdd, (byte) 0x9d, (byte) 0xaf, (byte) 0xa6, (byte) 0x6a,
			(byte) 0xb8, (byte) 0x1a, (byte) 0xb6, (byte) 0xc9, (byte) 0xe2, (byte) 0xfa, (byte) 0x6a, (byte) 0x1c
		},
		new byte[] {
			(byte) 216, (byte) 168, (byte) 173, (byte) 217, (byte) 218, (byte) 250, (byte) 183, (byte) 173, (byte) 182,
			(byte) 44, (byte) 45, (byte) 250, (byte) 106, (byte) 28
		},
		new byte[] {
			(byte) 178, (byte) 233, (byte) 105, (byte) 250, (byte) 202, (byte) 105, (byte) 107, (byte) 231, (byte) 98,
			(byte) 162, (byte) 183, (byte) 103, (byte) 107, (byte) 231, (byte) 165, (byte) 130, (byte) 138, (byte) 32,
			(byte) 250, (byte) 106, (byte) 28
		}
	};
		 
	public ShareTargetList(ProgressActivity context) {
		super(context);
		getTransition().text =	context.getString(R.string.export);
	}
	
	// packs 6 bits per character into bytes, filling the buffer from its end
	private byte[] decodeBase64(String data) {
           // Each character maps to 6 bits: A-Z to 0-25, a-z to 26-51, digits to 52-61, '.' to 62
           // and anything else to 63. Bits are appended low-first, and each full byte is written
           // from the end of the buffer backwards.
           int len = data.length();
           
           // Example: 9 characters give 54 bits and a 7-byte buffer. Only 6 full bytes are
           // written, into indices 6 down to 1, so index 0 stays 0 and the last 6 bits are
           // dropped.
           byte[] buffer = new byte[(len * 6 + 5) / 8];
           
           int bits = 0;
           int bWave = 0;
           
           int index = buffer.length - 1;
           
           for (int i = 0; i < len; i++) {
           	int ch = (int) data.charAt(i), value;
           	
           	if (ch >= 'A' && ch <= 'Z') {
           		value = ch - 'A';
           	}
           	else if (ch >= 'a' && ch <= 'z') {
           		value = ch - 'a';
           		value += 26;
           	}
           	else if (ch >= '0' && ch <= '9') {
           		value = ch - '0';
           		value += 52;
           	}
           	else if (ch == '.') {
           		value = 62;
           	}
           	else {
           		value = 63;
           	}
               
               bWave |= value << bits;
               
               bits = (byte) (bits + 6);
               
               if (bits >= 8) {
                   buffer[index--] = (byte) bWave;
                   bits = (byte) (bits - 8);
                   bWave >>>= 8;
               }
           }
           
           return buffer;
	 }	

	public ShareTargetList attachSource(PicDocument document) {
		this.source = document;
		return (this);
	}
	
	@Override
	public void setDisappearing(boolean flag) {
		super.setDisappearing(flag);
		
		// request a relayout of the list afterwards
		ReflectBase.post(new Runnable() {
			@Override
			public void run() {
				// Posted so the relayout runs after the current transition step; the list is found
				// by the id set in onContainerAttached.
				ListView view = (ListView) (getDocuments().findViewById(android.R.id.list));
				if (view != null) {
					view.requestLayout();
				}
			}
		});
	}
	
	@Override
	public void onContainerAttached() {
        AbsoluteLayout docs = (AbsoluteLayout) getDocuments();
		
        final CGSize sz = docs.getLayoutSize();
        final float w = sz.width;
        final float h = sz.height;

		Context ctx = docs.getContext();
        
		LayoutInflater inf = (LayoutInflater) ctx.getSystemService
		      (Context.LAYOUT_INFLATER_SERVICE);
		
		ListView view = (ListView) inf.inflate(R.layout.export_list, docs, false);
		// setItemClickEnabled and setDisappearing look the list up by this id.
		view.setId(android.R.id.list);
		
		AbsoluteLayout.setFrame(view, 0f, 0f, w, h).setGravity(18);
		docs.addView(view);
		
		IntentTargetAdapter adapter = new IntentTargetAdapter(ctx);
		// Flags 0 give action code 0, which onItemClick sends to promptUpgradeOrSave instead of
		// building an intent.
		IntentTargetAdapter.TargetEntry entry = new IntentTargetAdapter.TargetEntry(null, ctx.getString(R.string.export_save_to_album), null, null);
		entry.flags = 0;
		
		try {
			PackageManager pm = ctx.getPackageManager();
			{
				// The entry's icon comes from the first activity that views an image directory,
				// falling back to any image viewer. Failures are ignored, and the entry is added
				// even without an icon.
				List<ResolveInfo> results = pm.queryIntentActivities
		        		(new Intent(Intent.ACTION_VIEW).setType("vnd.android.cursor.dir/image"), PackageManager.MATCH_DEFAULT_ONLY);
				if ((results != null) && (results.size() > 0)) {
					ResolveInfo info = results.get(0);
					if (info != null) {
						entry.icon = info.loadIcon(pm);
					}
				}
			}
			// if not resolved yet, query for a generic activity which views images
			if (entry.icon == null) {
				List<ResolveInfo> results = pm.queryIntentActivities
		        		(new Intent(Intent.ACTION_VIEW).setType("image/*"), PackageManager.MATCH_DEFAULT_ONLY);
				if ((results != null) && (results.size() > 0)) {
					ResolveInfo info = results.get(0);
					if (info != null) {
						entry.icon = info.loadIcon(pm);
					}
				}
			}
		}
		catch (Exception e) {
		}
		if (entry.icon == null) {
		}
		
		adapter.addItem(entry);

		Intent intent = new Intent();
        intent.setType("image/*");

        // add sharing targets
        intent.setAction(Intent.ACTION_SEND);
        // The 1, 3, 4 and 2 passed in these calls are the values onItemClick handles as send,
        // message, alternate message and set-as.
        if (adapter.addIntentTargets("com.ixrerel.picsay", null, intent, 1, 0) < 1) {
        }

        // add SMS target (special support for the HTC intent, too)
        intent.setAction("android.intent.action.SEND_MSG");
        // The alternate message action is queried only when this call returns a negative count.
        if (adapter.addIntentTargets("com.ixrerel.picsay", null, intent, 3, 0) < 0) {
        	intent.setAction("com.htc.intent.action.SEND_MSG");
        	adapter.addIntentTargets("com.ixrerel.picsay", null, intent, 4, 0);
        }

        // set as
        intent.setAction(Intent.ACTION_ATTACH_DATA);

        // When AppSession.amazonDevice is set on API 14+, set-as targets are queried with
        // com.android.contacts instead of the app's own package name.
        if ((PlatformCompat.sdkVersion >= 14) && (AppSession.amazonDevice)) {
        	adapter.addIntentTargets("com.android.contacts", null, intent, 2, R.string.export_setas);

        } else {
        	adapter.addIntentTargets("com.ixrerel.picsay", null, intent, 2, R.string.export_setas);
        }
        
        view.setAdapter(adapter);

        view.setOnItemClickListener(this);
	}
	
	/**
	 * Removing the listener is how PictureExporter blocks taps while an export runs.
	 */
	public void setItemClickEnabled(boolean flag) {
		ListView view = (ListView) (getDocuments().findViewById(android.R.id.list));
		if (view != null) {
			view.setOnItemClickListener((flag) ? this : null);
		}
	}
	
	@Override
	@SuppressLint("DefaultLocale")
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ScreenStack stack = (ScreenStack) getParent();
		
		// Taps that arrive while another screen covers this one are ignored.
		if (stack.getTopScreen() != this) {
			return;
		}
		
		IntentTargetAdapter.TargetEntry item = (IntentTargetAdapter.TargetEntry) parent.getAdapter().getItem(position);
		if (item == null) {
			return;
		}
		
		final int actionCode = item.flags & 0xFF;
		
		// save only?
		if (actionCode == 0) {
			if (stack instanceof PictureExporter) {
				final PictureExporter exporter = (PictureExporter) stack;
				exporter.promptUpgradeOrSave();
			}
			return;
		}

		final Context ctx = getDocuments().getContext();
		final PicDocument source = getSource();
        final LayoutItem viewPort = source.getViewport();
		
		int maxWidth = 0;
		int maxHeight = 0;
        boolean preserveSource = true;
		
		Intent intent = null;
		ActivityInfo actInfo = null;
		
		ResolveInfo info = item.info;
		
		// An action code outside 1 to 5, or an entry without activity info, leaves intent null,
		// which leads to notifyCancelled below.
		if ((actionCode < 1) || (actionCode > 5) || (info == null) || (info.activityInfo == null)) {
			// no usable target: the export is cancelled below
		}
		else {
	        // build the intent
			intent = new Intent();
			
			if (actionCode == 1) {
				intent.setAction(Intent.ACTION_SEND);
			}
			else if (actionCode == 2) {
				intent.setAction(Intent.ACTION_ATTACH_DATA);
				// Set-as exports pass preserveSource false, which startExport stores in the task's
				// useAlpha.
				preserveSource = false;
			}
			else if (actionCode == 3) {
				intent.setAction("android.intent.action.SEND_MSG");
			}
			else if (actionCode == 4) {
				intent.setAction("com.htc.intent.action.SEND_MSG");
			}
			
			actInfo = info.activityInfo;
			
			String packageName = actInfo.applicationInfo.packageName;
			if ("com.android.mms".equals(packageName)) {
	        	// Example: a 800x600 viewport is limited to 480x320, while a portrait one is
	        	// limited to 320x480.
	        	if (viewPort.width > viewPort.height) {
		        	maxHeight = 320;
		        	maxWidth = 480;
	        	}
	        	else {
	        		maxWidth = 320;
		        	maxHeight = 480;
	        	}
			}
			else if ("com.android.contacts".equals(packageName)) {
				maxWidth = 480;
				maxHeight = 480;
			}
			else if ("com.threebanana.notes".equals(packageName)) {
				// location and source tags for supported versions
				final String EXTRA_SOURCE = "com.snaptic.intent.extra.SOURCE";
				final String EXTRA_LOCATION = "com.snaptic.intent.extra.LOCATION";
				
				// This package always gets the tag text. From versionCode 20 on, it also gets the
				// bundle's location when both coordinates exist, a source extra and its own
				// action. Any exception, such as the package not being found, keeps the plain
				// intent with the tag.
				intent.putExtra(Intent.EXTRA_TEXT, "\n#picsay");

				try {
					PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo("com.threebanana.notes", 0);
					if (packageInfo.versionCode >= 20) {
						Bundle meta = source.getBundleOrNull();
						boolean hasLocation = (meta != null) && meta.containsKey("longitude") && meta.containsKey("latitude");
						
						if (hasLocation) {
							Location location = new Location("gps");
							
							location.setLatitude(meta.getDouble("latitude"));
							location.setLongitude(meta.getDouble("longitude"));
					        
							intent.putExtra(EXTRA_LOCATION, location);
						}

						intent.putExtra(EXTRA_SOURCE, "PicSay");
						intent.setAction("com.snaptic.intent.action.ADD");
					}
				}
				catch (Exception e) {
				}
			}
			else {
				boolean addSignature = false;
				boolean addSubject = false;

				// Any package whose lower-cased name contains "mail" also gets both signature and
				// subject.
				if (
					"com.google.android.gm".equals(packageName) ||
					((packageName != null) && (packageName.toLowerCase().contains("mail")))
				) {
					addSignature = true;
					addSubject = true;
				}
				else if ("com.twitter.android".equals(packageName)) {
					// This package is limited to 1024x2048 and gets the signature only from
					// versionCode 122 on.
					maxWidth = 1024;
					maxHeight = 2048;
					
					// newer clients also get the signature text
					try {
						PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(packageName, 0);
						if (packageInfo.versionCode >= 122) {
							addSignature = true;
						}
					}
					catch (Exception e) {
					}
				}
				else if ("com.google.android.apps.plus".equals(packageName)) {
					addSignature = true;
				}

				SharedPreferences pfs = AppSession.getPreferences();
	        	String storedBuffer;
	        	
	        	// Signature and subject come from preferences and are attached only when
	        	// non-empty.
	        	if (addSignature) {
		        	storedBuffer = pfs.getString("pref_signature", null);
		        	if ((storedBuffer != null) && (storedBuffer.length() > 0)) {
		        		intent.putExtra(Intent.EXTRA_TEXT, storedBuffer);
		        	}
	        	}
	        	
	        	if (addSubject) {
		        	storedBuffer = pfs.getString("pref_subject", null);
		        	if ((storedBuffer != null) && (storedBuffer.length() > 0)) {
		        		intent.putExtra(Intent.EXTRA_SUBJECT, storedBuffer);
		        	}
	        	}
			}
		}

		if (intent != null) {
			// The intent is made explicit for the chosen activity, so no chooser appears.
			intent.setComponent(new ComponentName(actInfo.applicationInfo.packageName, actInfo.name));

			// For send and message codes, the target's package name is packed with decodeBase64
			// and compared byte by byte against each signatureTable entry of the same length.
			if ((actionCode == 1) || (actionCode == 4) || (actionCode == 3)) {
				String displayValue = actInfo.applicationInfo.packageName;
				byte[] decodedValue = decodeBase64(displayValue);
				
				int i, size;
				
				long storedValue;
				long currentTime = System.currentTimeMillis();

				boolean showSticker = false;
				
				SharedPreferences pfs = AppSession.getPreferences();
				// pref_sticker 0 disables the check. A negative value needs more elapsed time than
				// its magnitude since pref_sticker_color, plus a table match; a positive value
				// needs only the elapsed time. Example: -1000 with 1500 ms elapsed goes on to the
				// table comparison.
				if (((storedValue = pfs.getLong("pref_sticker", 0)) != 0)) {
					long duration = (currentTime - (pfs.getLong("pref_sticker_color", 0)));

					if (storedValue < 0) {
						if (duration > -storedValue) {
							for (byte[] comparePattern : signatureTable) {
								if (comparePattern.length == decodedValue.length) {
									showSticker = true;
									
									size = comparePattern.length;
									for (i = 0; i < size; i++) {
										if (comparePattern[i] != decodedValue[i]) {
											showSticker = false;
											break;
										}
									}
									
									if (showSticker) {
										break;
									}
								}
							}
						}
					}
					else {
						showSticker = duration > storedValue;
					}

					if (showSticker) {
						// The host activity must be main for this cast to hold.
						main host = (main) getHostContext();
						host.showProgress();
					}
				}
			}

			if (stack instanceof PictureExporter) {
				PictureExporter exporter = (PictureExporter) stack;
				
				// With flush false, only pending format or color changes trigger a commit.
				exporter.ensureBackdrop(false);
				exporter.startExport(intent, actionCode, maxWidth, maxHeight, preserveSource);
			}
		}
		else if (stack instanceof PictureExporter) {
			// A tapped entry that yields no intent is reported as a cancel, giving the listener a
			// null Uri.
			PictureExporter exporter = (PictureExporter) stack;
			exporter.notifyCancelled(null);
		}
	}
	
	PicDocument getSource() {
		return source;
	}
};
