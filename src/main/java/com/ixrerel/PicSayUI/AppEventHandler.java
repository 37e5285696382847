/*
 * Connects the app session lifecycle to a single StartPanel editor. canCreate builds the
 * StartPanel, wraps it in a ScreenStack and installs that as the root, and the open, load, save,
 * pause and resume callbacks then forward to it, so canCreate must run before any of them.
 * initResources sets up the shared fonts and balloon paths and picks bitmap and texture limits
 * from the device memory. onActivityResult passes a picked font to whichever option listener sits
 * on top of the nested screen stacks, and onResume also flushes MainController's pending settings.
 */
package com.ixrerel.PicSayUI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.Toast;

import app.core.ErrorInfo;
import app.core.FileNames;
import app.core.MapBase;
import app.core.StateStore;
import app.view.AppSession;
import app.view.PlatformCompat;
import app.view.ProgressActivity;
import app.view.RootLayout;
import app.view.ViewController;

import com.ixrerel.PicSay.FontManager;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.ShapeElement;
import com.ixrerel.PicSay.Tasks.ImageImportTask;
import com.ixrerel.PicSayUI.Legacy.DrawUtils;
import com.ixrerel.PicSayUI.editor.OptionPicker;
import com.ixrerel.Shared.TaskManager;
import com.ixrerel.widget.ScreenStack;
import com.ixrerel.picsayfree.R;

/**
 * Request delegate and create/resume/pause/save/restore event handler.
 */
public class AppEventHandler implements AppSession.Listener
{
	/** Maximum texture width, adjusted to the device memory in initResources. */
	public static int maxTextureWidth= 2048;
	
	/** Maximum texture height. */
	public static int maxTextureHeight= maxTextureWidth;
	
	/** Maximum bitmap width for full-resolution editing, adjusted in initResources. */
	public static int maxBitmapWidth= 2048;
	
	/** Maximum bitmap height. */
	public static int maxBitmapHeight= maxBitmapWidth;
	
	final RootLayout rootController;
	/**
	 * Null until canCreate runs, and every other session callback dereferences it.
	 */
	StartPanel editorController;
	
	public AppEventHandler(ProgressActivity activity)
	{
		rootController= new RootLayout(activity);
	}
	
	public static void initResources(Context context)
	{
		Resources resources= context.getResources();
		
		FontManager.instance= new FontManager(context);
		ShapeElement.balloonPath= DrawUtils.loadPathFromResource(resources, R.raw.balloon_scream);
		ShapeElement.speechPath=  DrawUtils.loadPathFromResource(resources, R.raw.balloon_thought);
		
		// Bitmap limits are tiered by reported memory in megabytes. 64 or more with at least two
		// cores ends at 4208x3120, 48 or more gives 3296x2472, 24 or more gives 2048 square, and
		// anything lower gives 1024 square. For example, 64 MB on one core falls to the 48 tier.
		int memory= PlatformCompat.instance.maxMemoryMb();
		if (memory >= 64  &&  Runtime.getRuntime().availableProcessors() >= 2)
		{
			maxBitmapWidth= 4096;
			maxBitmapHeight= 3072;

			maxBitmapWidth= 4208;
			maxBitmapHeight= 3120;
		}
		else if (memory >= 48)
		{
			maxBitmapWidth= 3296;
			maxBitmapHeight= 2472;
		}
		else if (memory >= 24)
		{
			maxBitmapHeight=
			maxBitmapWidth= 2048;
		}
		else
		{
			maxBitmapHeight=
			maxBitmapWidth= 1024;
		}
		
		// Texture limits depend on memory alone: 48 MB or more gives 1920x1200, otherwise 1024
		// square.
		if (memory >= 48)
		{
			maxTextureWidth= 1920;
			maxTextureHeight= 1200;
		}
		else
		{
			maxTextureWidth=
				maxTextureHeight= 1024;
		}
	}
	
