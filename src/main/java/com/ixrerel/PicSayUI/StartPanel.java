/*
 * Drives the app's start screen: it draws a logo illustration into a Picture, adds a "choose
 * picture" button, a preview of the most recent saved picture, a menu opener and a bottom strip
 * that shows either a banner ad or an upgrade or splash label, and sizes these for the current
 * layout. Chosen or imported pictures open in a PhotoEditController, which this controller places
 * on the parent ScreenStack and listens to until it finishes. When the activity was launched with
 * an EDIT or SEND intent, the recent preview and picker click are left out. Closing the document
 * then finishes the activity; for EDIT, changes can first be saved and the saved file's Uri is
 * returned as the result. Preview bitmaps arrive through SavedPicStore listener callbacks, and
 * nested controller state is saved and restored under the "galleryController" and "subController"
 * keys.
 */
package com.ixrerel.PicSayUI;

import IxraRio.CGRect;
import IxraRio.CGSize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import app.core.BundleState;
import app.core.ErrorInfo;
import app.core.FileNames;
import app.core.GenericArray;
import app.core.StateStore;
import app.view.AbsoluteLayout;
import app.view.AppSession;
import app.view.Graphics;
import app.view.PlatformCompat;
import app.view.ProgressActivity;
import app.view.Scale;
import app.view.ViewController;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.PicSay.SavedPicStore;
import com.ixrerel.PicSay.SavedPicStore.CacheEntry;
import com.ixrerel.PicSay.SavedPicStore.CacheListener;
import com.ixrerel.PicSay.SavedPicStore.RecentFileCheckTask;
import com.ixrerel.PicSay.Tasks.PSDocumentRendererToFile;
import com.ixrerel.PicSay.Tasks.ImageImportTask;
import com.ixrerel.PicSayUI.Filters.FilterToolBase.LabelValue;
import com.ixrerel.PicSayUI.Filters.FilterOptionsPopover;
import com.ixrerel.PicSayUI.Legacy.AppPrefs;
import com.ixrerel.PicSayUI.Legacy.ResolutionDialog;
import com.ixrerel.PicSayUI.Legacy.ResolutionDialog.ResolutionListener;
import com.ixrerel.PicSayUI.Legacy.TextLabelLayout;
import com.ixrerel.PicSayUI.Legacy.UpdateChecker;
import com.ixrerel.PicSayUI.PanelTouchView.PanelOpener;
import com.ixrerel.Shared.Tasks.StaleFileRemover;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.UriDependable;
import com.ixrerel.Shared.VersionStamp;
import com.ixrerel.widget.ScreenStack;
import com.ixrerel.widget.TintedBitmapDrawable;
import com.ixrerel.widget.TaskList;
import com.ixrerel.widget.TaskOwner;
import com.ixrerel.widget.PageTransition.PageLoader;
import com.ixrerel.widget.PageTransition.PageSlot;
import com.ixrerel.widget.Controller;
import com.ixrerel.widget.Popover;
import com.ixrerel.widget.AdapterLayout;
import com.ixrerel.picsayfree.R;
import com.ixrerel.picsayfree.main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Start screen controller.
 */
