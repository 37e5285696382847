/*
 * Hosts the picture editor: it loads an image named by the launching intent, or reopens a saved
 * session, and then runs the flows for adding and replacing balloons, titles and props, filters,
 * transforms, export and saving. Loading runs from loadIntentImage through the resolution dialog
 * and decode task to onSelect and onLoadResult, which install the session layers in objects and
 * turn input on. The start*Edit methods open an EditorPanel in editMode and inflate a container
 * over the canvas. applyToolResult and the slide helpers then set pendingFlags, whose bits
 * onAnimationStart and onAnimationEnd read to lock the canvas, snapshot the container and commit
 * objects. inputEnabled blocks keys and touches during these animations, and the inputHandler,
 * editMode and container fields decide what the back key and the menus do.
 */
package com.ixrerel.picsayfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;

import unnamed.BackgroundTask;
import unnamed.FilterListItemClickListener;
import unnamed.EditorButtonListener;
import unnamed.HideListClickListener;
import unnamed.FilterRegistry;
import unnamed.Filter;
import unnamed.FilterPresetClickListener;
import unnamed.BitmapDecodeTask;
import unnamed.EditorSizeListener;
import unnamed.EditorOkListener;
import unnamed.TipCheckListener;
import unnamed.TransformLayer;
import unnamed.EditorHandler;
import unnamed.OptionClickListener;
import unnamed.MenuListAdapter;
import unnamed.MediaScanner;
import unnamed.EditorCanvas;
import unnamed.ResolutionDialogHelper;
import unnamed.CurveLayer;
import unnamed.FlipAnimation;
import unnamed.ShareTargetAdapter;
import unnamed.CropStraightenTool;
import unnamed.SelectionListener;
import unnamed.TextStyle;
import unnamed.IconListAdapter;
import unnamed.ImageRequest;
import unnamed.TaskState;
import unnamed.ImageSession;
import unnamed.BufferAccessInputStream;
import unnamed.TextLayer;
import unnamed.EditorPanel;
import unnamed.BitmapCache;
import unnamed.BalloonEditorDialog;
import unnamed.TextEdit;
import unnamed.FilterState;
import unnamed.ResizeDialog;
import unnamed.FontManager;
import unnamed.CategoryDialog;
import unnamed.DismissLayout;
import unnamed.AppHelpers;
import unnamed.PicElement;
import unnamed.TextShape;
import unnamed.EditorResetClickListener;
import unnamed.ShareTargetClickListener;

/**
 * The activity is its own dialog-dismiss listener, its own animation listener for canvas, panel
 * and list animations, and the SelectionListener that receives the chosen resolution in onSelect.
 */
