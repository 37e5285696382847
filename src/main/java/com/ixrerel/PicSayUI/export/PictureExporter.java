/*
 * Runs the export of one PicDocument as a stack of screens. attachSource pushes a ShareTargetList,
 * and onContainerAttached reads the document's metadata and the saved preferences to set the
 * quality index, background color and export path. When the list picks a target it calls
 * startExport, which renders to a file and hands the result to didFinishExport to launch the
 * intent. For the save entry it calls promptUpgradeOrSave, which leads to saveImage and then
 * didSaveImageToFilePath. The exporting flag, set through setExporting, shows progress and blocks
 * list clicks. Results and cancellations reach the single ExportListener, with a null Uri when no
 * shareable file results.
 */
package com.ixrerel.PicSayUI.export;

import IxraRio.CGSize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.core.ErrorInfo;
import app.core.FileNames;

import app.view.AbsoluteLayout;
import app.view.AppSession;
import app.view.Graphics;
import app.view.PlatformCompat;
import app.view.ProgressActivity;
import app.view.ViewController;

import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.Tasks.PSDocumentRendererToFile;
import com.ixrerel.PicSay.Tasks.RenderToFileTask;
import com.ixrerel.PicSayUI.Legacy.AppPrefs;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.widget.LabeledButton;
import com.ixrerel.widget.Popover;
import com.ixrerel.widget.ScreenStack;
import com.ixrerel.picsayfree.PictureProvider;
import com.ixrerel.picsayfree.R;

import java.io.File;
import java.util.List;

public class PictureExporter extends ScreenStack {

	/**
	 * Set only by attachSource; onContainerAttached and both export paths dereference it, so
	 * attachSource must run before the screen is attached.
	 */
	private PicDocument source;
	private String extension;
    private boolean isPng;
    private int baseNameLength;
    /**
     * True when the document has an alpha proxy. It forces qualityIndex to 3 (quality 0) and makes
     * both renderers receive backgroundColor.
     */
    private boolean hasAlpha;
    /**
     * Loaded with the alpha byte masked off, so the default 0xFFFFFFFF becomes 0x00FFFFFF.
     */
    private int backgroundColor;

    /**
     * Index into JPEG_QUALITIES that both startExport and saveImage use to pick the encoder
     * quality.
     */
    private int qualityIndex;
    
    /**
     * Index of the stored pref_saveFormat value, or -1 when none matched. ensureBackdrop writes it
     * back only while formatChanged is set.
     */
    private int formatIndex;
    /**
     * The three dirty flags are consumed and cleared by ensureBackdrop after a successful commit.
     */
    private boolean formatChanged;
    /**
     * Cache path from AppSession; promptUpgradeOrSave copies it into exportBaseName, which
     * saveImage joins with the file name.
     */
    private String prefixName;
    private String directoryPath;
    private String exportBaseName;
    private String exportPath;
    private boolean pathChanged;
    private boolean colorChanged;
	boolean exporting;
	
	/**
	 * Preferences store these values, not their indices. The last entry, 0, makes didFinishExport
	 * report image/png, because only a positive quality is labeled image/jpeg.
	 */
	private static final int[] JPEG_QUALITIES = new int[] { 90, 60, 30, 0 };
	
	public interface ExportListener {
		void onExportFinished(PictureExporter exporter, Uri resultUri);
	}
    private ExportListener listener;

	public PictureExporter(ProgressActivity context) {
		super(context);
	}
	
	private final boolean isExporting() {
		return (exporting);
	}
	
	/**
	 * Example: 12345 gives "12345-picsay"; callers pass whole seconds.
	 */
	public static String makeFileBase(long unixTime) {
		return String.valueOf(unixTime) + "-picsay";
	}
	