public class StartPanel extends ViewController
								   implements 
									TaskOwner,
									MenuItem.OnMenuItemClickListener,
									View.OnCreateContextMenuListener,
									AdapterView.OnItemClickListener,
									ImageImportTask.ImportListener,
									CacheListener,
									ResolutionListener,
									Controller.ControllerListener, 
									PageLoader,
									PanelOpener {
	
	/**
	 * Bottom strip label, created in onContainerAttached; layoutContent reads its layout height,
	 * so it must exist before any layout pass.
	 */
	TextLabelLayout upgradeLabel;
	/**
	 * Banner ad view, created only when pref_sticker_small is positive; it stays null otherwise,
	 * and setDisappearing then falls back to the label.
	 */
	AdView upgradeAd;
	
	/**
	 * Cleared by close() while it calls done(), so that onFinished takes the plain screen-removal
	 * branch without animation instead of finishing an intent-launched activity.
	 */
	boolean handleChanges = true;
	/**
	 * Becomes true on the first successful ad load; after that a later load failure no longer
	 * swaps the label in, and setDisappearing stops requesting new ads.
	 */
	private boolean upgradeAdLoaded = false;
	
	/**
	 * Dark backdrop layer sized to the container; prepare() takes transition bitmaps and the page
	 * matrix from it, and getTaskList returns it.
	 */
	public ImageLayer canvasView;
	
	/**
	 * Cached launch mode: 2 for ACTION_EDIT, 1 for ACTION_SEND, and 0 while unresolved or for any
	 * other action.
	 */
	private int intentMode;
	
	public StartPanel(ProgressActivity context) {
		super(context);
	}
	
	PhotoEditController documentPanel;
	public PhotoEditController getDocumentPanel() {
		return this.documentPanel;
	}
	/**
	 * Passing the current panel does nothing. The old panel is unhooked only if this is still its
	 * listener, so a listener set elsewhere is left alone. The new panel reports to this, which is
	 * how onFinished gets called.
	 */
	public void setDocumentPanel(PhotoEditController p) {
		if (this.documentPanel != p) {
			if (this.documentPanel != null && this == this.documentPanel.getListener())
				this.documentPanel.setListener((Controller.ControllerListener)null);
			if (p != null)
				p.setListener((Controller.ControllerListener)this);
			this.documentPanel = p;
		}
	}
	
	/**
	 * Only a positive mode is cached, so a launch with any other action (for example MAIN) rereads
	 * the intent on every call and keeps returning 0.
	 */
	private int readIntentMode() {
		if (this.intentMode <= 0) {
			Activity c = getHostContext();
			if (c != null) {
				Intent it = c.getIntent();
				if (it != null) {
					String action = it.getAction();
					if (Intent.ACTION_EDIT.equals(action)) this.intentMode = 2;
					else if (Intent.ACTION_SEND.equals(action)) this.intentMode = 1;
				}
			}
		}
		return this.intentMode;
	}
	boolean isStartedWithIntent() {
		return readIntentMode() > 0;
	}
	boolean isEditIntent() {
		return readIntentMode() == 2;
	}
	
	@Override
	public void onLayoutChanged(int w, int h, int oldw, int oldh) {
		layoutContent();
	}
	
	/**
	 * Starts the platform image picker with request code 1, but not while a dialog is showing, so
	 * a second tap can't stack activities over an open dialog.
	 */
	View.OnClickListener pictureClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			ProgressActivity c = getHostContext();
			if (c != null && !c.isDialogShowing()) {
				c.startActivityForResult(PlatformCompat.instance.createImagePickerIntent(), 1);
			}
		}
	};
	/**
	 * The preview control carries its Dependable image in its tag; a click with no tag does
	 * nothing.
	 */
	View.OnClickListener prevClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Dependable image = (Dependable)((ImageControl)v).getTag();
			if (image != null) {
				openDocument(image);
			}
		}
	};
	/**
	 * Acts only for label states below 10. State -1 marks a splash: a click is counted only when
	 * the stored splashId is positive and equals label.paddingPx. The click time and both click
	 * counters are then written. When label.textGravity is positive and the total reaches it, the
	 * splash is switched off. For example, with textGravity 3 and a stored total of 2, this click
	 * makes 3, so splashStatus becomes 0 and the label is reset. Any failure, such as no activity
	 * for the intent, is swallowed.
	 */
	private View.OnClickListener upgradeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			TextLabelLayout label = upgradeLabel;
			int state = label.state;
			if (state < 10) {
				try {
					Activity c = getHostContext();
					
					Intent it = label.intent;
					if (state == -1) {/* This is a splash dialog */
						SharedPreferences prefs = AppSession.getPreferences();
						int splashId = prefs.getInt("splashId", 0);
						if (splashId > 0 && splashId == label.paddingPx) {
							int clicks = prefs.getInt("splashClicksTotal", 0) + 1;
							SharedPreferences.Editor ed = prefs.edit();
							ed.putLong("splashClickTime", new Date().getTime());
							ed.putInt("splashClicksTotal", clicks);
							ed.putInt("splashClicks", prefs.getInt("splashClicks", 0) + 1);
							if (label.textGravity > 0 && clicks >= label.textGravity) {
								ed.putInt("splashStatus", 0);
								label.reset();
							}
							ed.commit();
						}
					}
					if (it != null) {
						c.startActivity(it);
					}
				} catch (Throwable e) {
				}
			}
		}
	};
	
	public void showSaveError(ErrorInfo error) {
		// The error text is prefixed only when an error is given, followed by one space.
		String msg = (error != null ? error.toString()+" " : "")+"Cannot save picture, try Export instead";
		Toast.makeText(this.getHostContext(), msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Shows a delete confirmation with a "don't warn again" checkbox. The dismiss listener runs
	 * whichever way the dialog closes and stores the inverse of the checkbox as
	 * pref_confirmdelete, which onDocumentMenuItem reads to skip this dialog next time. Only the
	 * positive button deletes.
	 */
	void confirmDelete() {
		ProgressActivity c = getHostContext();
		if (c != null) {
			final Context dc = c;
			final AlertDialog.Builder bld = PlatformCompat.instance.createDialogBuilder(c, 3);
			bld.setTitle(R.string.title_dialog_alert);
			bld.setMessage(R.string.msg_delete_document_warning);
			LayoutInflater factory = LayoutInflater.from(PlatformCompat.instance.getDialogContext(bld, dc));
		    final View vw = factory.inflate(R.layout.dialog_checkbox, null);
	        final CheckBox checkbox = (CheckBox)vw.findViewById(R.id.checkbox);
	        checkbox.setText(R.string.msg_nowarning);
	        bld.setView(vw);
			bld.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					deleteDocument();
				}
			});
			bld.setNegativeButton(R.string.cancel, null);
			AlertDialog d = bld.create();
			c.showDialogWithListener(d, new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					try {
						SharedPreferences.Editor ed = AppSession.getPreferences().edit();
						ed.putBoolean("pref_confirmdelete", !checkbox.isChecked());
						ed.commit();
					} catch (Exception e) {}
				}
			});
		}
	}
	
	/**
	 * The preview is cleared and hidden before the store lookup, so it disappears even when no
	 * cache entry matches the tagged image.
	 */
	void deleteDocument() {
		ImageControl prev = (ImageControl)getDocuments().findViewById(R.id.prevPicture);
		if (prev != null) {
			Dependable image = (Dependable)prev.getTag();
			if (image != null) {
				prev.setTag(null);
				prev.setVisibility(View.INVISIBLE);
				prev.setImage(null);
				CacheEntry e = store.findByImage(image);
				if (e != null) {
					// deleteItems works on a list, so the single entry is wrapped in a one-element
					// list.
					ArrayList<CacheEntry> entries = new ArrayList<CacheEntry>(1);
					entries.add(e);
					store.deleteItems(entries);
				}
			}
		}
	}
	
	/**
	 * Build an illustration for the start screen
	 */
	Picture createIllustration(float scale) {
		// Drawing uses a 192 by 244 design space; the recording is W*scale by H*scale pixels and
		// the canvas is scaled to match, so with scale 2 the picture is 384 by 488.
		final float W = 192.0F;
		final float H = 244.0F;
		
		Resources r = this.getDocuments().getResources();
		Picture pic = new Picture();
        Canvas c = pic.beginRecording((int)(W * scale), (int)(H * scale));
        c.scale(scale, scale);
        
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
        p.setColor(0xffffffff);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextSize(16.0F);
        
        String title = "Say it within a picture";
        // The whole title is centred once, then drawn in three runs: "Say it with", then "in"
        // (characters 11 to 12) in green, then the rest in white. Each run moves left by its
        // measured width so the runs join up.
        float left = (W-p.measureText(title,0,title.length()))/2;
        c.drawText(title, 0, 11, left, 231, p); left += p.measureText(title, 0, 11);
        p.setColor(0xff91cc26);
        c.drawText(title, 11, 13, left, 231, p); left += p.measureText(title, 11, 13);
        p.setColor(0xffffffff);
        c.drawText(title, 13, title.length(), left, 231, p);
        
	    // Drawn with the current white paint; the light grey rect drawn next is inset by 8 units
	    // on the left, right and bottom, which leaves a white frame on those three sides.
	    c.drawRect(32f, 80f, 160f, 210f, p);
		p.setShader(null);
		p.setColor(0xffeeeeee);
		c.drawRect(40f, 80f, 152f, 202f, p);
		
		p.setColor(0xff91cc26);
		// The clip keeps the logo path inside the grey rect; restore() removes the clip so the
		// later drawing isn't cut.
		c.save(Canvas.CLIP_SAVE_FLAG);
		c.clipRect(40, 80, 152, 202);
		
		c.drawPath(Graphics.loadPath(r, R.raw.logo_android), p);
		c.restore();
        
		final Path img = Graphics.loadPath(r, R.raw.logo_balloon);
        final float off = 4.0F;
        
        // Draws a soft shadow: the balloon is filled and stroked 4 units lower with a blur and
        // translucent black. The translate back and the mask reset must come before the outline,
        // or the outline would be offset and blurred too.
        c.translate(0.0F, off);
        p.setMaskFilter(new BlurMaskFilter(8.0F, BlurMaskFilter.Blur.NORMAL));
        p.setColor(0x3B000000);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeWidth(6.0F);
        c.drawPath(img, p);
        c.translate(0.0F, -off);
        p.setMaskFilter(null);
        
        // A 6-unit black outline is stroked first; the gradient fill drawn next covers its inner
        // half, so only an outer edge stays visible.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(0xff000000);
        p.setStrokeWidth(6.0F);
        c.drawPath(img, p);
        
        p.setStyle(Paint.Style.FILL);
        
        p.setShader(new LinearGradient(0f, 3f, 0f, 127f, 0xffffffff, 0xffc5c5c5, Shader.TileMode.CLAMP));
        c.drawPath(img, p);
        
        p.setShader(null);
        
        final Path imgPic = Graphics.loadPath(r, R.raw.logo_pic);
        final Path imgSay = Graphics.loadPath(r, R.raw.logo_say);
        // The combined copy is stroked three times with narrowing widths (10, 8 and 4) to build a
        // layered outline. imgPic and imgSay stay separate so each can then be filled in its own
        // colour on top.
        Path tmp = new Path(imgPic);
        tmp.addPath(imgSay);
        
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);

        p.setColor(0xff3a3a3a);
        p.setStrokeWidth(10.0F);
        c.drawPath(tmp, p);
        p.setColor(0xff000000);
        p.setStrokeWidth(8.0F);
        c.drawPath(tmp, p);
        p.setColor(0xffffffff);
        p.setStrokeWidth(4.0F);
        c.drawPath(tmp, p);
        
        p.setStyle(Paint.Style.FILL);
        
        p.setColor(0xff91cc26);
        c.drawPath(imgPic, p);
        p.setColor(0xffff6600);
        c.drawPath(imgSay, p);
        
        final Path lite = Graphics.loadPath(r, R.raw.logo_lite);
        p.setColor(0xC0000000);
        c.drawPath(lite, p);
        
        pic.endRecording();
        return pic;
	}
	
	@Override
	public void onContainerAttached() {
		AbsoluteLayout view = (AbsoluteLayout)getDocuments();
		CGSize size = view.getLayoutSize();
		
		final float width = size.width;
		final float height = size.height;
		final ProgressActivity c = getHostContext();
		
		// Backdrop layer for the screen; it is created before the preview control, which takes it
		// in its constructor.
		this.canvasView = new ImageLayer(c);
		this.canvasView.size.set(width, height);
		this.canvasView.setBackground(0xFF202020);
		
		final Context actx = view.getContext();
		final float flScale = Scale.scale;
		final boolean startedWithIntent = isStartedWithIntent();
		
		// Main logo / picture choose element
		final AbsoluteLayout mg = new AbsoluteLayout(actx);
		mg.setId(R.id.main);
		
		// The illustration is recorded at 1.5 times the display scale on large screens.
		Picture pic = createIllustration(Graphics.isLargeScreen ? flScale*1.5f : flScale);
		ImageView img = new ImageView(actx);
		img.setId(R.id.icon);
		// Placeholder 10 by 10 frame; layoutContent sets the real frames of the image, the button
		// and their group.
		AbsoluteLayout.setFrame(img, 0, 0, 10, 10);
		mg.addView(img);
		
		PictureDrawable illdraw = new PictureDrawable(pic);
		img.setImageDrawable(illdraw);
		
		LabelView pb = new LabelView(actx, 0, R.string.picture_choose);
		pb.setId(R.id.picture_choose);
		mg.addView(pb);
		
		AbsoluteLayout.setFrame(mg, 0, 0, 10, 10);
		view.addView(mg);
		
		// The recent-picture preview exists only for normal launches. It starts hidden and becomes
		// visible in onItemUpdated once its bitmap is ready.
		if (!startedWithIntent) {
			ImageControl prev = new ImageControl(actx, canvasView);
			prev.setId(R.id.prevPicture);
			prev.setVisibility(View.INVISIBLE);
			
			CGSize prevSize = AbsoluteLayout.getSize(prev);
			// Pinned to the top right, 8 units in from the right and top edges, using the
			// control's own size.
			final float prevX = width-prevSize.width-8;
			final float prevY = 8;
			AbsoluteLayout.setFrame(prev, prevX, prevY, prevSize.width, prevSize.height).setGravity(33);
			
			view.addView(prev);
		}
		
		PanelOpenerView opener = new PanelOpenerView(actx);
		AbsoluteLayout.applyBackground(opener, 
				new TintedBitmapDrawable(actx.getResources(), R.raw.menu, 32, 32, 0xFFDDDDDD), false, 0, Graphics.baseSize, Graphics.baseSize);
		opener.setPanelOpenerListener(this);
		view.addView(opener);
		
		TextLabelLayout label = new TextLabelLayout(actx);
		upgradeLabel = label;
		// The label fills a 60-unit strip across the bottom, the same area the ad takes when it
		// shows.
		AbsoluteLayout.setFrame(label, 0, height-60, width, 60).setGravity(10);
		view.addView(label);
		label.setOnClickListener(upgradeClickListener);
		
		// The default is -4. Only a positive value builds an ad here; zero or negative values are
		// handled as label or splash styles in setDisappearing.
		int smallAd = AppSession.getPreferences().getInt("pref_sticker_small", -4);
		if (smallAd > 0) {
			try {
				AdView adView = new AdView(actx);
				adView.setAdUnitId( ((main)c).buildAdUnitId(306055271, 1387442878) );
				float adHeight;
				AdSize adSize;
				// Ad height follows the screen width in dp. Large screens of 728 dp or more get
				// 90, large screens from 468 to 727 get 60, and everything else gets 50. For
				// example, a large 600 dp screen takes the 60-unit size.
				if (Graphics.isLargeScreen && Graphics.screenDp >= 468) {
					if (Graphics.screenDp >= 728) {
						adHeight = 90;
						adSize = AdSize.d;
					} else {
						adHeight = 60;
						adSize = AdSize.b;
					}
				} else {
					adHeight = 50;
					adSize = AdSize.a;
				}
				
				adView.setAdSize(adSize);
				this.upgradeAd = adView;
				
				final int smallAdFinal = smallAd;
				
				// A load shows the ad and hides the label. A failure before any success hides the
				// ad and styles the label from the same preference value; for example 6 gives a
				// dynamic label with style 1.
				adView.setAdListener(new AdListener() {
					public void a() {
						upgradeAdLoaded = true;
						upgradeAd.setVisibility(View.VISIBLE);
						upgradeLabel.setVisibility(View.GONE);
					}
					public void onAdFailedToLoad(int error) {
						if (!upgradeAdLoaded) {
							upgradeAd.setVisibility(View.GONE);
							configureUpgradeLabel(upgradeLabel.getContext(), upgradeLabel, smallAdFinal);
							upgradeLabel.setVisibility(View.VISIBLE);
						}
					}
				});
				
				AbsoluteLayout.setFrame(adView, 0, height-adHeight, width, adHeight).setGravity(10);
				view.addView(adView);
			} catch (Throwable ex) {
			}
		}
		
		// rebuild view to match current dimensions
		layoutContent();
		
		// The picker is wired only for normal launches; intent launches already carry their
		// picture.
		if (!startedWithIntent) {
			View picChoose = mg.findViewById(R.id.picture_choose);
			if (picChoose != null)
				picChoose.setOnClickListener(pictureClickListener);
		}
	}
	
	/**
	 * Adjust layout of the content elements
	 */
	void layoutContent() {
		AbsoluteLayout view = (AbsoluteLayout)getDocuments();
		AbsoluteLayout.AbsoluteLayoutParams params = (AbsoluteLayout.AbsoluteLayoutParams) view.getLayoutParams();
		
		AbsoluteLayout content = (AbsoluteLayout)view.findViewById(R.id.main);
		ImageView img = (ImageView)content.findViewById(R.id.icon);
		View pb = content.findViewById(R.id.picture_choose);
		
		// Side margin in dp is 72 normally and 136 on large screens (the 8 dp gap is included),
		// converted to pixels.
		int marginDp = Graphics.isLargeScreen ? 64+64 : 64;
		marginDp += 8;
		int margin = Math.round(marginDp*Scale.scale);
		
		Drawable idraw = img.getDrawable();
		// Falls back to 10 by 10 when the drawable is neither a Picture nor a Bitmap, for example
		// null after a failed conversion in setAppearing.
		int iw = 10, ih = 10;
		if (idraw instanceof PictureDrawable) {
			Picture pic = ((PictureDrawable)idraw).getPicture();
			iw = pic.getWidth();
			ih = pic.getHeight();
		} else if (idraw instanceof BitmapDrawable) {
			Bitmap bmp = ((BitmapDrawable)idraw).getBitmap();
			iw = bmp.getWidth();
			ih = bmp.getHeight();
		}
		
		float scale = Scale.scale;
		int imgGap = Math.round(10*scale);
		
		TextLabelLayout upgrade = upgradeLabel;
		
		int vw = params.width-imgGap*2;
		int vh;
		int top;
		// If the image is narrower than the width less both margins, the space runs from imgGap
		// down to just above the bottom label. Otherwise it is inset by the margin at top and
		// bottom.
		if (iw < params.width-margin*2) {
			vh = params.height-upgrade.getLayoutParams().height-imgGap*2;
			top = imgGap;
		} else {
			vh = params.height-margin*2;
			top = margin;
		}
		// If there is no button, a 44 dp height is assumed.
		int pbh = pb != null ? pb.getLayoutParams().height : Math.round(44*scale);
		
		// At least 200 dp of vertical space puts the image above the button; less puts it beside
		// the button.
		if (vh >= Math.round(200*scale)) {
			// image above the button
			int maxHeight = vh-pbh-imgGap;
			// Scales to fit the height and then the width, keeping the aspect ratio with integer
			// division. For example, 384 by 488 with maxHeight 300 becomes 236 by 300 (384*300/488
			// = 236).
			if (ih > maxHeight) {
				iw = iw*maxHeight/ih;
				ih = maxHeight;
			}
			if (iw > vw) {
				ih = ih*vw/iw;
				iw = vw;
			}
			// The group is at least 190 dp wide, or the image width plus both gaps if that is
			// larger. It shrinks vw to that width only when it fits; otherwise vw keeps the full
			// available width.
			int fw = iw+imgGap*2;
			int minWidth = Math.round(190*scale);
			if (fw >= minWidth)
				minWidth = fw;
			if (minWidth <= vw)
				vw = minWidth;
			int fh = ih+imgGap+pbh;
			if (pb != null) {
				AbsoluteLayout.setFrame(pb, 0, imgGap+ih, vw, pbh);
			}
			AbsoluteLayout.setFrame(img, (vw-iw)/2, 0, iw, ih);
			img.setVisibility(View.VISIBLE);
			// The group is centred horizontally and within the vertical space, offset by its top
			// inset.
			AbsoluteLayout.setFrame(content, (params.width-vw)/2, (vh-fh)/2+top, vw, fh).setGravity(45);
		} else {
			// image beside the button
			int fh = params.height-upgrade.getLayoutParams().height-imgGap;
			int y;
			// A taller image is narrowed to fit fh and placed at imgGap. A shorter one is centred
			// vertically, and the group height shrinks to the image height.
			if (ih > fh) {
				iw = iw*fh/ih;
				y = imgGap;
			} else {
				y = (fh-ih)/2+imgGap;
				fh = ih;
			}
			int pbX = iw+imgGap;
			int pbW = Math.round(190*scale);
			// The image is kept only if the 190 dp button fits to its right and the height is at
			// least three button heights. Otherwise the image is hidden and the button alone is
			// centred in a full-height group.
			if (pbX+pbW <= vw && fh >= pbh*3) {
				AbsoluteLayout.setFrame(img, 0, 0, iw, fh);
				img.setVisibility(View.VISIBLE);
			} else {
				pbX = 0;
				img.setVisibility(View.GONE);
				fh = params.height;
				y = 0;
			}
			int fw = pbX+pbW;
			if (pb != null) {
				int pbY = (params.height-pbh)/2;
				// The button is centred on the whole view but kept at least margin+imgGap from the
				// top. y is subtracted because the frame is relative to the group, which sits at
				// y.
				AbsoluteLayout.setFrame(pb, pbX, (pbY < margin ? margin+imgGap : pbY)-y, pbW, pbh);
			}
			AbsoluteLayout.setFrame(content, (params.width-fw)/2, y, fw, fh).setGravity(45);
		}
	}
	
	@Override
	public void prepare(PageSlot view, ViewController c, boolean bitmap) {
		// Uses the preview cropped to the edit controller's viewport when both exist. A loaded
		// canvasView sprite set afterwards replaces it, so the sprite wins when present.
		ImageControl prev = (ImageControl)getDocuments().findViewById(R.id.prevPicture);
		if (prev != null && c instanceof PhotoEditController) {
			PhotoEditController dp = (PhotoEditController)c;
			view.setPrimaryBitmap(prev.createPreview(dp.getPicture().getViewport()));
		}
		BitmapSprite sprite = canvasView.getImage();
		if (sprite != null && sprite.getBitmap() != null)
			view.setPrimaryBitmap(sprite);
		view.setTransform(canvasView.getPageMatrix());
	}
	
	/**
	 * Import completion callback. If the document is not ready, progress is cleared and a toast is
	 * shown, except when there is no error or the error matches code 1. A ready document opens as
	 * imported after its source is added to the store. An error matching code 9 also shows an
	 * upgrade dialog, but opening still goes ahead.
	 */
	public void didCreateDocument_error_fromURL(PicDocument document, ErrorInfo error, Uri src) {
		if (!document.isReady()) {
			ProgressActivity c = getHostContext();
			c.clearProgress();
			if (error == null || error.matches(1)) return;
			String msg = error.toString()+" cannot import picture!";
			Toast.makeText(c,msg,Toast.LENGTH_LONG).show();
		} else {
			if (error != null && error.matches(9)) {
				final ProgressActivity activity = getHostContext();
				AlertDialog.Builder bld = PlatformCompat.instance.createDialogBuilder(activity, 1);
				bld.setTitle(R.string.picsaypro);
				DialogInterface.OnClickListener li = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dia, int which) {
						if (which == AlertDialog.BUTTON_POSITIVE)
							AppPrefs.openUpgradePage(activity, 11);
					}
				};
				bld.setIcon(R.drawable.icon_pro);
				bld.setMessage(R.string.pro_alpha);
				bld.setPositiveButton(R.string.upgrade, li);
				bld.setNegativeButton(R.string.ok, null);
				AlertDialog d = bld.create();
				activity.showDialog(d);
			}
			Dependable image = document.getStore().getSource();
			store.addFromImage(image);
			openDocument(image, null, true);
		}
	}
	
	private void openDocument(Dependable image, BundleState docState, boolean imported) {
		// Ignored while a document panel is already open.
		if (this.getDocumentPanel() == null) {
			ImageControl prev = (ImageControl)getDocuments().findViewById(R.id.prevPicture);
			if (prev != null) {
				// The preview keeps its bitmap only when the image being opened is the one it
				// shows; otherwise its image is dropped.
				if (image != (Dependable)prev.getTag())
					prev.setImage(null);
			}
			
			ProgressActivity ma = getHostContext();
			// Imported images always get a new selection controller; others reuse one already tied
			// to the image when there is one.
			ObjectSelectionController data = imported ? null : ObjectSelectionController.findForImage(image);
			if (data == null) {
				data = ObjectSelectionController.getOrCreate(image, imported);
			}
			PhotoEditController p = (PhotoEditController)new PhotoEditController(ma).setContent(data);
			if (docState != null) {
				p.restoreState(docState);
			}
			this.setDocumentPanel(p);
			// Only fresh opens, not state restores, create a StaleFileRemover for the session, and
			// only they animate the screen replacement.
			if (docState == null) {
				StaleFileRemover.create(data.getSessionId());
			}
			
			ma.showProgressAfter(R.string.progress_loading, 0.5F);
			((ScreenStack)getParent())
					.replaceScreen(p, docState == null);
		}
	}

	/**
	 * After opening, the image is removed from the store through removeImage.
	 */
	public void openDocument(Dependable image) {
		openDocument(image, null, false);
		store.removeImage(image);
	}
	
	/**
	 * Values of 5 or more are dynamic: the style is the value minus 5, "TAP HERE" is upper-cased
	 * and a second line is added. For example, 7 gives a dynamic label with style 2 (green
	 * background), and 4 gives a plain label with the default style and no background. The intent
	 * uses the market scheme when the market is available and the web store page otherwise. state
	 * is set to the value so clicks act when it is below 10, and textGravity is zeroed so no
	 * splash click limit applies.
	 */
	public boolean configureUpgradeLabel(Context c, TextLabelLayout label, int fullVersion) {
		int color = 0xFF91CC26;
		int textColor = 0xFFFFFFFF;
		label.reset();
		
		StringBuilder strb = new StringBuilder(UpdateChecker.isMarketAvailable(c) ? "market://" : "http://play.google.com/store/apps/");
		strb.append("details?id=com.ixrerel.picsaypro");
		
		Intent it = new Intent();
		it.setData(Uri.parse(strb.toString()));
		it.setAction(Intent.ACTION_VIEW);
		
		boolean dynamic = fullVersion >= 5;
		int style = dynamic ? fullVersion - 5 : fullVersion;
		label.state = fullVersion;
		label.intent = it;
		label.textGravity = 0;
		
		String text = "Upgrade to PicSay Pro. <a href=\"http://www.vendor.example/picsay/help/picsaypro.php\"><b>";
		text += (dynamic ? "Tap Here".toUpperCase(Locale.US) : "Tap Here");
		text += "</b></a>";
		if (dynamic)
			text += "<br>No ads and more features.";
		int bg;
		switch (style) {
			case 1: bg = 0xFF333333; color = 0xFFD5FF49; break;
			case 2: bg = 0xFF91CC26; color = 0xFFFFFFFF; break;
			case 3: textColor = 0xFF212121; bg = 0xFFFFFFFF; break;
			default: bg = 0; color = 0xFFD5FF49; break;
		}
		label.setText(Html.fromHtml(text));
		if (bg != 0) {
			label.setBackgroundColor(bg);
		}
		label.setTextColor(textColor);
		label.setLinkTextColor(color);
		label.setTextSize(14.0F);
		label.setTextGravity(Gravity.CENTER);
		
		Drawable d = c.getResources().getDrawable(R.drawable.icon_pro);
		if (d != null) {
			label.setCompoundDrawable(d, Math.round(8.0f*Scale.scale), "l", false);
		}
		
		return true;
	}

	@Override
	public void setAppearing(boolean animated) {
		super.setAppearing(animated);
		
		// Once Graphics is initialized, the recorded Picture is drawn into an ARGB bitmap once;
		// after that the drawable is a BitmapDrawable, so this branch does not run again. If that
		// fails, the drawable becomes null and layoutContent falls back to 10 by 10.
		if (Graphics.initialized) {
			View docs = getDocuments();
			ImageView img = (ImageView)docs.findViewById(R.id.icon);
			Drawable idraw = img.getDrawable();
			BitmapDrawable newDrawable = null;
			if (idraw instanceof PictureDrawable) {
				try {
					Picture pic = ((PictureDrawable)idraw).getPicture();
					Bitmap bmp = Bitmap.createBitmap(pic.getWidth(), pic.getHeight(), Bitmap.Config.ARGB_8888);
					bmp.eraseColor(0);
					Canvas c = new Canvas(bmp);
					c.drawPicture(pic);
					newDrawable = PlatformCompat.instance.createBitmapDrawable(bmp, img.getContext().getResources());
				} catch (Throwable exi) {
				}
				img.setImageDrawable(newDrawable);
			}
		}
		
		ImageControl prev = (ImageControl)getDocuments().findViewById(R.id.prevPicture);
		if (prev != null) {
			// The preview stays hidden unless both recent preferences are on and a recent name is
			// stored. For a known entry, a new image is retagged and stays hidden while its
			// preview loads; a preview that is ready now is shown at once, because openCachedEntry
			// returns false. An unknown name starts a file check that reports to didFindPath. Any
			// exception leaves the preview hidden.
			boolean hidePrev = true;
			try {
				SharedPreferences prefs = AppSession.getPreferences();
				if (prefs.getBoolean("pref_showrecentonstartup", true) && prefs.getBoolean("pref_showrecent", true)) {
					String recent = MainController
							.loadRecent(prefs);
					if (recent != null && recent.length() > 0) {
						CacheEntry e = store
								.findByName(recent);
						if (e != null) {
							Dependable image = e.getImage();
							hidePrev = image != (Dependable)prev.getTag();
							if (hidePrev) {
								prev.setTag(image);
							}
							if (!openCachedEntry(e)) {
								hidePrev = false;
							}
						} else {
							// Attempt to load image from path
							RecentFileCheckTask.start(recent, this,
									findMethod("didFindPath", String.class, ErrorInfo.class, String.class));
							hidePrev = true;
						}
					} else {
						hidePrev = true;
					}
				} else {
					hidePrev = true;
				}
			} catch (Exception e) {}
			if (hidePrev) {
				prev.setVisibility(View.INVISIBLE);
				prev.setImage(null);
			}
		}
	}
	
	@Override
	public void setDisappearing(boolean animated) {
		// sticker starts at 1, which means "ad handles the strip"; it drops to -4 only if an ad
		// request throws, or is read from preferences when there is no ad view.
		SharedPreferences.Editor ed = null;
		int sticker = 1;
		super.setDisappearing(animated);
		
		View docs = getDocuments();
		docs.setVisibility(View.VISIBLE);
		
		// On the first run the current version is only recorded, and no redirect, ad or label work
		// is done.
		if (AppPrefs.firstRun) {
			AppPrefs.recordCurrentVersion(AppSession.getContext());
		} else {
		
			Context appContext = docs.getContext();
			
			try {
				
				SharedPreferences prefs = AppSession.getPreferences();
				
				String redir = prefs.getString("pref_info", null);
				// A stored pref_info value redirects: the Uri is opened and this activity is
				// finished.
				if (redir != null) {
					Activity c = getHostContext();
					c.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(redir)));
					c.finish();
				} else {
				
					if (upgradeAd != null) {
						if (!upgradeAdLoaded) {
							try {
								AdRequest.Builder adRequest = new AdRequest.Builder();
								upgradeAd.loadAd(adRequest.a());
							} catch (Throwable ex) {
								sticker = -4;
							}
						}
						upgradeAd.a();
					} else {
						sticker = prefs.getInt("pref_sticker_small", -4);
					}
					
					// A negative sticker shows the label with style -sticker, for example -4 gives
					// style 4. Zero means a splash may be shown instead.
					if (sticker <= 0) {
						if (upgradeAd != null) {
							upgradeAd.setVisibility(View.GONE);
						}
						if (sticker != 0) {
							TextLabelLayout label = upgradeLabel;
							configureUpgradeLabel(label.getContext(), label, -sticker);
							label.setVisibility(View.VISIBLE);
						} else {
							// test for splash
							int splashStatus = prefs.getInt("splashStatus", -1);
							// The splash is considered only while splashStatus is positive and the
							// stored splashId differs from label.paddingPx.
							if (splashStatus > 0 && prefs.getInt("splashId", 0) != upgradeLabel.paddingPx) {
								String json = UpdateChecker.readContents(appContext);
								if (json != null) {
									int newStatus = 0;
									JSONObject obj;
									try {
										obj = new JSONObject(json).optJSONObject("splash");
									} catch (Exception ex) {
										obj = null;
									}
									// Excluded devices or a failed view setup end or skip the
									// splash. Each view that is shown is counted, and reaching
									// maxViews turns it off; for example, with maxViews 5 and 4
									// earlier views this view makes 5 and the status becomes 0.
									// The status is written only when it changed, and commit runs
									// only if an editor was opened.
									if (obj != null) {
										newStatus = splashStatus;
										try {
											if (UpdateChecker.isExcluded(obj, appContext)) newStatus = 0;
											if (newStatus > 0 && UpdateChecker.isDateValid(obj)
													&& UpdateChecker.populateView(appContext, upgradeLabel, obj)) {
												int totalViews = prefs.getInt("splashViewsTotal", 0);
												totalViews++;
												if (ed == null)
													ed = prefs.edit();
												
												ed.putInt("splashViewsTotal", totalViews);
												ed.putInt("splashViews", prefs.getInt("splashViews", 0)+1);
												
												int maxCount = obj.optInt("maxViews", 0);
												if (maxCount > 0 && totalViews >= maxCount) {
													newStatus = 0;
												}
											}
										} catch (Exception ex) {
										}
									}
									if (newStatus != splashStatus) {
										if (ed == null)
											ed = prefs.edit();
										ed.putInt("splashStatus", newStatus);
									}
									if (ed != null) {
										ed.commit();
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {}
		}
	}
	
	@Override
	public void setIdle(boolean animated) {
		super.setIdle(animated);
		
		ImageControl prev = (ImageControl)getDocuments().findViewById(R.id.prevPicture);
		if (prev != null) {
			// Drops the preview bitmap while the screen is idle.
			prev.setImage(null);
		}
	}
	
	@Override
	public void setPresenting(boolean animated) {
		super.setPresenting(animated);
		
		// Stops preview callbacks once another screen is being presented.
		store.removeListener(StartPanel.this);
		
		// During an animated push of the editor this screen's content is hidden; setDisappearing
		// makes it visible again.
		if (animated) {
			ViewController top = ((ScreenStack)getParent()).getTopScreen();
			if (top instanceof PhotoEditController) {
				getDocuments().setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Callback of RecentFileCheckTask. A null path means nothing was found and the preview stays
	 * hidden. Otherwise the file is added to the store if needed, then tagged on the preview and
	 * loaded.
	 */
	public void didFindPath(String path, ErrorInfo error, String filename) {
		if (path != null) {
			CacheEntry e = store.findByName(filename);
			if (e == null)
				e = store.addFile(filename, path);
			if (e != null) {
				ImageControl prev = (ImageControl)getDocuments().findViewById(R.id.prevPicture);
				if (prev != null) {
					prev.setTag(e.getImage());
					openCachedEntry(e);
				}
			}
		}
	}
	
	/**
	 * Shared store for saved pictures and their previews, used by every lookup, delete and preview
	 * load here.
	 */
	final SavedPicStore store = SavedPicStore.getInstance();

	/**
	 * Returns true when a load was started; onItemUpdated later shows the preview and unregisters
	 * this. Returns false when the entry's data was already ready and was shown at once.
	 */
	boolean openCachedEntry(CacheEntry e) {
		boolean busy = false;
		if (e.data != null && e.data.isReady()) {
			onItemUpdated(e);
		} else {
			store.addListener(StartPanel.this, false);
			store.loadPreview(e);
			busy = true;
		}
		return busy;
	}
	
	@Override
	public void onStarted(Controller controller, HistoryDocument target) {
	}

	@Override
	public void onAttached(Controller container, HistoryDocument target) {
	}

	@Override
	public void onFinished(Controller container, HistoryDocument target) {
		ViewController next;
		// A closed selection document is recorded as the recent one before anything else, so the
		// start screen can preview it later.
		if (target instanceof ObjectSelectionController) {
			// remember the closed document as the recent one
			MainController
					.saveRecent((PicDocument)target.getOwner());
		}
		// For intent launches the activity ends instead of going back to the start screen; close()
		// turns this off through handleChanges.
		if (isStartedWithIntent() && handleChanges) {
			final ProgressActivity c = getHostContext();
			if (isEditIntent()) {
				final PicDocument pic = (PicDocument)target.getOwner();
				
				VersionStamp sv = pic.getStamp();
				// A non-empty stamp numbered above 1 counts as modified; new documents get number
				// 1. Only then is the user asked whether to save: yes renders to a file, no
				// finishes with RESULT_CANCELED.
				boolean modified = (!VersionStamp.isEmpty(sv) && sv.getNumber() > 1);
				if (modified) {
					AlertDialog.Builder bld = PlatformCompat.instance.createDialogBuilder(c, 4);
					bld.setTitle(R.string.title_dialog_closing);
					bld.setMessage(R.string.msg_apply_changes);
					bld.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							saveToFile(pic);
						}
					});
					bld.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							c.setResult(Activity.RESULT_CANCELED);
							c.finish();
						}
					});
					AlertDialog d = bld.create();
					c.showDialog(d);
				} else {
					c.setResult(Activity.RESULT_CANCELED);
					c.finish();
				}
			} else {
				c.finish();
			}

		} else {
			// Normal close: the panel is detached and the stack goes back to the documents tab
			// that follows this screen, or to this screen if there is none, animated while
			// handleChanges is true.
			setDocumentPanel(null);
			target.clearListener(container);
	
			next = findDocumentsTab();
			if (next == null) {
				next = this;
			}
	
			((ScreenStack)getParent())
					.removeScreen(next, handleChanges);
		}
	}
	
	@Override
	public void onItemUpdated(CacheEntry entry) {
		// A finished load is applied only if its image is still the one tagged on the preview, so
		// a late result for a replaced image is ignored. Unregistering happens either way.
		if (entry != null) {
			ImageControl prev = (ImageControl)getDocuments().findViewById(R.id.prevPicture);
			if (prev != null) {
				Dependable prev_image = (Dependable)prev.getTag();
				if (entry.getImage() == prev_image) {
					prev.setImage(entry.getData());
					prev.setOnClickListener(prevClickListener);
					prev.setOnCreateContextMenuListener(this);
					prev.setVisibility(View.VISIBLE);
				}
			}
		}
		store.removeListener(this);
	}
	@Override
	public void onItemsChanged(ArrayList<CacheEntry> entries) {
		
	}
	
	@Override
	public void onImageImported(ImageImportTask task, int width, int height, boolean option) {
		// The user picks an import size; the choice comes back to onResolutionChosen on this
		// controller.
		new ResolutionDialog(getHostContext(), task).chooseResolution(width, height, option, true, this);
	}
	
	@Override
	public void onResolutionChosen(ResolutionDialog dialog, int width, int height) {
		ImageImportTask task = (ImageImportTask)dialog.target;
		
		ProgressActivity c = getHostContext();
		// A non-positive size means the dialog was cancelled. The import is cancelled, and an
		// intent launch finishes, with RESULT_CANCELED for EDIT.
		if (width <= 0 || height <= 0) {
			c.clearProgress();
			task.cancel();
			if (this.isStartedWithIntent()) {
				if (this.isEditIntent())
					c.setResult(Activity.RESULT_CANCELED);
				c.finish();
			}
		} else {
			c.showProgressAfter(R.string.progress_importing, 0.5F);
			task.setSizeLimits(width, height);
			// When an EDIT import is resized, the picture's stamp timestamp is copied into its
			// duration.
			if (this.isEditIntent() && task.isResized()) {
				PicDocument picture = (PicDocument)task.getResult();
				VersionStamp v = picture.getStamp();
				if (v != null) {
					picture.setDuration(v.getTimestamp());
				}
			}
		}
	}

	public void saveToFile(PicDocument pic) {
		// PNG is chosen when the source has an alpha proxy, or later when the original name ends
		// in png; otherwise the output is JPEG at quality 90.
		boolean isPng = pic.sourceAlphaProxy() != null;
		AppSession p = AppSession.getInstance();
		File writePath = new File(p.getCachePath());
		
		File parent = null;
		String path = null;
		try {
			// The output goes to the source file's folder under its name when sourcePath is
			// usable, or falls back to displayName, which has no folder and so saves to the cache
			// path.
			Bundle bnd = pic.getBundleOrNull();
			if (bnd != null) {
				String sourcePath = bnd.getString("sourcePath");
				if (sourcePath != null) {
					File f = new File(sourcePath);
					parent = f.getParentFile();
					path = f.getName();
					if (parent == null || path == null) {
						path = null;
						parent = null;
					}
				}
				if (path == null) {
					path = bnd.getString("displayName");
				}
			}
		} catch (Exception e) {}
		
		String name;
		long pathNum;
		// With no name at all, a name is built from the current Unix seconds plus "-picsay", with
		// no counter.
		if (path == null) {
			name = String.valueOf(System.currentTimeMillis()/1000L)+"-picsay";
			pathNum = 0;
		} else {
			if (!isPng) {
				String ext = FileNames.getExtension(path);
				if (ext != null && "png".equalsIgnoreCase(ext)) {
					isPng = true;
				}
			}
			name = FileNames.stripExtension(path);
			long value = 0;
			boolean append = false;
			// A name that already contains "picsay" has its trailing digits stripped and counting
			// continues from there. For example, "IMG-picsay3" becomes "IMG-picsay" with counter
			// 4, and plain "picsay" gets counter 1. Other names get "-picsay" appended with
			// counter 0, meaning no number is tried first.
			if (name.contains("picsay")) {
				// strip a trailing counter and continue counting from it
				int length = name.length();
				long factor = 1;
				int end;
				for (end = length; end > 0; end--) {
					int digit = name.charAt(end-1);
					if (digit < '0' || digit > '9') {
						break;
					}
					value += (digit-'0')*factor;
					factor *= 10;
				}
				if (end < length && end > 0) {
					name = name.substring(0, end);
				}
			} else {
				append = true;
			}
			if (append) {
				name += "-picsay";
				pathNum = 0;
			} else {
				pathNum = value+1;
			}
		}
		
		PSDocumentRendererToFile task = new PSDocumentRendererToFile();
		int qual;
		final String pathExt;
		if (isPng) {
			task.setMode(0);
			qual = 0;
			pathExt = "png";
		} else {
			qual = 90;
			pathExt = "jpg";
		}
		
		// try the source folder first, then the cache folder
		File saveFile = null;
		// Counter 0 means no number. createNewFile only succeeds for a name that did not exist, so
		// each attempt reserves a fresh file. If numbered names keep colliding for a full second,
		// the folder is abandoned. A failure in the source folder is retried once in the cache
		// folder; the loop ends when a file is reserved or the cache folder has been tried.
		while (true) {
			if (parent == null) parent = writePath;
			try {
				if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException();
				// find non-existent file name
				long start = SystemClock.uptimeMillis();
				long counter = pathNum;
				while (saveFile == null) {
					String counterPath = counter > 0 ? name+String.valueOf(counter) : name;
					File f = new File(parent, counterPath+"."+pathExt);
					if (f.createNewFile()) {
						saveFile = f;
					} else {
						counter++;
						if (SystemClock.uptimeMillis()-start >= 1000L) {
							throw new IOException();
						}
					}
				}
			} catch (Exception e) {
			}
			if (saveFile != null || parent == writePath) {
				break;
			}
			parent = writePath;
		}
		
		if (saveFile != null) {
			task.quality = qual;
			task.fileName = saveFile.getPath();
			task.overwrite = true;
			task.shareMode = 2; // delivers the saved picture's MediaStore Uri
			// The render task reports to didSaveImageToURL, which returns the Uri as the activity
			// result.
			task.addTarget(this, findMethod("didSaveImageToURL", Uri.class, ErrorInfo.class));
			task.start(pic);
			getHostContext().showProgressAfter(R.string.progress_saving, 0.5F);
		} else {
			showSaveError(null);
		}
	}

	public void didSaveImageToURL(Uri url, ErrorInfo error) {
		ProgressActivity c = getHostContext();
		c.clearProgress();
		// A null Uri keeps the activity open with an error toast; success returns RESULT_OK with
		// the Uri and finishes.
		if (url == null) {
			showSaveError(error);
		} else {
			Intent result = new Intent();
			result.setData(url);
			c.setResult(Activity.RESULT_OK, result);
			c.finish();
		}
	}
	
	@Override
	public void onStart() {
		PhotoEditController dp = getDocumentPanel();
		// The instanceof test also skips the forward when no panel is open.
		if (dp instanceof PhotoEditController) {
			dp.onStart();
		}
	}
	
	@Override
	public void onEnd() {
		PhotoEditController dp = getDocumentPanel();
		if (dp instanceof PhotoEditController) {
			dp.onEnd();
		}
	}
	
	@Override
	public void saveState(StateStore bnd) {
		super.saveState(bnd);
		
		BundleState state;
		
		// The documents tab and the open editor are saved as nested bundles, each only when
		// present.
		DocumentsTab tab = findDocumentsTab();
		if (tab != null) {
			state = new BundleState();
			tab.saveState(state);
			bnd.setValue(state, "galleryController");
		}
		
		ViewController c = this.getDocumentPanel();
		if (c != null) {
			state = new BundleState();
			c.saveState(state);
			bnd.setValue(state, "subController");
		}
	}
	
	@Override
	public void restoreState(StateStore bnd) {
		super.restoreState(bnd);
		
		Object state;
		
		// A saved gallery state recreates a DocumentsTab without animation. The editor is reopened
		// only if its bundle holds a "fileURL" Uri that still has an entry in the store.
		state = bnd.getValue("galleryController");
		if (state instanceof Bundle) {
			BundleState bstate = new BundleState((Bundle)state);
			DocumentsTab c = new DocumentsTab(getHostContext());
			c.restoreState(bstate);
			((ScreenStack)getParent()).replaceScreen(c, false);
		}
		
		state = bnd.getValue("subController");
		if (state instanceof Bundle) {
			BundleState bstate = new BundleState((Bundle)state);
			
			state = bstate.getValue("fileURL");
			if (state instanceof Uri) {
				Uri uri = (Uri)state;
				CacheEntry e = store.findByUri(uri);
				if (e != null) {
					openDocument(e.getImage(), bstate, false);
				}
			}
		}
	}
	
	public void close() {
		PhotoEditController c = getDocumentPanel();
		if (c != null) {
			// handleChanges is off only during done(), so an onFinished run during that call
			// removes the panel without animation and does not finish the activity.
			handleChanges = false;
			c.done(this);
			handleChanges = true;
		}
		if (findDocumentsTab() != null) {
			((ScreenStack)getParent()).removeScreen(this, false);
		}
		getHostContext().clearProgress();
	}
	
	/**
	 * Returns the screen directly after this one on the stack, and only if it is a DocumentsTab.
	 */
	DocumentsTab findDocumentsTab() {
		ScreenStack stack = (ScreenStack)getParent();
		GenericArray<ViewController> result = stack.getScreens();
		int idx = result.indexOf(this);
		if (idx != -1) {
			idx++;
			if (idx < result.size()) {
				ViewController obj = result.get(idx);
				if (obj instanceof DocumentsTab)
					return (DocumentsTab)obj;
			}
		}
		return null;
	}
	
	public PicDocument createNewDocument() {
		long now = 0L;
		if (now == 0L)
			now = VersionStamp.now();
		
		// The cache is trimmed before a new file name is taken in the recent folder. The name
		// comes from the current time, and the stamp starts at number 1, the value onFinished
		// treats as unmodified.
		this.store.trimCache();
		
		String dir = this.store.getRecentDir();
		Uri targetUri = Uri.fromFile(new File(FileNames.joinPath(dir, SavedPicStore
				.fileNameFor(now))));
		UriDependable mm = new UriDependable(targetUri);
		
		final PicDocument picture = new PicDocument();
		picture.withModel(mm);
		picture.setStamp(new VersionStamp(1, now));
		
		return picture;
	}
	
	@Override
	public TaskList<? extends com.ixrerel.widget.AboutPanel> getTaskList() {
		return this.canvasView;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		ImageControl prev = (ImageControl)getDocuments().findViewById(R.id.prevPicture);
		if (prev != null) {
			Dependable image = (Dependable)prev.getTag();
			// A menu is built only when the preview is showing an image. The star item is shown
			// only when the store has an entry for it, duplicate and export are hidden, and only
			// visible items get this click listener.
			if (image != null) {
				this.getHostContext().getMenuInflater().inflate(R.menu.documents_menu, menu);
				MenuItem itStar = menu.findItem(R.id.menu_star);
				if (itStar != null) {
					boolean showStar = store.findByImage(image) != null;
					if (itStar.isVisible() != showStar) {
						itStar.setVisible(showStar);
					}
				}
				menu.findItem(R.id.menu_duplicate).setVisible(false);
				menu.findItem(R.id.menu_export).setVisible(false);
				int count = menu.size();
				for (int i=0;i<count;i++) {
					MenuItem item = menu.getItem(i);
					if (item != null) {
						boolean enabled = item.isVisible();
						if (enabled)
							item.setOnMenuItemClickListener(this);
						itStar.setEnabled(enabled);
					}
				}
			}
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		ImageControl prev = (ImageControl)getDocuments().findViewById(R.id.prevPicture);
		if (prev != null) {
			Dependable image = (Dependable)prev.getTag();
			if (image != null) {
				// Returns false, leaving the item to other handlers, when the preview or its store
				// entry is gone.
				CacheEntry e = store.findByImage(image);
				if (e != null) {
					onDocumentMenuItem(item.getItemId(), e);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isCancellable() {
		// Asking whether this screen can be cancelled opens the menu popover as a side effect; the
		// answer is always true.
		getOpenerView(null, 1);
		return true;
	}
	
	public void onDocumentMenuItem(int id, CacheEntry entry) {
		if (entry != null)
		switch (id) {
			case R.id.menu_edit: {
				Dependable image = entry.getImage();
				openDocument(image);
				break;
			}
			case R.id.menu_delete: {
				ImageControl prev = (ImageControl)this.getDocuments().findViewById(R.id.prevPicture);
				if (prev != null) {
					Object tag = prev.getTag();
					if (tag instanceof Dependable) {
						SharedPreferences prefs = AppSession.getPreferences();
						// Deletion asks first unless the checkbox in confirmDelete turned
						// pref_confirmdelete off; the default is to ask.
						boolean confirm = prefs.getBoolean("pref_confirmdelete", true);
						if (confirm) {
							confirmDelete();
						} else {
							deleteDocument();
						}
					}
				}
				break;
			}
			case R.id.menu_star: {
				AppPrefs.showFavoritesUpgradeDialog(getHostContext());
				break;
			}
			default: {
				break;
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Positions match the order built in getOpenerView: 0 documents, 1 settings, 2 about.
		// removeScreen is called on this without animation before the chosen screen is put in
		// place; settings opens as its own activity instead.
		ScreenStack stack = ((ScreenStack)getParent());
		stack.removeScreen(this, false);
		switch (position) {
			case 0: { // Documents
				DocumentsTab tab = new DocumentsTab(stack.getHostContext());
				tab.setIndex(7);
				stack.replaceScreen(tab, true);
				break;
			}
			case 1: { // Settings
				try {
					Activity c = this.getHostContext();
					c.startActivity(new Intent(c,PicSayPreferences.class));
				} catch (Exception ex) {}
				break;
			}
			case 2: { // About
				AboutPanel about = new AboutPanel(stack.getHostContext());
				about.setIndex(7);
				stack.replaceScreen(about, true);
				break;
			}
		}
	}

	@Override
	public View getOpenerView(Object receiver, int marker) {
		ScreenStack stack = (ScreenStack)getParent();
		// removeScreen is called on this when it is not already the top screen, before the popover
		// is placed.
		if (stack.getTopScreen() != this)
			stack.removeScreen(this, false);
		
		Context c = getDocuments().getContext();
		
		LabelValue[] menuItems = new LabelValue[3];
		LabelValue lv;
		lv = new LabelValue(); lv.label = c.getString(R.string.documents); menuItems[0] = lv;
		
		lv = new LabelValue(); lv.label = c.getString(R.string.settings); menuItems[1] = lv;
		
		lv = new LabelValue(); lv.label = c.getString(R.string.about); menuItems[2] = lv;
		
		ProgressActivity host = stack.getHostContext();
		// Three menu entries are shown in a popover 220 wide with nothing preselected, anchored to
		// a small rect at the top left; taps go to onItemClick on this.
		FilterOptionsPopover popover = new FilterOptionsPopover(host).setOptions(menuItems, -1, 220f);
		
		Popover pop = new Popover(host).setParentPopover(popover);
		pop.setTag(receiver);
		pop.setAnchor(CGRect.obtain(0, 0, 2, 8), null);
		pop.setIndex(14);
		pop.setBackgroundRes(R.color.panel_solid);
		
		stack.replaceScreen(pop, true);
		
		AdapterLayout lst = popover.getListView(); 
		lst.setOnItemClickListener( StartPanel.this );
		
		return lst;
	}

}