public class Editor
	extends Activity
	implements
		DialogInterface.OnDismissListener,
		Animation.AnimationListener,
		SelectionListener
{
	/**
	 * Created lazily by saveRecentObjects. resetState stops it and drops its queued messages, and
	 * onDestroy stops it, releases the handler and clears it.
	 */
	public BitmapCache recentObjects;
	public EditorCanvas canvas;
	public Dialog dialog;
	public SharedPreferences prefs;
	/**
	 * One shared click handler for every row of the export list built in showExportMenu.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new ShareTargetClickListener(this);

	/**
	 * Output size in pixels. It is -1 while loadIntentImage waits for a resolution and after
	 * onDestroy, 0 after resetState, and set from the chosen size in onSelect; saveImage renders
	 * at this size.
	 */
	public int imageWidth;
	public int imageHeight;
	/**
	 * Canvas extents. New objects are clamped 10 from the sides and bottom and 12 from the top of
	 * this area, and findLeastCoveredCell splits it into a grid.
	 */
	public float viewWidth;
	public float viewHeight;
	/**
	 * Reset to -1 by startAnimation each time a canvas animation begins.
	 */
	public long lastAnimationTime;
	public float lastY;
	/**
	 * Set each time a layout is inflated into the canvas, and nulled by hideContainer or when
	 * onAnimationEnd commits a transition; the back key and onPrepareOptionsMenu both check it.
	 */
	public ViewGroup container;		// Container for menu views
	/**
	 * The open editing panel. Its flags value (2 to 7) is saved with the instance state and picks
	 * the commit branch in onAnimationEnd.
	 */
	public EditorPanel editMode;
	/**
	 * When non-null, this gets the back key before anything else, and onPrepareOptionsMenu shows
	 * no menu.
	 */
	public DismissLayout inputHandler;
	/**
	 * Path of the open session, saved with the instance state so that loadIntentImage can reopen
	 * the same session after a restart.
	 */
	String sessionId;
	/**
	 * Receives the numbered messages posted by this class, some at the front of the queue and some
	 * delayed.
	 */
	public Handler handler = new EditorHandler(this);
	/**
	 * Layer list of the open session. It is null until an image is loaded, which is what
	 * hasObjects tests.
	 */
	public ArrayList<PicElement> objects;
	/**
	 * Holds the resolution dialog helper while that dialog is open; onSelect clears it.
	 */
	public ResolutionDialogHelper imageLoader;

	/** True if the main canvas menu is open. */
	public boolean menuOpen = false;

	/** True if input processing is enabled. */
	boolean inputEnabled = false;

	/** True if the canvas accepts object commands. */
	public boolean menuEnabled = false;

	public final float[] matrixValues = new float[30];

	/**
	 * Bit set that describes the running animation. Zero means none, flipToView refuses to start
	 * while it is nonzero, and onAnimationEnd resets it to zero.
	 */
	public int pendingFlags = 0;

	static final int touchSlop = ViewConfiguration.getTouchSlop();
	/**
	 * Squared so that distance checks can compare squared lengths without a square root; a slop of
	 * 16 gives 256.
	 */
	public static final int touchSlopSquared = touchSlop * touchSlop;

	/**
	 * Screen bounds that dispatchTouchEvent clamps raw touch coordinates into; updateBounds fills
	 * them.
	 */
	private float minX, maxX, minY, maxY;

	/**
	 * Item id that opened the context menu for items 12 and 13; onContextMenuClosed resets it to
	 * -1.
	 */
	public int contextItemId = -1;
	/**
	 * Commits the session through setBusy every time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		setBusy(isFinishing());
	}

	/**
	 * Defaults carried from the last added balloon (style, shape type, text size) and title
	 * (style, size). startBalloonEdit and startTextEdit create them on first use, and
	 * applyToolResult updates them when an object is added.
	 */
	TextStyle defaultTransform;
	int defaultBalloonStyle;
	float balloonTextSize;
	TextStyle defaultTextTransform;
	float textSize;

	/**
	 * True once a session's layers are loaded; resetState and onDestroy set the list back to null.
	 */
	public boolean hasObjects()
	{
		return objects != null;
	}

	/**
	 * A value of -1 shows the no-storage toast, and values from 0 up to 5,999,999 show the
	 * low-space toast; any other value shows nothing. For example, 4,000,000 gives
	 * not_enough_space.
	 */
	public void showStorageError()
	{
		long freeSpace = AppHelpers.getFreeExternalStorage();

		String text = null;
		if (freeSpace == -1)
			text = getString(R.string.no_storage);
		else if (freeSpace >= 0 && freeSpace < 6000000)
			text = getString(R.string.not_enough_space);
		if (text != null)
			Toast.makeText(this, text, 5000).show();
	}

	/**
	 * Status 0 installs the decoded session and enables input and the menu; any other status
	 * finishes the activity. showStorageError runs in both cases.
	 */
	public void onLoadResult(int status)
	{
		final EditorCanvas canvasView = canvas;
		canvasView.clearCaption();
		if (status == 0)
		{
			this.sessionId = ImageSession.getSessionPath();
			this.objects = ImageSession.getLayers();
			inputEnabled = true;
			menuEnabled = true;

			{
				// Trigger onSizeChanged()
				int w = canvasView.getWidth();
				int h = canvasView.getHeight();
				canvasView.onSizeChanged(w, h, w, h);
				canvasView.invalidate();
			}
			recordLaunch();
			// Show the end-user license agreement
			if (MainApp.firstLaunch)
				startActivityForResult(new Intent().setClass(this, EULA.class), 100);
		} else
		{
			finish();
		}
		showStorageError();
	}

	/**
	 * Inflates a filter list over the canvas. Object mode lists FilterRegistry.defaultFilters and
	 * every other mode lists FilterRegistry.filterIds. A null clickListener gets a
	 * FilterListItemClickListener, and resultFlags becomes the slide direction passed to
	 * slideContent.
	 */
	public void showFilterList(int resultFlags, int mode, AdapterView.OnItemClickListener clickListener, Bitmap icon)
	{
		final boolean isImageMode = (mode == R.string.filter_mode_image);
		final int[] ids = (mode == R.string.filter_mode_object ?
			FilterRegistry.defaultFilters : FilterRegistry.filterIds);

		final ListView list;
		final LayoutInflater inflater = getLayoutInflater();
		final EditorCanvas canvasView = canvas;

		inflater.inflate(R.layout.filters_list, canvasView);

		container = (ViewGroup) findViewById(R.id.container);
		list = (ListView) findViewById(android.R.id.list);
		list.setBackgroundColor(list.getCacheColorHint());
		list.setAnimationCacheEnabled(false);
		list.setScrollingCacheEnabled(false);

		Bitmap iconSelected = null;
		if (canvasView.selectedIndex >= 0
			&& (isImageMode || ids == FilterRegistry.defaultFilters))
		{
			// Draws the selected object into a 48x48 thumbnail. Any Throwable, including running
			// out of memory, leaves the thumbnail null, and the list is shown without it.
			try
			{
				/* Make a thumbnail of the selected object */
				iconSelected = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_4444);
				final Canvas cb = new Canvas(iconSelected);
				canvasView.selected.drawWithContext(cb, this);
			} catch (Throwable ex)
			{
			}
		}
		// In object mode the icon that was passed in is replaced by the selection thumbnail.
		if (ids == FilterRegistry.defaultFilters)
			icon = iconSelected;

		// In image mode with an object selected, a header row names the selection. The second list
		// (list2) holds that object's presets, and showObjectFilters swaps between the two lists.
		if (isImageMode && canvasView.selectedIndex >= 0)
		{
			View group = (View) inflater.inflate(R.layout.icon_list_item, list, false);

			TextView textView = (TextView) group.findViewById(R.id.text1);
			textView.setText(R.string.filter_object_selected);

			ImageView iconView = (ImageView) group.findViewById(R.id.icon);
			iconView.setScaleType(ImageView.ScaleType.CENTER);
			if (iconSelected != null)
				iconView.setImageBitmap(iconSelected);

			list.addHeaderView(group, null, true);
		}

		list.setAdapter(new IconListAdapter(canvas, ids, icon));
		list.setOnItemClickListener((clickListener != null) ? clickListener :
			new FilterListItemClickListener(this, isImageMode)
		);
		list.requestFocus();

		final View cancelView = (View) findViewById(R.id.cancel);
		if (cancelView != null)
			cancelView.setOnClickListener(new EditorButtonListener(this));

		if (isImageMode && canvasView.selectedIndex >= 0)
		{
			View backView = (View) findViewById(R.id.back);
			if (backView != null)
				backView.setOnClickListener(new HideListClickListener(this));

			ListView list2 = (ListView) findViewById(R.id.list2);
			list2.setBackgroundColor(list2.getCacheColorHint());
			list2.setAnimationCacheEnabled(false);
			list2.setScrollingCacheEnabled(false);
			list2.setAdapter(new IconListAdapter(canvas, FilterRegistry.defaultFilters, iconSelected));
			list2.setOnItemClickListener(new FilterPresetClickListener(this));

			TextView title2 = (TextView) findViewById(R.id.title2);
			title2.setText(R.string.filter_object_selected);
		}
		else if (!isImageMode)
		{
			TextView title = (TextView) findViewById(R.id.title);
			title.setText(mode);
		}

		// Composite the layers
		if (isImageMode)
		{
			canvasView.showCompositeLayer();
		}

		slideContent(resultFlags);
	}

	/**
	 * A non-positive width or height finishes the activity. If no base bitmap exists yet, a decode
	 * task starts unless one is already set. Otherwise the image is imported into the session:
	 * status 0 calls onLoadResult(-1), which finishes; -1 shows a caption and posts message 6; any
	 * other status calls onLoadResult(0), which installs the session.
	 */
	@Override
	public void onSelect(int width, int height, ImageRequest request, Object inputStream)
	{
		// The dialog has closed, so neither reference is still needed.
		imageLoader = null;
		dialog = null;
		if (width > 0 && height > 0)
		{
			if (ImageSession.layerBitmaps[0] == null)
			{
				imageWidth = width;
				imageHeight = height;
				if (loadTask == null)
					loadTask = new BitmapDecodeTask(this, (InputStream) inputStream, request, null).execute(new Void[0]);
			} else
			{
				int status = ImageSession.importImage(this, ImageSession.layerBitmaps[0], request, width, height);
				if (status == 0)
					onLoadResult(-1);
				else if (status == -1)
				{
					canvas.setCaption(getString(R.string.progress_converting));
					handler.sendEmptyMessage(6);
				} else
					onLoadResult(0);
			}
		} else
		{
			finish();
		}
	}

	/**
	 * A zero result means the editor was cancelled: flags 0x20005 are set and the canvas
	 * transitions out. Otherwise the "added" cases build a new object at the touch point and the
	 * "replaced" cases copy the tool's properties onto the selected object. Each then animates
	 * from the editor's tool to that object, and onAnimationEnd commits it.
	 */
	public void applyToolResult(int mode, int result, Object tool1)
	{
		if (result != 0)
		{
			switch (mode)
			{
				case 2: /* Balloon added */
				{
					final TextShape tool = (TextShape) tool1;
					this.defaultBalloonStyle = tool.getShapeType();
					// Adding a balloon stores its shape, style and size as the defaults for the
					// next balloon.
					tool.saveStyle(this.defaultTransform);
					this.balloonTextSize = tool.fontSize();

					final EditorCanvas canvasView = canvas;

					TextShape outgoingObject = new TextShape();
					// Places the copy at the touch point and keeps it inside the 10 px side and
					// bottom margins and the 12 px top margin.
					outgoingObject.copyFrom(canvasView.downX, canvasView.downY, tool, 10, 12, viewWidth - 10, viewHeight - 10);

					// Bit 0x20000 makes onAnimationStart snapshot the container and lock the
					// canvas, and makes onAnimationEnd add or update the transition object. The
					// low bits are 3 here and 4 in the replace cases.
					pendingFlags = 0x00020003;
					canvasView.startReverseTransition(tool, outgoingObject);
					break;
				}

				case 3: /* Balloon replaced */
				{
					final TextShape tool = (TextShape) tool1;
					final EditorCanvas canvasView = canvas;
					final TextShape outgoingTool = (TextShape) canvasView.selected;

					// A new TextStyle receives the tool's style, and applyProperties moves it onto
					// the selected balloon together with text, size and shape.
					final TextStyle style = new TextStyle();

					tool.saveStyle(style);
					outgoingTool.applyProperties(
						tool.text, tool.fontSize(), tool.getShapeType(),
						style, true);

					pendingFlags = 0x00020004;
					canvasView.startReverseTransition(tool, outgoingTool);
					break;
				}

				case 4: /* Title added */
				{
					final TextLayer tool = (TextLayer) tool1;
					// Adding a title stores its style and size as the defaults for the next title.
					tool.exportStyle(defaultTextTransform);
					textSize = tool.getTextSize();
					final EditorCanvas canvasView = canvas;
					TextLayer outgoingObject = new TextLayer();
					outgoingObject.placeText(canvasView.downX, canvasView.downY,
							tool.text, textSize, defaultTextTransform);
					outgoingObject.keepWithin(10, 12, viewWidth - 10, viewHeight - 10);

					pendingFlags = 0x00020003;
					canvasView.startReverseTransition(tool, outgoingObject);
					break;
				}

				case 5: /* Title replaced */
				{
					final TextLayer tool = (TextLayer) tool1;
					final EditorCanvas canvasView = canvas;
					final TextLayer outgoingObj = (TextLayer) canvasView.selected;
					final TextStyle style = new TextStyle();
					tool.exportStyle(style);
					outgoingObj.update(tool.text, tool.getTextSize(), style);

					pendingFlags = 0x00020004;
					canvasView.startReverseTransition(tool, outgoingObj);
					break;
				}

				case 6: /* Prop added */
				{
					final CurveLayer tool = (CurveLayer) tool1;
					// Takes the larger of the prop's two extents. Half of the smaller view side
					// divided by that gives the scale, so a 200x100 prop on a 480x800 view gets
					// 0.5 * 480 / 200 = 1.2.
					float s = tool.posX < tool.posY ? tool.posY : tool.posX;

					s = viewWidth < viewHeight ?
							0.5f * viewWidth / s :
							0.5f * viewHeight / s;
					// Clamps the drop point to the margins; on a 480 wide view, downX 3 becomes 10
					// and downX 475 becomes 470.
					final float x = canvas.downX < 10 ? 10 : canvas.downX > viewWidth - 10 ? viewWidth - 10 : canvas.downX;
					final float y = canvas.downY < 12 ? 12 : canvas.downY > viewHeight - 10 ? viewHeight - 10 : canvas.downY;

					final CurveLayer outgoingObj = new CurveLayer();
					outgoingObj.copyFrom(tool);
					outgoingObj.setRect(x, y, s, 0);

					pendingFlags = 0x00020003;
					canvas.startReverseTransition(tool, outgoingObj);
					break;
				}

				case 7: /* Prop replaced */
				{
					final CurveLayer tool = (CurveLayer) tool1;
					CurveLayer outgoingTool = (CurveLayer) canvas.selected;

					// Replacing a prop copies the tool into the selected layer, so the layer keeps
					// its place in the list.
					outgoingTool.replaceWith(tool);
					pendingFlags = 0x00020003;
					canvas.startReverseTransition(tool, outgoingTool);
					break;
				}
			}
		} else
		{
			// Bit 0x20000 is still set on cancel, so onAnimationEnd runs its commit branch against
			// whatever transitionObject the canvas holds.
			pendingFlags = 0x00020005;
			canvas.beginTransitionOut();
		}
	}

	/**
	 * resultFlags becomes the panel mode, and the panel reports whether it is modal, that is,
	 * editing the selected balloon. With slideup the entry is animated; without it, as when
	 * restoring state, the canvas is only unlocked.
	 */
	public void startBalloonEdit(int resultFlags, boolean slideup)
	{
		final EditorCanvas canvasView = canvas;
		canvasView.dismissOverlay();
		menuEnabled = false;
		final BalloonEditorDialog editorView;

		editorView = new BalloonEditorDialog(this, resultFlags);
		this.editMode = editorView;
		// On first use the balloon defaults are a reset style, shape type 0 and size 16.
		if (this.defaultTransform == null)
		{
			this.defaultTransform = new TextStyle();
			this.defaultTransform.resetDefaults();
			this.defaultBalloonStyle = 0;
			this.balloonTextSize = 16;
		}

		TextShape tool;
		final boolean isModal = editorView.isModal();

		tool = new TextShape();
		if (isModal)
		{
			// When editing an existing balloon, the tool is a copy of the selected balloon's
			// shape, style, size and text, so changes stay off the canvas until they are
			// committed.
			TextShape source = (TextShape) canvasView.selected;

			tool.setShapeType(source.getShapeType());
			final TextStyle style = new TextStyle();
			source.saveStyle(style);
			tool.applyStyle(style);
			tool.setFontSize(source.fontSize());
			tool.text = source.text;
			// Keeps TextShape.lastMeasured pointing at the object being edited instead of the
			// original.
			if (source == TextShape.lastMeasured)
				TextShape.lastMeasured = tool;
		} else
		{
			tool.setShapeType(defaultBalloonStyle);
			tool.applyStyle(defaultTransform);
			tool.setFontSize(balloonTextSize);
			tool.text = getString(R.string.balloon_preview_text);
		}

		editorView.editor = tool;
		editorView.initViews(null);
		editorView.onResume();

		container = (ViewGroup) findViewById(R.id.container);

		if (isModal)
		{
			if (slideup)
			{
				canvasView.refreshSelection();

				final PicObjectView view = editorView.preview;
				view.overlay = null;

				// Target band for the selected balloon: full canvas width, from 43 to 187 (43 +
				// 144). Flag 0x10000 makes onAnimationEnd unlock the canvas and attach the tool to
				// the preview.
				tool.setRect(0, 43, canvasView.getWidth(), 43 + 144);
				pendingFlags = 0x00010000;
				canvasView.startTransition(canvasView.selected, tool);
			} else
			{
				setCanvasLocked(false);
			}
		} else if (slideup)
		{
			// A new balloon has no source object, so the panel grows from the touch point instead.
			canvasView.resetLayers();
			animateScaleIn();
		} else
		{
			setCanvasLocked(false);
		}
	}

	/**
	 * Entries match transformMenuIds by position. The resize and crop labels are stored negated,
	 * and MenuListAdapter reads that sign.
	 */
	private static final int transformMenuLabels[] =
	{
		-R.string.menu_resize,
		-R.string.menu_crop,
		R.string.flip,
		R.string.rotate,
	};

	private static final int transformMenuIds[] =
	{
		10,
		11,
		12,
		13,
	};

	public static int[] getTransformMenuIds()
	{
		return transformMenuIds;
	}

	// Display a dialog to request the type of transformation
	protected void showTransformDialog(int mode)
	{
		switch (mode)
		{
			case 2:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_transform);
				builder.setAdapter(new MenuListAdapter(this, transformMenuLabels), new OptionClickListener(this));

				AlertDialog dialog = builder.create();

				canvas.trackDialog(dialog);
				dialog.show();
				break;
			}
		}
	}

	/**
	 * Swaps the panel between its editor view and another view. While any animation is pending it
	 * does nothing. Animated, it runs a 500 ms accelerating flip of +90 degrees toward the editor
	 * view and -90 otherwise; flags 0x100008 make onAnimationStart snapshot the container, and
	 * onAnimationEnd posts message 4 with the flags. Without animation the views are swapped at
	 * once.
	 */
	public void flipToView(View newview, boolean animate)
	{
		if (pendingFlags != 0)
			return;

		EditorPanel panel = this.editMode;

		if (animate)
		{
			setCanvasLocked(true);
			int flags = 0x00100008;

			panel.panelView = newview;
			pendingFlags = flags;

			// The flip turns around the container centre at depth 210.
			float centerX = (float) container.getWidth() * 0.5f;
			float centerY = (float) container.getHeight() * 0.5f;
			float depth = 210f;
			Animation animation = new FlipAnimation(0, newview == panel.editorView ? 90.0f : -90.0f,
				centerX, centerY, depth, true);
			animation.setDuration(500);
			animation.setInterpolator(new AccelerateInterpolator());

			animation.setAnimationListener(this);
			startAnimation(animation);
		} else
		{
			View oldView = panel.overlayView;
			// When leaving the editor view, its focused child is stored in overlayView. The
			// previously stored view then gets focus, or the new view if none was stored, so focus
			// comes back when the user flips back.
			panel.overlayView = (panel.activeView == panel.editorView ? panel.activeView.findFocus() : null);
			panel.activeView.setVisibility(View.INVISIBLE);
			newview.setVisibility(View.VISIBLE);
			if (oldView != null)
				oldView.requestFocus();
			else
				newview.requestFocus();
			panel.activeView = newview;
		}
	}

	/**
	 * Gets a temporary bitmap the size of the canvas and stores its index in snapshotIndex, which
	 * onAnimationStart draws into. Using the canvas size as both object and parent size makes
	 * relative animation values refer to the canvas. The caller has already set the animation
	 * listener.
	 */
	public void startAnimation(Animation animation)
	{
		final EditorCanvas canvasView = canvas;
		final int width = canvasView.getWidth();
		final int height = canvasView.getHeight();

		canvasView.snapshotIndex = ImageSession.ensureTempBitmap(width, height);
		lastAnimationTime = -1;

		animation.initialize(width, height, width, height);
		EditorCanvas.getAnimTransform(canvasView).clear();

		EditorCanvas.setAnimation(canvasView, animation);
		animation.start();
		canvasView.invalidate();
	}

	/**
	 * A positive errorMessage shows an alert whose OK resets the editor. Otherwise the image is
	 * written as a JPEG into the session's picture directory. Any failure calls this method again
	 * with an error message, which takes the alert branch, so the recursion stops after one level.
	 */
	public void saveImage(String fileName, int errorMessage, boolean option)
	{
		String name = fileName == null ? ImageSession.newSessionName() : fileName;
		if (errorMessage > 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_dialog_alert);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(errorMessage);
			builder.setPositiveButton(R.string.ok, new EditorResetClickListener(this));
			builder.setNegativeButton(R.string.cancel, null);
			AlertDialog dialog = builder.create();
			canvas.trackDialog(dialog);
			dialog.show();
		} else
		{
			int error = 0;
			File file = null;
			File directory = ImageSession.getPicSayDir();
			if (!directory.isDirectory() && !directory.mkdirs())
				error = R.string.msg_picsave_general;
			if (error == 0)
			{
				// Pick a file name that is not taken yet
				for (file = new File(directory, name); file.exists(); file = new File(directory, name))
					name = "picsay-" + System.currentTimeMillis() + ".jpg";
				try
				{
					file.createNewFile();
				} catch (Exception ex)
				{
					error = R.string.msg_picsave_general;
				}
			}
			if (error == 0)
			{
				// Commits the session before rendering, so the render reads the current layers.
				ImageSession.commitSession(false);
				// Write to a temporary file first, then move it in place
				File tempFile = new File(file.getParent(), "image");
				FileOutputStream out = null;
				try
				{
					out = new FileOutputStream(tempFile);
					// Renders at the stored image size in ARGB_8888 and compresses at quality 90.
					// A false return from compress becomes an IOException, which takes the failure
					// path.
					if (!ImageSession.renderScaled(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
							.compress(Bitmap.CompressFormat.JPEG, 90, out))
						throw new IOException();
					try
					{
						out.close();
					} catch (IOException ex)
					{
					}
					out = null;
					// Removes the empty placeholder from createNewFile so that the rename can take
					// its name.
					file.delete();
					tempFile.renameTo(file);
					new MediaScanner(getApplicationContext(), file.getPath(), null).scan();
				} catch (Exception ex)
				{
					file.delete();
					error = R.string.msg_picsave_general;
				} finally
				{
					if (out != null)
					{
						try
						{
							out.close();
						} catch (IOException ex)
						{
						}
					}
					// Runs on every path; after a successful rename nothing is left under the
					// temporary name.
					tempFile.delete();
				}
			}
			if (error != 0)
			{
				// The storage state takes priority, so an unmounted card reports no-storage
				// whatever failed.
				saveImage(name, !"mounted".equals(Environment.getExternalStorageState()) ?
						R.string.msg_picsave_no_storage : error, false);
			} else
			{
				Toast.makeText(this,
						MessageFormat.format(getResources().getString(R.string.msg_picsaved), file.getPath()), 5000)
						.show();
				// A successful save shows the composite and slides the container out by one width.
				canvas.showCompositeLayer();
				hideContainer(1);
			}
		}
	}

	/**
	 * Switches between the main filter list and the selected object's presets. For show, from is 1
	 * and to is 0: back and title2 slide in from the right and fade in, while the title and main
	 * list slide out to the left. Hiding reverses each motion. Visibility is set at once, and the
	 * 500 ms animations play over it; list2's animation reports to onAnimationEnd.
	 */
	public void showObjectFilters(boolean show, boolean animate)
	{
		final View root = this.container;
		View backView = root.findViewById(R.id.back);
		View titleView = root.findViewById(R.id.title);
		TextView title2 = (TextView) root.findViewById(R.id.title2);
		ViewGroup list = (ViewGroup) root.findViewById(android.R.id.list);
		ViewGroup list2 = (ViewGroup) root.findViewById(R.id.list2);
		if (animate)
		{
			float from = show ? 1.0f : 0.0f;
			float to = 1.0f - from;

			TranslateAnimation backSlide = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_PARENT, from,
					TranslateAnimation.RELATIVE_TO_PARENT, to,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			AnimationSet backSet = new AnimationSet(true);
			backSet.addAnimation(backSlide);
			backSet.addAnimation(new AlphaAnimation(to, from));
			backSet.setDuration(500);
			backView.setAnimation(backSet);

			TranslateAnimation titleSlide = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_PARENT, -to,
					TranslateAnimation.RELATIVE_TO_PARENT, -from,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			titleSlide.setDuration(500);
			titleView.setAnimation(titleSlide);

			TranslateAnimation title2Slide = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_PARENT, from * 0.5f,
					TranslateAnimation.RELATIVE_TO_PARENT, to * 0.5f,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			AnimationSet title2Set = new AnimationSet(true);
			title2Set.addAnimation(title2Slide);
			title2Set.addAnimation(new AlphaAnimation(to, from));
			title2Set.setDuration(500);
			title2.setAnimation(title2Set);

			list.setAnimationCacheEnabled(false);
			TranslateAnimation listSlide = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, -to,
					TranslateAnimation.RELATIVE_TO_SELF, -from,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			listSlide.setDuration(500);
			list.setAnimation(listSlide);

			list2.setAnimationCacheEnabled(false);
			TranslateAnimation list2Slide = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, from,
					TranslateAnimation.RELATIVE_TO_SELF, to,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			list2Slide.setDuration(500);
			list2.setAnimation(list2Slide);
			list2Slide.setAnimationListener(this);
		}
		backView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		titleView.setVisibility(show ? View.GONE : View.VISIBLE);
		title2.setVisibility(show ? View.VISIBLE : View.GONE);
		list2.setVisibility(show ? View.VISIBLE : View.GONE);
		list.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	/**
	 * Turns input back on, then acts on the bits that started the animation. 0x20000 commits the
	 * transition object and closes the panel, 0x10000 unlocks the canvas and places the preview,
	 * and 0x40000 unlocks only. Low bits equal to 10 drop the snapshot, 0x100000 posts message 4,
	 * and any bit of 0xf000 updates the clip. pendingFlags is zero afterwards.
	 */
	@Override
	public void onAnimationEnd(Animation animation)
	{
		inputEnabled = true;
		final EditorCanvas canvasView = canvas;
		final int flags = pendingFlags;

		if ((flags & 0x20000) != 0)
		{
			final int type = this.editMode.flags;
			canvasView.nextLayer = canvasView.outgoingLayer;

			final PicElement object = canvasView.transitionObject;
			if (object != null)
			{
				// The committed object becomes the active object. Panel modes 2, 4 and 6 add it to
				// the layers; modes 3, 5 and 7 report a change at the selected index.
				object.reset();
				canvas.activeObject = object;
				switch (type)
				{
					case 2: // Balloon added
					case 4: // Title added
					case 6: // Prop added
					{
						canvasView.addObject(object);
						break;
					}

					case 3: // Balloon replaced
					case 5: // Title replaced
					case 7: // Prop replaced
					{
						canvasView.onObjectChanged(canvasView.selectedIndex);
						break;
					}
				}
			}

			// Cache the images of props
			int switchValue = type - 6;
			if (switchValue == 0 || switchValue == 1)
				saveRecentObjects();
			canvasView.outgoingLayer = -1;
			canvasView.transitionObject = null;
			canvasView.showSelection = true;
			if (canvasView.activeObject != null)
				canvasView.activeObject.setIndex(-1);
			// The panel container is removed from the canvas and both the container and editMode
			// are cleared before the menu is enabled again.
			canvasView.removeView(container);
			container = null;
			editMode = null;
			menuEnabled = true;
		} else if ((flags & 0x10000) != 0)
		{
			setCanvasLocked(false);

			EditorPanel panel = this.editMode;
			if (panel != null)
			{
				// For balloon mode 3 and title mode 5, computeOffset gives the preview's vertical
				// offset. The tool is moved up by that amount so that it draws in the preview's
				// own coordinates, and then it is attached as the preview overlay. Prop mode 7
				// instead starts the transition out.
				if (panel.flags == 3)
				{
					BalloonEditorDialog dialog = (BalloonEditorDialog) panel;
					TextShape tool = dialog.editor;
					PicObjectView preview = dialog.preview;
					int[] coords = new int[2];
					coords[0] = preview.getLeft();
					coords[1] = preview.getTop();
					panel.computeOffset(coords, preview);
					tool.moveAll(0, -coords[1]);
					preview.overlay = tool;
					preview.invalidate();
				} else if (panel.flags == 5)
				{
					TextEdit dialog = (TextEdit) panel;
					TextLayer tool = dialog.textLayer;
					PicObjectView preview = dialog.preview;
					int[] coords = new int[2];
					coords[0] = preview.getLeft();
					coords[1] = preview.getTop();
					panel.computeOffset(coords, preview);
					tool.translate2(0, -coords[1]);
					preview.overlay = tool;
					preview.invalidate();
				} else if (panel.flags == 7)
				{
					canvasView.beginTransitionOut();
				}
			}
		} else if ((flags & 0x40000) != 0)
		{
			setCanvasLocked(false);
		} else if ((pendingFlags & 0xfff) == 10)
		{
			/* Drop the snapshot and show the container again */
			canvas.snapshotIndex = -1;
			container.setVisibility(View.VISIBLE);
		}
		// The message goes to the front of the queue so it runs before any other queued work; arg1
		// carries the flags that ended.
		if ((flags & 0x00100000) != 0)
		{
			final Message message = this.handler.obtainMessage(4);
			message.arg1 = flags;
			this.handler.sendMessageAtFrontOfQueue(message);
		}
		if ((flags & 0x0000f000) != 0)
		{
			canvasView.updateClipRect();
		}
		pendingFlags = 0;
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	/**
	 * Turns input off for the whole animation. For the transition and slide bits, the container is
	 * drawn into the snapshot layer, when one exists, and the canvas is locked. Low bits 8 (the
	 * flip) assume startAnimation created the snapshot. Low bits 10 make the container visible
	 * just long enough to draw it, then hide it again so only the snapshot is seen while it moves.
	 */
	@Override
	public void onAnimationStart(Animation animation)
	{
		inputEnabled = false;
		if ((pendingFlags & 0x00020000) != 0)
		{
			if (canvas.snapshotIndex >= 0)
			{
				container.draw(ImageSession.layerCanvases[canvas.snapshotIndex]);
			}
			setCanvasLocked(true);
		} else if ((pendingFlags & 0x00010000) != 0)
		{
			if (canvas.snapshotIndex >= 0)
			{
				container.draw(ImageSession.layerCanvases[canvas.snapshotIndex]);
			}
			setCanvasLocked(true);
		} else
		{
			int i = pendingFlags & 0x00000fff;
			if (i == 8)
			{
				container.draw(ImageSession.layerCanvases[canvas.snapshotIndex]);
				setCanvasLocked(true);
			} else if (i == 10)
			{
				container.setVisibility(View.VISIBLE);
				container.draw(ImageSession.layerCanvases[canvas.snapshotIndex]);
				container.setVisibility(View.INVISIBLE);
			}
		}
	}

	// Update the bounds that touch events are clamped to, in screen coordinates.
	public void updateBounds()
	{
		// With an edge slop of 12 on a 320x480 display, x is clamped to 12..308 and y to 12..468.
		int margin = ViewConfiguration.getEdgeSlop();
		final Display display = getWindowManager().getDefaultDisplay();

		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		this.minX = margin;
		this.minY = margin;
		this.maxX = screenWidth - margin;
		this.maxY = screenHeight - margin;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		updateBounds();
		// Build.VERSION.SDK is a string. A parse failure leaves 0, so no message is posted.
		int sdkInt = 0;
		try
		{
			sdkInt = Integer.parseInt(Build.VERSION.SDK);
		} catch (Exception ex)
		{
		}

		// Removing any queued message 8 first keeps only the latest configuration. Message 8
		// carries the keyboardHidden and orientation values, and is posted only on SDK levels 1
		// and 2.
		handler.removeMessages(8);
		if (sdkInt == 1 || sdkInt == 2)
		{
			handler.sendMessage(handler.obtainMessage(8,
					newConfig.keyboardHidden, newConfig.orientation));
		}
	}

	/**
	 * Lists export targets: a header, a save row built from this activity's own info with the
	 * sdcard icon, then the handlers found for ACTION_SEND and ACTION_ATTACH_DATA on image/jpeg.
	 * The query rows are passed 1 and 2, and the save row carries specificIndex 0. The container
	 * then slides in by status widths.
	 */
	void showExportMenu(int status)
	{
		final ListView list;
		final LayoutInflater inflater = getLayoutInflater();

		inflater.inflate(R.layout.export_list, canvas);
		container = (ViewGroup) findViewById(R.id.container);
		// The share list is the whole layout, as the later export screen inflates it.
		list = (ListView) container;
		list.setBackgroundColor(list.getCacheColorHint());
		list.setAnimationCacheEnabled(false);
		list.setScrollingCacheEnabled(false);

		final ComponentName componentName = getComponentName();
		final ShareTargetAdapter adapter = new ShareTargetAdapter(this);
		adapter.addHeader(R.string.export_title);

		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.specificIndex = 0;
		try
		{
			// If the lookup fails, activityInfo stays null, and the row keeps its own icon and
			// label.
			resolveInfo.activityInfo = getPackageManager().getActivityInfo(componentName, 0);
		} catch (PackageManager.NameNotFoundException ex)
		{
		}
		resolveInfo.icon = R.drawable.sdcard;
		resolveInfo.labelRes = R.string.export_save;
		adapter.add(resolveInfo);

		final Intent prototype = new Intent();
		prototype.setType("image/jpeg");
		prototype.setAction(Intent.ACTION_SEND);
		adapter.addQueryResults("com.ixrerel.picsay", prototype, 1, R.string.export_share);
		prototype.setAction(Intent.ACTION_ATTACH_DATA);
		adapter.addQueryResults("com.ixrerel.picsay", prototype, 2, R.string.export_setas);
		list.setAdapter(adapter);
		list.setOnItemClickListener(itemClickListener);
		list.requestFocus();

		canvas.showCompositeLayer();
		slideContent(status);
	}

	/**
	 * Works like startBalloonEdit for titles. On first use the default is a reset style at size
	 * 30. A new title shows preview text, while editing copies the selected title's style, size
	 * and text into a separate TextLayer.
	 */
	public void startTextEdit(int mode, boolean slideup)
	{
		final EditorCanvas canvasView = canvas;
		canvasView.dismissOverlay();
		menuEnabled = false;

		final TextEdit editorView;

		editorView = new TextEdit(this, mode);
		this.editMode = editorView;
		if (this.defaultTextTransform == null)
		{
			this.defaultTextTransform = new TextStyle();
			this.defaultTextTransform.resetDefaults();
			this.textSize = 30;
		}

		TextLayer tool;
		final boolean isModal = editorView.isModal();

		tool = new TextLayer();
		if (isModal)
		{
			final TextLayer source = (TextLayer) canvasView.selected;
			final TextStyle style = new TextStyle();
			source.exportStyle(style);
			tool.applyStyle(style);
			tool.setTextSize(source.getTextSize());
			tool.text = source.text;
		} else
		{
			tool.applyStyle(this.defaultTextTransform);
			tool.setTextSize(this.textSize);
			tool.text = getString(R.string.title_preview_text);
		}

		editorView.textLayer = tool;
		editorView.initViews(null);
		editorView.onResume();

		container = (ViewGroup) findViewById(R.id.container);

		if (isModal)
		{
			if (slideup)
			{
				canvasView.refreshSelection();

				final PicObjectView view = editorView.preview;
				view.overlay = null;

				// The title preview band runs from 43 to 117 across the full canvas width.
				tool.setRect(0, 43, canvasView.getWidth(), 117);
				pendingFlags = 0x00010000;
				canvasView.startTransition(canvasView.selected, tool);
			} else
			{
				setCanvasLocked(false);
			}
		} else if (slideup)
		{
			canvasView.resetLayers();
			animateScaleIn();
		} else
		{
			setCanvasLocked(false);
		}
	}

	public void setCanvasLocked(boolean locked)
	{
		canvas.locked = locked;
	}

	/**
	 * Clears the editor for a new intent, in this order: stop the prop cache and drop its queued
	 * messages 57843 and 57844; remove the input panel; pause and drop the editing panel; remove
	 * the container without animation, or cancel an open tool; clear the session fields; reset the
	 * canvas. Input and the menu stay off until a new image loads.
	 */
	void resetState()
	{
		if (recentObjects != null)
		{
			recentObjects.stop(false);
			handler.removeMessages(57843);
			handler.removeMessages(57844);
		}
		if (inputHandler != null)
		{
			canvas.removePanel(false);
		}
		if (editMode != null)
		{
			editMode.onPause();
			editMode = null;
		}
		if (container != null)
			hideContainer(0);
		else if (canvas.tool != null)
			canvas.applyTool(false, true);
		sessionId = null;
		imageWidth = 0;
		imageHeight = 0;
		viewWidth = 0;
		viewHeight = 0;
		this.objects = null;
		inputEnabled = false;
		menuEnabled = false;
		canvas.reset2();
	}

	/**
	 * Reopens the panel saved under the dialog key before calling super.
	 * Activity.onRestoreInstanceState restores the view hierarchy, so the panel's views must
	 * already exist. The panel then restores its own state. A false slide flag only unlocks the
	 * canvas, without animation.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		int prop = 0;

		int i = prop = savedInstanceState.getInt("PicSay:dialog");
		if (i != 0)
		{
			switch (i)
			{
				case 2:
				case 3:
				{
					startBalloonEdit(prop, false);
					break;
				}

				case 4:
				case 5:
				{
					startTextEdit(prop, false);
					break;
				}

				case 6:
				case 7:
				{
					startMaskEdit(prop, false);
					break;
				}
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
		if (editMode != null)
			editMode.restoreState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data)
	{
		// Request 100 came from the first-launch agreement started in onLoadResult.
		if (request == 100)
			MainApp.onSetupResult(this, request, result, data);
		else if (result == RESULT_OK)
		{
			switch (request)
			{
				case 1: // Chooser
				{
					if (data != null && container != null)
					{
						final EditText text = (EditText) container.findViewById(R.id.text);
						if (text != null)
						{
							final String insertText = data.getStringExtra(Intent.EXTRA_TEXT);
							final Editable editor = text.getText();
							// After the swap, selectionEnd holds the lower offset and
							// selectionStart the higher. The returned text replaces that range,
							// with a space added when the character before it is not whitespace.
							// For example, inserting "world" with the cursor after "Hello" gives
							// "Hello world".
							int selectionEnd = text.getSelectionStart();
							int selectionStart = text.getSelectionEnd();
							if (selectionStart < selectionEnd)
							{
								int temp = selectionEnd;
								selectionEnd = selectionStart;
								selectionStart = temp;
							}
							editor.replace(selectionEnd, selectionStart, selectionEnd > 0 &&
									!Character.isWhitespace(editor.charAt(selectionEnd - 1)) ?
									" " + insertText : insertText);
						}
					}
					break;
				}

				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * Stores the session path, the canvas state once layers exist, and the open panel's mode under
	 * the dialog key along with its own state. loadIntentImage and onRestoreInstanceState read
	 * these keys back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (this.sessionId != null)
			outState.putString("PicSay:sessionId", this.sessionId);
		if (hasObjects())
			canvas.saveState(outState);

		if (editMode != null)
		{
			outState.putInt("PicSay:dialog", editMode.flags);
			editMode.saveState(outState);
		}
	}

	/**
	 * For each prop (CurveLayer) that has a picture or bitmap and a name, fills a cache entry with
	 * the name and color matrix. Another layer with the same name can supply its picture when the
	 * color matrices are equal, or else its bitmap. Entries without an image are inserted into the
	 * cache, and any successful insert cancels all pending cache work at the end. Entries that
	 * have an image are posted as message 57843 at the front of the queue.
	 */
	public void saveRecentObjects()
	{
		final ArrayList objects = this.objects;
		final int count = objects != null ? objects.size() : 0;
		boolean evict = false;
		for (int i = 0; i < count; ++i)
		{
			PicElement element = (PicElement) objects.get(i);
			if (!(element instanceof CurveLayer))
				continue;

			CurveLayer e = (CurveLayer) element;
			if (e.picture != null || e.bitmap != null)
			{
				String newLabel = e.name;
				if (newLabel != null)
				{
					BitmapCache cache = this.recentObjects;

					if (cache == null)
					{
						this.recentObjects = cache = new BitmapCache(getApplicationContext());
					}

					// The handler is attached to the cache only until the first insert succeeds.
					if (!evict)
						cache.setHandler(handler);

					FilterState entry = cache.obtain();
					entry.label = newLabel;
					entry.colorMatrix = e.colorMatrix;

					CurveLayer h = CurveLayer.findByName(newLabel, e);
					if (h != null)
					{
						if (h.picture != null)
						{
							if (AppHelpers.colorMatrixEquals(h.colorMatrix, entry.colorMatrix))
								entry.picture = h.picture;
						} else if (h.bitmap != null)
							entry.bitmap = h.bitmap;
					}

					if (entry.picture == null && entry.bitmap == null)
					{
						if (cache.insert(entry))
							evict = true;
					} else
					{
						final Message message = handler.obtainMessage(57843, entry);
						if (message != null)
							handler.sendMessageAtFrontOfQueue(message);
					}
				}
			}
		}
		if (evict)
			recentObjects.cancelAll();
	}

	/**
	 * Called from onPause and exitEditor; both commit the session before the activity may end.
	 */
	void setBusy(boolean status)
	{
		ImageSession.commitSession(false);
	}

	/**
	 * Opens the prop panel. When editing a selected prop, the touch point moves to that prop's
	 * centre, so animateScaleIn grows the panel out of it. A new prop grows from the touch point
	 * set by the caller.
	 */
	public void startMaskEdit(int mode, boolean slideUp)
	{
		final EditorCanvas canvasView = canvas;
		canvasView.dismissOverlay();
		menuEnabled = false;

		final EditorPanel editor;
		editor = new CategoryDialog(this, mode);
		this.editMode = editor;
		final boolean isModal = editor.isModal();

		editor.initViews(null);
		editor.onResume();
		container = (ViewGroup) findViewById(R.id.container);

		if (isModal)
		{
			final CurveLayer editedObject = (CurveLayer) canvasView.selected;
			if (slideUp)
			{
				canvasView.refreshSelection();
				final float[] point = ((TransformLayer) canvasView.selected).getCenter();
				canvasView.downX = point[0];
				canvasView.downY = point[1];
				animateScaleIn();
			} else
			{
				setCanvasLocked(false);
			}
		} else if (slideUp)
		{
			canvasView.resetLayers();
			animateScaleIn();
		} else
			setCanvasLocked(false);
	}

	/**
	 * The listener is detached before dismissing so that onDismiss does not run for this
	 * dismissal.
	 */
	private synchronized void dismissDialog()
	{
		if (dialog != null)
		{
			dialog.setOnDismissListener(null);
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * A nonzero flags value slides the container sideways by that many of its own widths in
	 * |flags| * 250 ms; 1 moves it one width to the right in 250 ms. The canvas is locked, and the
	 * container is removed and forgotten in every case.
	 */
	public void hideContainer(int flags)
	{
		if (flags != 0)
		{
			TranslateAnimation translate = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, flags,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			translate.setDuration(Math.abs(flags * 250));
			// A start time of -1 is Animation.START_ON_FIRST_FRAME, so the clock starts when the
			// first frame is drawn.
			translate.setStartTime(-1);
			container.setAnimation(translate);
			container.invalidate();
		}
		setCanvasLocked(true);
		canvas.removeView(container);
		container = null;
	}

	/**
	 * Starts the container direction widths to the side and slides it to rest in |direction| * 250
	 * ms. Flag 0x10000 makes onAnimationEnd unlock the canvas. A direction of 0 unlocks at once.
	 */
	void slideContent(int direction)
	{
		canvas.dismissOverlay();
		if (direction != 0)
		{
			TranslateAnimation translate = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, direction,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0
			);
			this.pendingFlags = 0x10000;
			translate.setAnimationListener(this);
			translate.setDuration(Math.abs(direction * 250));
			translate.setStartTime(-1);
			this.container.setAnimation(translate);
			this.container.invalidate();
		} else
		{
			setCanvasLocked(false);
		}
	}

	void animateScaleIn()
	{
		final EditorCanvas canvasView = canvas;
		// Converts the touch point from view to canvas coordinates through zoom and offset, so the
		// panel grows from 10% to full size out of the point that was touched, over 500 ms.
		float pivotX = canvasView.downX / canvasView.zoom + canvasView.offsetX;
		float pivotY = canvasView.downY / canvasView.zoom + canvasView.offsetY;
		ScaleAnimation animation = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, pivotX, pivotY);
		animation.setDuration(500);
		pendingFlags = 0x00010003;
		startAnimation(animation);
	}

	/* Pick an area with the least amount of content in it */
	int findLeastCoveredCell(int N, int M)
	{
		final ArrayList objects = this.objects;
		int count = objects.size();
		if (count == 0)
		{
			return 0;
		}

		final int cellCount = N * M;
		final int[] areas = new int[cellCount];

		final int sliceW = (int) viewWidth / M;
		final int sliceH = (int) viewHeight / N;
		final int sliceArea = sliceW * sliceH;

		for (int i = 0; i < cellCount; ++i)
			areas[i] = sliceArea;

		final RectF rect = new RectF();
		for (int i = 0; i < count; ++i)
		{
			PicElement e = (PicElement) objects.get(i);
			if (e instanceof CurveLayer)
				continue;

			if (e instanceof TextShape)
			{
				// A balloon's box is taken from its centre and its posX and posY extents; other
				// objects report their mapped bounds.
				rect.left = ((TextShape) e).centerX - 0.5f * e.posX;
				rect.top = ((TextShape) e).centerY - 0.5f * e.posY;
				rect.right = rect.left + e.posX;
				rect.bottom = rect.top + e.posY;
			} else
				e.mapBounds(rect);

			int x1 = (int) rect.left;
			int y1 = (int) rect.top;
			int x2 = (int) rect.right;
			int y2 = (int) rect.bottom;

			// Cell ranges are clamped to the grid so that objects partly off the view only touch
			// real cells. The upper limit rounds up, so y2 = 200 with sliceH 240 gives lastY = 1.
			int firstY = y1 / sliceH;
			if (firstY < 0)
				firstY = 0;
			int lastY = (y2 + sliceH - 1) / sliceH;
			if (lastY > N)
				lastY = N;

			int firstX = x1 / sliceW;
			if (firstX < 0)
				firstX = 0;
			int lastX = (x2 + sliceW - 1) / sliceW;
			if (lastX > M)
				lastX = M;

			int cellTop = firstY * sliceH;
			int cellBottom = cellTop + sliceH;
			for (int y = firstY; y < lastY; ++y)
			{
				int cellLeft = firstX * sliceW;
				int cellRight = cellLeft + sliceW;
				for (int x = firstX; x < lastX; ++x)
				{
					int left, top, right, bottom;

					if (x1 < cellRight && x2 > cellLeft &&
						y1 < cellBottom && y2 > cellTop)
					{
						left = x1 < cellLeft ? cellLeft : x1;
						right = x2 > cellRight ? cellRight : x2;
						top = y1 < cellTop ? cellTop : y1;
						bottom = y2 > cellBottom ? cellBottom : y2;
						int area = (right - left) * (bottom - top);
						areas[y * M + x] -= area;
					}
					cellLeft = cellRight;
					cellRight += sliceW;
				}
				cellTop = cellBottom;
				cellBottom += sliceH;
			}
		}
		int index;
		// The first and last cells are compared first. A middle cell wins only when it is strictly
		// larger, so ties go to cell 0, or to the last cell if it beats cell 0.
		index = (areas[cellCount - 1] > areas[0]) ? cellCount - 1 : 0;
		for (int i = 1; i < cellCount - 1; ++i)
		{
			if (areas[i] > areas[index])
				index = i;
		}
		return index;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Key events are consumed and dropped while input is off, that is, during animations and
		// before an image is loaded.
		if (!inputEnabled)
			return true;

		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		if (!inputEnabled)
			return true;

		// Keep the touch point inside the edge slop
		float x = event.getRawX();
		// A raw x of 5 with minX 12 gives dx = +7, and offsetLocation shifts the event by that
		// amount.
		float x2 = x < minX ? minX : (x > maxX ? maxX : x);
		float dx = x2 - x;
		float y = event.getRawY();
		float y2 = y > maxY ? maxY : (y < minY ? minY : y);
		float dy = y2 - y;

		if (dx != 0 || dy != 0)
		{
			event.offsetLocation(dx, dy);
		}
		boolean result = super.dispatchTouchEvent(event);
		// While the canvas shows an overlay, lifting or cancelling a touch schedules message 7
		// five seconds later, and a new touch cancels it. So the message fires only after five
		// seconds without touching.
		if (canvas.overlay != null)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				{
					handler.sendEmptyMessageDelayed(7, 5000);
					break;
				}

				case MotionEvent.ACTION_DOWN:
				{
					handler.removeMessages(7);
					break;
				}
			}
		}
		return result;
	}

	public void exitEditor()
	{
		setBusy(true);
		finish();
	}

	/**
	 * Returns false when there is nothing to load. A session path saved in the bundle comes first;
	 * then an ACTION_SEND stream extra, as a Uri or String, which is also written back as the
	 * intent data; then the intent data. A file-scheme URI is treated as a session path and
	 * reopened directly. Any other URI starts a new session: its bounds are read, then the
	 * resolution dialog opens.
	 */
	boolean loadIntentImage(Bundle outState)
	{
		final Intent intent = getIntent();
		Uri uri = null;
		String sessionPath = null;
		if (outState != null)
			sessionPath = outState.getString("PicSay:sessionId");
		if (sessionPath == null)
		{
			if (Intent.ACTION_SEND.equals(intent.getAction()))
			{
				Bundle extras = intent.getExtras();
				Object attachment = extras.get(Intent.EXTRA_STREAM);
				if (attachment != null)
				{
					if (attachment instanceof Uri)
						uri = (Uri) attachment;
					else if (attachment instanceof String)
						uri = Uri.parse((String) attachment);
				}
			}

			if (uri == null)
				uri = intent.getData();
			else
				intent.setData(uri);

			if (uri == null)
				return false;

			if ("file".equalsIgnoreCase(uri.getScheme()))
				sessionPath = uri.getPath();
		}
		if (sessionPath != null)
		{
			// Resume session
			if (!ImageSession.openSession(sessionPath, true))
				return false;

			this.sessionId = ImageSession.getSessionPath();
			this.objects = ImageSession.getLayers();
			this.inputEnabled = true;
			this.menuEnabled = true;
			if (outState != null)
				canvas.restoreState(outState);
			recordLaunch();
		} else
		{
			ImageSession.resetSession(true);
			ContentResolver resolver = this.getContentResolver();
			// The stream gets a 0x10000-byte buffer so that it can be rewound after the bounds
			// pass. If reset fails, the stream is closed and the URI reopened from the start.
			int leaseSize = 0x10000;
			{
				InputStream inputStream = null;
				ImageRequest request = new ImageRequest();
				request.uri = uri;
				final BitmapFactory.Options options = new BitmapFactory.Options();
				request.options = options;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inDither = false;
				try
				{
					inputStream = resolver.openInputStream(uri);
					/* Buffer the stream so it can be rewound after reading the bounds */
					inputStream = new BufferAccessInputStream(inputStream, leaseSize);

					// With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight
					// and does not allocate pixels.
					options.inJustDecodeBounds = true;
					options.inTempStorage = new byte[8192];
					BitmapFactory.decodeStream(inputStream, null, options);
					try
					{
						inputStream.reset();
					} catch (IOException ex2)
					{
						try
						{
							inputStream.close();
						} catch (IOException ex3)
						{
						}
						inputStream = resolver.openInputStream(uri);
					}
				} catch (Throwable ex)
				{
				}
				// Any failure above leaves the bounds unfilled, so this check closes the stream
				// and reports failure.
				if (options.outWidth <= 0 || options.outHeight <= 0)
				{
					try
					{
						if (inputStream != null)
							inputStream.close();
					} catch (IOException ex)
					{
					}
					return false;
				}
				options.inJustDecodeBounds = false;
				// The size stays -1 until onSelect receives the chosen resolution. Clearing
				// loadTask lets onSelect start a decode if none is running.
				loadTask = null;
				imageWidth = -1;
				imageHeight = -1;
				final ResolutionDialogHelper helper = new ResolutionDialogHelper(this);
				this.dialog = helper.showResolutionDialog(request, false, this, inputStream);
				if (this.dialog != null)
				{
					this.imageLoader = helper;
					loadTask = new BitmapDecodeTask(this, inputStream, request, null).execute(new Void[0]);
				}
			}
		}
		return true;
	}

	@Override
	protected void onDestroy()
	{
		/* Cancel any dialogs */
		dismissDialog();

		// Each step here releases something another part holds: the dialog, the prop cache and its
		// handler, a running decode, the session, and static caches shared by every instance.
		// onCreate rebuilds fontManager.
		this.imageWidth = -1;
		this.imageHeight = -1;

		if (recentObjects != null)
		{
			recentObjects.stop(true);
			recentObjects.releaseHandler(handler);
			recentObjects = null;
		}

		// Cancel the running decode task
		BackgroundTask task = loadTask;
		if (task != null && (task.getStatus() == TaskState.RUNNING))
		{
			task.cancel(true);
		}

		ImageSession.resetSession(false);

		objects = null;
		BalloonEditorDialog.balloonStyles = null;
		TextEdit.styles = null;
		PicElement.fontManager = null;

		super.onDestroy();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Forgets the dialog once it has been dismissed, so dismissDialog does not dismiss it
		// again.
		if (this.dialog != null)
		{
			this.dialog.setOnDismissListener(null);
			this.dialog = null;
		}
	}

	/**
	 * Static entry point to the private insertBitmap. Its mode argument becomes the JPEG quality.
	 */
	public static Uri insertBitmapFor(Editor activity, Bitmap finalImage, int mode, boolean external, boolean jpeg)
	{
		return activity.insertBitmap(finalImage, mode, external, jpeg);
	}

	/**
	 * Static and volatile, so every instance and thread sees the latest decode task. onSelect
	 * starts a decode only when it is null, and onDestroy cancels it while it runs.
	 */
	private static volatile BackgroundTask loadTask;

	public static BackgroundTask getLoadTask()
	{
		return loadTask;
	}

	public static BackgroundTask setLoadTask(BackgroundTask t)
	{
		return loadTask = t;
	}

	// Insert the bitmap through the picture provider and return its URI, or null on failure.
	private Uri insertBitmap(Bitmap finalImage, int quality, boolean external, boolean jpeg)
	{
		// Inserts an empty row into the external or internal picture provider, then writes the
		// JPEG through the returned URI. A failed write deletes the row and returns null.
		// closeQuietly in the finally block also runs on that early return.
		ContentResolver resolver = getContentResolver();
		ContentValues cv = new ContentValues();
		Uri uri = resolver.insert(external ?
			PictureProvider.EXTERNAL_URI :
			PictureProvider.INTERNAL_URI, cv);

		if (uri != null)
		{
			OutputStream out = null;
			try
			{
				out = resolver.openOutputStream(uri);
				if (!finalImage.compress(Bitmap.CompressFormat.JPEG, quality, out))
					throw new IOException();
			}
			catch (Exception ex)
			{
				// Remove the entry rather than leave a fragment
				resolver.delete(uri, null, null);
				return null;
			}
			finally
			{
				AppHelpers.closeQuietly(out);
			}
		}
		return uri;
	}

	/**
	 * Increments the launch counter and sets the show-recent flag; commit writes both
	 * synchronously.
	 */
	public void recordLaunch()
	{
		final SharedPreferences prefs = this.prefs;
		int count = prefs.getInt("pref_count", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_count", count + 1);
		editor.putBoolean("pref_showrecent", true);
		editor.commit();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Commits and resets the current session and the activity state before setIntent.
		// loadIntentImage reads getIntent, so it has to see the new intent.
		super.onNewIntent(intent);
		ImageSession.commitSession(false);
		ImageSession.resetSession(true);
		resetState();
		setIntent(intent);
		if (!loadIntentImage(null))
			finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
		Context context = getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Resources resources = context.getResources();
		// The handle bitmaps and balloon paths are static, loaded once per process and guarded by
		// balloonBitmap being null.
		if (PicElement.balloonBitmap == null)
		{
			PicElement.balloonBitmap = BitmapFactory.decodeResource(resources, R.drawable.handle_scale);
			PicElement.maskBitmap = BitmapFactory.decodeResource(resources, R.drawable.handle_move);
			PicElement.shadowBitmap = BitmapFactory.decodeResource(resources, R.drawable.handle_rotate);
			PicElement.highlightBitmap = BitmapFactory.decodeResource(resources, R.drawable.handle_dot);
			PicElement.borderPaint = new Paint();
			TextShape.s_shout = PicElement.loadPath(getResources(), R.raw.balloon_scream);
			TextShape.s_puff = PicElement.loadPath(getResources(), R.raw.balloon_thought);
		}
		if (PicElement.fontManager == null)
			PicElement.fontManager = new FontManager(context);

		canvas = new EditorCanvas(this, this);
		setContentView(canvas);
		canvas.setId(R.id.main);
		// Unless the preference is false, 1024 (WindowManager.LayoutParams.FLAG_FULLSCREEN) hides
		// the status bar.
		if (prefs.getBoolean("pref_hidestatusbar", true))
			getWindow().setFlags(1024, 1024);
		if (!loadIntentImage(savedInstanceState))
			finish();
		else
			showStorageError();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Items 101 to 107 belong to group 100. onOptionsItemSelected subtracts the group id, so
		// 104 becomes index 4, the image filter list.
		menu.add(100, 101, 0, R.string.add_wordballoon).setIcon(R.drawable.ic_menu_balloon).setShortcut('1', 'b');
		menu.add(100, 102, 0, R.string.add_title).setIcon(R.drawable.ic_menu_title).setShortcut('2', 't');
		menu.add(100, 103, 0, R.string.add_prop).setIcon(R.drawable.ic_menu_props).setShortcut('3', 'p');
		menu.add(100, 104, 0, R.string.add_filters).setIcon(R.drawable.ic_menu_filters).setShortcut('4', 'e');
		menu.add(100, 105, 0, R.string.menu_share).setIcon(android.R.drawable.ic_menu_share);
		menu.add(100, 106, 0, R.string.menu_delete_objects);
		menu.add(100, 107, 0, R.string.menu_transform);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is handled once per press, by the first of: the input panel, the editing
		// panel, the container (the main filter list is shown again if the preset list is visible,
		// otherwise the container slides out), cancelling the open tool, or leaving the editor.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			if (inputHandler != null)
				inputHandler.onKeyDown(keyCode, event);
			else if (editMode != null)
				editMode.onKey(keyCode, event);
			else if (container != null)
			{
				View list2 = container.findViewById(R.id.list2);
				if (list2 != null && list2.getVisibility() == View.VISIBLE)
					showObjectFilters(false, true);
				else
					hideContainer(1);
			} else if (canvas.tool != null)
				canvas.applyTool(false, false);
			else
				exitEditor();
			return true;
		}
		// Other keys go to the editing panel first, and to the default handling only if the panel
		// does not use them.
		return editMode != null && editMode.onKey(keyCode, event) ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		int mode = 0;
		if (editMode != null)
			mode = editMode.flags;
		// Drops the balloon and title style caches unless the open panel is using them, meaning
		// modes 2 and 3 for balloons or 4 and 5 for titles.
		if (BalloonEditorDialog.balloonStyles != null && mode != 2 && mode != 3)
			BalloonEditorDialog.balloonStyles = null;
		if (TextEdit.styles != null && mode != 4 && mode != 5)
			TextEdit.styles = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int groupId = item.getGroupId();
		// The index is the item id minus the group id, so every group numbers its items from 1.
		int groupIndex = item.getItemId() - groupId;
		final EditorCanvas canvasView = this.canvas;
		long now = System.currentTimeMillis();

		if (groupId == 100)
		{
			switch (groupIndex)
			{
				case 1:
				{
					// When the menu is not open, the balloon is placed by the emptiest cell of a
					// 3x3 grid. Row 0 maps to the top edge, row 1 to the middle and row 2 to the
					// bottom edge; with a view height of 600, rows give 0, 300 and 600. Columns
					// work the same way, and applyToolResult later clamps the point into the
					// margins.
					if (!menuOpen)
					{
						// Place the balloon in the emptiest cell of a 3x3 grid
						int cell = findLeastCoveredCell(3, 3);
						int row = cell / 3;
						int column = cell - row * 3;
						float cellHeight = viewHeight / 3.0f;
						canvas.downY = row * cellHeight;
						if (row > 0)
						{
							if (row >= 2)
								canvas.downY += cellHeight;
							else
								canvas.downY += cellHeight * 0.5f;
						}
						float cellWidth = viewWidth / 3.0f;
						canvas.downX = column * cellWidth;
						if (column > 0)
						{
							if (column >= 2)
								canvas.downX += cellWidth;
							else
								canvas.downX += cellWidth * 0.5f;
						}
					}
					startBalloonEdit(2, true);
					break;
				}

				case 2:
				{
					// Row 0 maps to the top, rows 1 to 5 to the middle of their row, and row 6 to
					// the bottom edge; on a 700 high view, row 3 gives 350. The title is centred
					// horizontally.
					if (!menuOpen)
					{
						// Place the title in the emptiest of seven rows
						int row = findLeastCoveredCell(7, 1);
						float cellHeight = viewHeight / 7.0f;
						canvas.downY = row * cellHeight;
						if (row > 0)
						{
							if (row >= 6)
								canvas.downY += cellHeight;
							else
								canvas.downY += cellHeight * 0.5f;
						}
						canvas.downX = viewWidth * 0.5f;
					}
					startTextEdit(4, true);
					break;
				}

				case 3:
				{
					if (!menuOpen)
					{
						canvasView.downX = viewWidth * 0.5f;
						canvasView.downY = viewHeight * 0.5f;
					}
					startMaskEdit(6, true);
					break;
				}

				case 4:
					showFilterList(1, R.string.filter_mode_image, null, null);
					break;

				case 5:
					showExportMenu(1);
					break;

				case 6:
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.title_dialog_alert);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setMessage(R.string.msg_delete_objects_warning);
					builder.setPositiveButton(R.string.ok, new EditorOkListener(this));
					builder.setNegativeButton(R.string.cancel, null);
					AlertDialog dialog = builder.create();
					canvas.trackDialog(dialog);
					dialog.show();
					break;
				}

				case 7:
					showTransformDialog(2);
					break;

				default:
					return false;
			}
		} else if (groupId == 500)
		{
			// Group 500 drives the open filter tool: 1 applies, 2 cancels, 3 reverts, 4 and 5 undo
			// and redo when possible, and any other index is passed to the tool. The top bar is
			// refreshed after every change.
			Filter tool = canvasView.tool;
			switch (groupIndex)
			{
				case 1:
					canvasView.applyTool(true, false);
					break;

				case 2:
					canvasView.applyTool(false, false);
					break;

				case 3:
					tool.resetToOriginal();
					canvasView.refreshTopBar();
					break;

				case 4:
					if (tool.canUndo())
					{
						tool.undo();
						canvasView.refreshTopBar();
					}
					break;

				case 5:
					if (tool.canRedo())
					{
						tool.redo();
						canvasView.refreshTopBar();
					}
					break;

				default:
					tool.onSelectIndex(groupIndex);
					canvasView.refreshTopBar();
					break;
			}
			return true;
		} else if (groupId == 800)
		{
			return editMode.onAction(groupIndex);
		} else if (groupId == 900)
		{
			switch (groupIndex)
			{
				case 10:
				{
					// Resize opens only while MenuListAdapter.enabled is false, no help preference
					// is stored, and the clock is at or before the fixed cutoff. Otherwise it sets
					// the flag and shows the tip dialog; crop below uses the same rule.
					if (!MenuListAdapter.enabled && !prefs.contains("pref_help") && now <= 1246792874156L)
					{
						dialog = new ResizeDialog(this).createDialog(R.string.dialog_resize, 2,
								new EditorSizeListener(this), imageWidth, imageHeight, 0);
						dialog.show();
						break;
					}
					MenuListAdapter.enabled = true;
					canvas.showTipDialog();
					break;
				}

				case 11:
				{
					if (!MenuListAdapter.enabled && !prefs.contains("pref_help") && now <= 1246792874947L)
					{
						canvasView.openTool(new CropStraightenTool(), true, 250, true);
						break;
					}
					MenuListAdapter.enabled = true;
					canvas.showTipDialog();
					break;
				}

				case 12:
				case 13:
				{
					// Flip and rotate open a context menu on the canvas; contextItemId records
					// which item opened it.
					contextItemId = item.getItemId();
					openContextMenu(canvasView);
					break;
				}

				default:
				{
					switch (groupIndex)
					{
						case 3:
							// Indexes 3, 4 and 7 flip the whole image horizontally, vertically or
							// both. Indexes 6 and 8 rotate it by -1 or +1 steps (groupIndex - 7).
							ImageSession.flipImage(true, false);
							canvasView.resetLayers();
							break;

						case 4:
							ImageSession.flipImage(false, true);
							canvasView.resetLayers();
							break;

						case 6:
						case 8:
						{
							ImageSession.rotateImage(groupIndex - 7);
							int selectedIndex = canvasView.selectedIndex;
							// After a rotation the canvas is reset with the selection kept, and it
							// lays out again at its own size to fit the new orientation.
							canvasView.reset2();
							canvasView.selectedIndex = selectedIndex;
							int width = canvasView.getWidth();
							int height = canvasView.getHeight();
							canvasView.onSizeChanged(width, height, width, height);
							break;
						}

						case 7:
							ImageSession.flipImage(true, true);
							canvasView.resetLayers();
							break;

						default:
							break;
					}
					// Every group 900 action that reaches this point commits the session with true
					// and redraws.
					ImageSession.commitSession(true);
					canvasView.invalidate();
					break;
				}
			}
			return true;
		}
		return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu)
	{
		menuOpen = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// No menu is shown while input is off or an input panel is open.
		if (!inputEnabled)
			return false;
		if (inputHandler != null)
			return false;

		// Group 500 is rebuilt on every call: the old items are removed when the cancel item (502)
		// exists, and then the tool adds its own items again.
		if (menu.findItem(502) != null)
			menu.removeGroup(500);

		final Filter tool = canvas.tool;
		boolean showMain;
		if (tool != null)
		{
			MenuItem revertItem = menu.add(500, 503, 2000, R.string.revert).setIcon(R.drawable.ic_menu_revert);
			menu.add(500, 502, 2005, R.string.cancel).setIcon(R.drawable.ic_menu_cancel);
			tool.onPrepareMenu(menu, 500, true);
			if (revertItem != null)
			{
				// Revert is enabled only when the tool has a saved value. It reads "revert" while
				// the tool is changed and "unrevert" otherwise.
				if (tool.hasSavedValue())
				{
					revertItem.setEnabled(true);
					if (tool.isChanged())
						revertItem.setTitle(R.string.revert).setIcon(R.drawable.ic_menu_revert);
					else
						revertItem.setTitle(R.string.unrevert).setIcon(R.drawable.ic_menu_unrevert);
				} else
				{
					revertItem.setIcon(R.drawable.ic_menu_revert).setEnabled(false);
				}
			}
			showMain = false;
		} else
		{
			showMain = true;
		}

		if (menu.findItem(801) != null)
			menu.removeGroup(800);

		// An open panel fills group 800 and may veto the menu; either a tool or a panel hides the
		// main group.
		final EditorPanel panel = this.editMode;
		if (panel != null)
		{
			panel.onCreateMenu(menu, 800);
			if (!panel.onPrepareMenu(menu, 800))
				return false;
			showMain = false;
		}

		if (showMain)
		{
			// The main menu is hidden while a container covers the canvas, and "delete objects" is
			// enabled only when layers exist.
			if (container != null)
				return false;
			menu.findItem(106).setEnabled(objects.size() > 0);
		}
		menu.setGroupVisible(100, showMain);
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int groupId = item.getGroupId();
		int groupIndex = item.getItemId() - groupId;
		final EditorCanvas canvasView = this.canvas;

		// Group 200 edits, deletes or filters the selected object. Group 300 changes its stacking
		// by the layer count (to the top or bottom) or by one step. Both groups are ignored while
		// the menu is disabled.
		if (groupId == 200)
		{
			if (menuEnabled)
			{
				switch (groupIndex)
				{
					case 1:
						canvasView.openEditorForSelected();
						break;
	
					case 2:
						canvasView.deleteSelected();
						break;
	
					case 3:
						showFilterList(1, R.string.filter_mode_object, null, null);
						break;
				}
			}
			return true;
		} else if (groupId == 300)
		{
			if (menuEnabled)
			{
				switch (groupIndex)
				{
					case 1:
						canvasView.changeZOrder(objects.size());
						break;

					case 2:
						canvasView.changeZOrder(1);
						break;

					case 3:
						canvasView.changeZOrder(-1);
						break;

					case 4:
						canvasView.changeZOrder(-objects.size());
						break;
				}
			}
			return true;
		} else if (groupId == 400)
		{
			if (menuEnabled && canvasView.selectedIndex >= 0 && canvasView.selected instanceof TransformLayer)
			{
				TransformLayer selected = (TransformLayer) canvasView.selected;
				if (groupIndex != 12 && groupIndex != 13)
				{
					if (groupIndex == 1)
					{
						// Cycles mode2 through 0 and 2, skipping 1: 0 goes to 2, and 2 goes to 3,
						// which wraps to 0. The object is then laid out again for the view size.
						selected.mode2 = selected.mode2 + 1;
						if (selected.mode2 == 1)
							++selected.mode2;
						if (selected.mode2 >= 3)
							selected.mode2 -= 3;
						selected.translate(viewWidth, viewHeight);
						canvasView.invalidate();

						int flags = prefs.getInt("pref_tip", 0);

						// Bit 8 of the tip preference suppresses the tip; TipCheckListener handles
						// the checkbox in the dialog.
						if ((flags & 8) == 0)
						{
							AlertDialog.Builder tip = new AlertDialog.Builder(this);

							tip.setTitle(R.string.title_dialog_tip);
							tip.setIcon(android.R.drawable.ic_dialog_info);
							tip.setMessage(R.string.msg_switchtool_warning);
							tip.setPositiveButton(R.string.ok, null);

							final LayoutInflater inflater = LayoutInflater.from(this);

							View checkbox = inflater.inflate(R.layout.dialog_checkbox, null);
							CheckBox checkbox1 = (CheckBox) checkbox.findViewById(R.id.checkbox);
							checkbox1.setText(R.string.msg_nomessage);
							checkbox1.setOnCheckedChangeListener(new TipCheckListener(this));
							tip.setView(checkbox);

							AlertDialog dialog = tip.create();

							canvasView.trackDialog(dialog);
							dialog.show();
						}
					} else
					{
						switch (groupIndex)
						{
							case 3:
								selected.flip(true, false);
								break;

							case 4:
								selected.flip(false, true);
								break;

							case 6:
							case 8:
							{
								final float[] point = selected.getCenter();
								Matrix m = new Matrix();
								// Indexes 6 and 8 rotate by -90 or +90 degrees around the object's
								// centre. Index 9 centres the object. Every branch reports the
								// change at the selected index.
								m.setRotate((groupIndex - 7) * 90, point[0], point[1]);
								selected.transform(m);
								break;
							}

							case 7:
								selected.flip(true, true);
								break;

							case 9:
								selected.fitToCenter();
								break;

							default:
								break;
						}
						canvasView.onObjectChanged(canvasView.selectedIndex);
					}
				} else
				{
					contextItemId = item.getItemId();
					openContextMenu(canvasView);
				}
			}
			return true;
		} else if (groupId == 900)
		{
			// Group 900 items from the transform context menu run the same code as the options
			// menu.
			return onOptionsItemSelected(item);
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onContextMenuClosed(Menu menu)
	{
		// Clears the id that opened the menu, so a later menu starts without it.
		contextItemId = -1;
		super.onContextMenuClosed(menu);
	}
};