	public RootLayout getRootController()
	{
		return rootController;
	}
	
	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, final Intent data)
	{
		// Only request code 2, a font pick, is handled; other codes and non-OK results are
		// ignored.
		switch (requestCode)
		{
		case 2:
		{
			if (resultCode == Activity.RESULT_OK)
			{
				ScreenStack screenStack= (ScreenStack)getRootController().getRootController();
				OptionPicker.OptionSelectionListener listener= null;
				
				// Descends through nested stacks: an OptionPicker on top supplies its listener, a
				// ScreenStack on top is searched in turn, and a top screen that is itself a
				// listener is used. Anything else ends the search with no listener.
				while (screenStack != null)
				{
					ViewController screen= screenStack.getTopScreen();
					if (screen instanceof OptionPicker)
					{
						listener= ((OptionPicker)screen).getListener();
						break;
					}
					
					if (screen instanceof ScreenStack)
					{
						screenStack= (ScreenStack)screen;
						continue;
					}
					
					if (screen instanceof OptionPicker.OptionSelectionListener)
					{
						listener= ((OptionPicker.OptionSelectionListener)screen);
						break;
					}
					
					break;
				}
				
				if (listener != null)
				{
					Uri uri= data.getData();
					int index;
					StringBuilder msg= new StringBuilder(64);
					msg.append("Font Error: ");
					// addFont returns a negative index on failure, and the toast then shows msg,
					// which starts with the prefix above.
					index= FontManager.getInstance().addFont(uri, null, null, msg);
					
					if (index < 0)
					{						
						Toast errorToast= Toast.makeText(activity, msg.toString(), Toast.LENGTH_LONG);
						errorToast.show();
					}
					
					// The listener is told even on failure and receives the negative index.
					listener.onItemSelected(null, index);
				}
			}
			break;
		}
		}
	}
	
	@Override
	public boolean onOpenUri(AppSession session, Uri uri, FileNames fileNames, Object options)
	{
		// The current document is closed first; a null uri stops there and still returns true.
		editorController.close();
		
		if (uri != null)
		{
			rootController.activity.showProgressAfter(R.string.progress_importing, 1.0F);
			
			PicDocument document= editorController.createNewDocument();
			ImageImportTask task= (ImageImportTask)new ImageImportTask().attach(document);
			
			task.attachTarget(uri, false);
			// The callback is looked up reflectively by name and parameter types, so it must match
			// a method on StartPanel exactly.
			task.addTarget(editorController, editorController.findMethod(
					"didCreateDocument_error_fromURL",
					new Class[] {PicDocument.class, ErrorInfo.class, Uri.class}));
			
			TaskManager taskManager= TaskManager.getInstance();
			taskManager.addTask(task);
			
			task.go();
		}
		
		return true;
	}
	
	@Override
	public boolean canCreate(AppSession session, MapBase info)
	{
		RootLayout rootController= getRootController();
		ProgressActivity activity= rootController.activity;
		editorController= new StartPanel(activity);
		
		// This ScreenStack root is what onActivityResult casts and walks.
		rootController.setRootViewController(new ScreenStack(activity).pushScreen(editorController));
		rootController.onRefresh();
		
		return true;
	}
	
	@Override
	public boolean canSave(AppSession session, StateStore state)
	{
		return true;
	}
	
	@Override
	public boolean canLoad(AppSession session, StateStore state)
	{
		return true;
	}
	
	@Override
	public boolean canRestore(AppSession session, MapBase info)
	{
		return true;
	}
	
	@Override
	public void onLoad(AppSession session, StateStore state)
	{
		editorController.restoreState(state);
	}
	
	@Override
	public void onSave(AppSession session, StateStore state)
	{
		editorController.saveState(state);
	}
	
	@Override
	public void onPause(AppSession session)
	{
		editorController.onEnd();
	}
	
	@Override
	public void onTrimMemory(AppSession session, int level)
	{
	}
	
	@Override
	public void onResume(AppSession session)
	{
		editorController.onStart();
		// Moves style settings that were stashed while the document was busy into MainController's
		// layers, and hands the document to DestinationFileTask if anything changed.
		MainController.getLayerType().commitChanges();
	}
}