	private void setExporting(boolean flag) {
		ProgressActivity context = getHostContext();

		exporting = flag;
        if (flag) {
        	context.showProgressAfter(R.string.progress_saving, 0.5f);
        }
        else {
        	context.clearProgress();
        }
        
        // disable list item clicks while exporting
		ViewController v = getTopScreen();
        if (v instanceof ShareTargetList) {
        	((ShareTargetList)v).setItemClickEnabled(!flag);
        }
	}
	
	public PictureExporter attachSource(PicDocument document) {
    	final ProgressActivity context = getHostContext();
    	
        this.source = document;
        
        // Decided once per document; onContainerAttached and both export paths branch on it.
        hasAlpha = document.sourceAlphaProxy() != null;

        ShareTargetList targets =
        	new ShareTargetList(context)
        		.attachSource(document);

        // The list is pushed before its transition gets the close button, so the button belongs to
        // this screen's transition.
        pushScreen(targets);

        // Close button: tapping it reports a cancel to the listener with a null Uri.
        View v = new LabeledButton(context, false, R.raw.close, 0, Graphics.defaultTextSize);
        v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyCancelled(v);
			}
        });
        targets.getTransition().primaryView = v;

        return (this);
	}
	
	@Override
	public void onLayoutChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onLayoutChanged(width, height, oldWidth, oldHeight);
		
        AbsoluteLayout docs = (AbsoluteLayout) getDocuments();
        
        final CGSize sz = docs.getLayoutSize();
        final float w = sz.width;
        final float h = sz.height;
        
        // on layout changes, dismiss any visible popover
        if (getTopScreen() instanceof Popover) {
        	// Popovers are dismissed without animation so none stays positioned for the old size.
        	ViewController v = getTopScreen();
        	if (v instanceof Popover) {
        		((Popover) v).dismissPopoverAnimated(false);
        	}
        }
	}
	
	/**
	 * Renders the source into a time-stamped file through a RenderToFileTask. The task is
	 * registered with TaskManager, given didFinishExport as its target, and only then started; the
	 * intent is launched later in that callback.
	 */
	void startExport(Intent intent, int outputFormat, int maxWidth, int maxHeight, boolean preserveSource) {
		String destName = currentFileName();
	
		// Example: qualityIndex 1 gives quality 60; index 3 gives 0, which later yields image/png.
		int quality = JPEG_QUALITIES[qualityIndex];

		setExporting(true);
		
		RenderToFileTask task =
			new RenderToFileTask()
				.configure(intent, outputFormat, quality);
		
		if (hasAlpha) {
			task.setRenderMode(backgroundColor);
		}
		
		// preserveSource is false only for the set-as action in ShareTargetList.
		task.useAlpha = preserveSource;
		
		task.setFileName(destName);
		task.addSlot(getSource(), 0);
		// ShareTargetList passes 0 for both sides unless the target package has its own limits.
		task.setSizeLimits(maxWidth, maxHeight);
		
		TaskManager.getInstance().addTask(task);
		
		// Found by name and parameter types, so renaming didFinishExport or changing its signature
		// breaks the callback.
		task.addTarget(this, findMethod("didFinishExport", RenderToFileTask.class, ErrorInfo.class));
		task.go();
	}
	
	public void setListener(ExportListener newListener) {
		// Setting the same listener again does nothing.
		if (getListener() == newListener) {
			return;
		}
		
		listener = newListener;
	}

	@Override
	public boolean matches(Object context) {
		// While exporting, or when the base class does not match: with a listener set, the
		// listener gets a cancel and the method still returns true; without one, it returns false.
		if (isExporting() || !super.matches(context)) {
			if (getListener() != null) {
				notifyCancelled(null);
			}
			else {
				return (false);
			}
		}
		
		return (true);
	}
	
	/**
	 * A null Uri is how the listener tells a cancel apart from a shared result.
	 */
	public void notifyCancelled(Object context) {
		ExportListener target = getListener();
		if (target != null) {
			target.onExportFinished(this, null);
		}
	}
	
	@Override
	public void onContainerAttached() {
		super.onContainerAttached();
		
        AbsoluteLayout docs = (AbsoluteLayout) getDocuments();
		
        final CGSize sz = docs.getLayoutSize();
        final float w = sz.width;
        final float h = sz.height;

        final Context ctx = docs.getContext();

        final PicDocument document = getSource();
        
        final SharedPreferences pfs = AppSession.getPreferences();
        
	    AppSession app = AppSession.getInstance();
	    // Becomes the save directory prefix once promptUpgradeOrSave copies it into
	    // exportBaseName.
	    prefixName = app.getCachePath();
	    
        String displayName = null;
        Bundle meta = document.getBundleOrNull();
        if (meta != null) {
        	displayName = meta.getString("displayName");
        	// The parent directory of the original source path, when the bundle has one, is
        	// remembered in directoryPath.
        	String source = meta.getString("sourcePath");
        	if (source != null) {
        		File basePath = new File(source).getParentFile();
        		if (basePath != null) {
        			directoryPath = basePath.getPath();
        		}
        	}
        }
        
	    if ((displayName != null) && (displayName.length() > 0)) {
            int p, q;

            String ext = FileNames.getExtension(displayName);
            if (ext != null) {
            	// A PNG source without a stored format defaults to quality index 3 below.
            	if ("png".equalsIgnoreCase(ext)) {
            		isPng = true;
            	}
            	extension = ext;
            }
            
	    	// p and baseNameLength start at the length of the name without its extension; q then
	    	// walks back over trailing digits.
	    	baseNameLength = q = (p = (displayName = FileNames.stripExtension(displayName)).length());
            
            while (q > 0) {
            	char c = displayName.charAt(q - 1);
            	if ((c < '0') || (c > '9')) {
            		break;
            	}
            	q--;
            }

            // base name (without a trailing number) already ends in "picsay"?
            if ((q > 0) && displayName.substring(0, q).endsWith("picsay")) {
            	baseNameLength = -1;
            }
            else {
	            displayName += "-picsay";
            }
	    }
	    else {
	    	currentFileBase();
	    	baseNameLength = 0;
	    }
	    
	    if (!hasAlpha) {
		    // The stored value is a quality, mapped back to its index. Example: 30 gives found =
		    // 2. An absent or unknown value leaves formatIndex at -1 and picks index 3 for PNG
		    // sources, else 0 (quality 90).
		    int fS = pfs.getInt("pref_saveFormat", -1);
		    int found = -1;
		    if (fS != -1) {
		    	for (int n = 0; n < JPEG_QUALITIES.length; n++) {
		    		if (JPEG_QUALITIES[n] == fS) {
		    			found = n;
		    			break;
		    		}
		    	}
		    }
		    formatIndex = found;
		    qualityIndex = (found < 0) ? (isPng ? 3 : 0) : found;
	    }
	    else {
	    	qualityIndex = 3;
	    }
	    
	    // last-used export directory; an empty value means none
	    String lastPath = pfs.getString("pref_exportPath", null);
	    // ensureBackdrop stores "" for no path, so an empty string is turned back into null here.
	    exportPath = ((lastPath != null) && (lastPath.length() == 0)) ? null : lastPath;
	    
	    if (hasAlpha) {
	    	backgroundColor = pfs.getInt("pref_exportBackgroundColor", 0xFFFFFFFF) & 0x00FFFFFF;
	    }
	}
	
	/**
	 * Called by the RenderToFileTask. A null task means failure: a toast shows the error and the
	 * exporting state is cleared. Otherwise the task's intent is completed with the output Uri and
	 * launched.
	 */
	public void didFinishExport(RenderToFileTask task, ErrorInfo error) {
		ProgressActivity context = getHostContext();
		context.clearProgress();
		
		if (task == null) {
			if (error != null) {
				Toast.makeText((Context)context, error.toString() + " cannot export picture", Toast.LENGTH_LONG).show();
			}

			setExporting(false);
			return;
		}
		
		final Intent intent = task.intent;
		final int outputFormat = task.outputFormat;
		final Uri outputUri = task.outputUri;
		
		// determine MIME type
		final String mimeType = (task.quality > 0) ? "image/jpeg" : "image/png";
		
        // outputFormat is ShareTargetList's action code; 2 is set-as, which takes the Uri as data,
        // while the other codes attach it as EXTRA_STREAM.
        if (outputFormat == 2) {
        	intent.setDataAndType(outputUri, mimeType);

        	// before API 14, use a file:// URI for external media where the file can be found
        	if (PlatformCompat.sdkVersion < 14) {
        		// Below API 14, an "external" content Uri is replaced by a file Uri when the file
        		// can be found. Any exception, including an empty segment list, keeps the content
        		// Uri.
        		try {
	        		List<String> segments = outputUri.getPathSegments();
	        		if ("external".equals(segments.get(0))) {
	        			File f = PictureProvider.findUriFile(AppSession.getContext(), outputUri);
	        			if (f != null) {
	        	        	intent.setDataAndType(Uri.fromFile(f), mimeType);
	        			}
	        		}
        		}
        		catch (Exception e) {
        		}
        	}
        	
        	intent.putExtra("mimeType", mimeType);
        }
        else {
        	intent.setType(mimeType);
        	intent.putExtra(Intent.EXTRA_STREAM, outputUri);
        }

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		
		try {
			getHostContext().startActivity(intent);
		}
		catch (Throwable t) {
		}
		finally {
			// The listener hears of the output Uri even when startActivity throws.
			ExportListener target = getListener();
			if (target != null) {
				target.onExportFinished(this, outputUri);
			}
		}
	}

	/**
	 * Callback of the album save. A null path is a failure: code 3 returns at once, code 8 is a
	 * storage-permission failure, and anything else is shown as a toast. Success reports a null
	 * Uri to the listener.
	 */
	public void didSaveImageToFilePath(String writePath, ErrorInfo error) {
		ProgressActivity context = getHostContext();
		context.clearProgress();
		
		if (writePath == null) {
			if (error != null) {
				if (error.matches(3)) {
					return;
				}
				else if ((context != null) && error.matches(8)) {
					// A nonzero result from checkPermission means not granted, so on API 23+ a
					// dialog points the user to Settings.
					if ((PlatformCompat.sdkVersion >= 23)
							&& (PlatformCompat.instance.checkPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)) {
			            AlertDialog.Builder b = PlatformCompat.instance.createDialogBuilder(context, 4);

			            b.setTitle("Oops");
			            b.setMessage("The app does not have permission to write to storage. Please enable the Storage permission for this app in your device's Settings app");
			            b.setPositiveButton(R.string.ok, null);

			            context.showDialog(b.create());
					}
					else {
						Toast.makeText(context, "Storage Permission denied, could not save picture!", Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(context, error.toString() + " could not save picture!", Toast.LENGTH_LONG).show();
				}
			}

			setExporting(false);
			return;
		}

		ExportListener target = getListener();
		if (target != null) {
			target.onExportFinished(this, null);
		}
	}
	
	/**
	 * Commits dirty export settings. With flush false, a path change alone is held back; it is
	 * still written if the format or color also changed. Flags are cleared only after the commit,
	 * and exceptions are swallowed.
	 */
	public void ensureBackdrop(boolean flush) {
		try {
			if ((!pathChanged || !flush) && !formatChanged && !colorChanged) {
				return;
			}
		  	SharedPreferences.Editor edit = AppSession.getPreferences()
		  		.edit();
		  	if (pathChanged) {
		  		edit.putString("pref_exportPath", (exportPath != null) ? exportPath : "");
		  	}
		  	if (formatChanged) {
		  		// formatIndex -1 removes the key, so the next onContainerAttached falls back to
		  		// the default quality.
		  		if ((formatIndex >= 0) && (formatIndex < JPEG_QUALITIES.length)) {
		  			edit.putInt("pref_saveFormat", JPEG_QUALITIES[formatIndex]);
		  		}
		  		else {
		  			edit.remove("pref_saveFormat");
		  		}
		  	}
		  	if (colorChanged) {
		  		edit.putInt("pref_exportBackgroundColor", backgroundColor);
		  	}
		  	edit.commit();
		  	
		  	pathChanged = false;
		  	formatChanged = false;
		  	colorChanged = false;
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Saves the picture to the album path. Settings are flushed first, and the progress is shown
	 * before the renderer starts. The result arrives in didSaveImageToFilePath.
	 */
	void saveImage(boolean preserveSource) {
		int quality = JPEG_QUALITIES[qualityIndex];
		
		ensureBackdrop(true);

        setExporting(true);

        // exportBaseName must already be set, which promptUpgradeOrSave does. The name always ends
        // in .jpg, even when quality is 0.
        final String fileName = FileNames.joinPath(exportBaseName, currentFileName());
        final PicDocument document = getSource();
        
        PSDocumentRendererToFile file = new PSDocumentRendererToFile();
        
        if (hasAlpha) {
        	file.setMode(backgroundColor);
        }
        
        file.quality = quality;
        file.fileName = fileName;
        file.useMetadata = preserveSource;
        file.shareMode = 1; // the saved picture also goes to the MediaStore
        file.errorMessageId = R.string.msg_picsaved;

        file.addTarget(this, this.findMethod("didSaveImageToFilePath", String.class, ErrorInfo.class));
        file.start(document);

	}

	public ExportListener getListener() {
		return listener;
	}

	PicDocument getSource() {
		return source;
	}
	
	/**
	 * Computed at each call from the current second, so two calls can give different names.
	 */
	String currentFileName() {
		return currentFileBase() + ".jpg";
	}

	String currentFileBase() {
        return makeFileBase(System.currentTimeMillis() / 1000L);
	}
	
	/**
	 * Shows the upgrade notice once, tracked by bit 0x80 of pref_tip, and only when
	 * AppPrefs.dataWritable is set. The save itself runs from the dialog's dismiss listener, so it
	 * happens after either button, and directly when no notice is shown.
	 */
	public void promptUpgradeOrSave() {
        exportBaseName = prefixName;
        
        boolean showTip = false;
        int tips = 0;
        
        if (AppPrefs.dataWritable) {
	        showTip = ((tips = AppSession.getPreferences().getInt("pref_tip", 0)) & 0x80) == 0;
        }
        
        if (showTip) {
        	final Activity context = getHostContext();

        	// mark this notice as shown
        	int newTips = tips & ~0x80 | 0x80;

        	{
        		// Example: tips 0x05 becomes 0x85 and is written; if the bit was already set,
        		// nothing is written.
        		if (tips != newTips) {
		          	SharedPreferences.Editor edit = AppSession.getPreferences()
		          		.edit();
		          	edit.putInt("pref_tip", newTips);
		          	edit.commit();
        		}
        	}

            final AlertDialog.Builder b =
            	PlatformCompat.instance.createDialogBuilder(context, 1);
            
            b.setTitle(R.string.picsaypro);
            
            final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                            AppPrefs.openUpgradePage(context, 8);
                            break;

                    case AlertDialog.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            
            b.setIcon(R.drawable.icon_pro);
            b.setMessage(R.string.pro_savetoalbum_description);
            b.setPositiveButton(R.string.upgrade, onClick);
            b.setNegativeButton(R.string.ok, null);
            AlertDialog alert = b.create();
            // Both buttons dismiss the dialog, so the save always follows, including after the
            // upgrade page opens.
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					saveImage(false);
				}
            });
            alert.show();
        }
        else {
        	saveImage(false);
        }
	}
}
