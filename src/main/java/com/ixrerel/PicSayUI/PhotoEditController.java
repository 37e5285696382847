/*
 * Runs the photo editing screen: when its container attaches it builds a render view, an icon
 * toolbar with effect, sticker and export actions, undo and redo buttons, and handle tools backed
 * by drawn bitmaps, and once the history document attaches it registers those handles with the
 * zoom controller. Selection flows from the ObjectSelectionController into selectedIndex;
 * refreshSelection then chooses which handles appear, and updateHandles positions them over the
 * selected layer. Edits reach the editor as actions, either bracketed by
 * resetAndStart/resetAndStop or passed to applyAndRestart. Child screens (filter lists, filter
 * panels, the sticker picker, the exporter) go onto the parent ScreenStack and report back through
 * the listener callbacks implemented here. Saved state is kept by restoreState and replayed once
 * by restoreFromSavedState from a runnable posted in setDisappearing.
 */
package com.ixrerel.PicSayUI;

import IxraRio.AffineMatrix;
import IxraRio.CGRect;
import IxraRio.CGSize;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import app.core.BundleState;
import app.core.ErrorInfo;
import app.core.GenericArray;
import app.core.MutableArray;
import app.core.StateStore;
import app.view.AbsoluteLayout;
import app.view.AppSession;
import app.view.Graphics;
import app.view.Insets;
import app.view.PlatformCompat;
import app.view.ProgressActivity;
import app.view.Scale;
import app.view.ViewController;

import com.ixrerel.BitmapAllocator;
import com.ixrerel.PicSay.ArcTextSticker;
import com.ixrerel.PicSay.Drawable2;
import com.ixrerel.PicSay.IntList;
import com.ixrerel.PicSay.NodeTable;
import com.ixrerel.PicSay.ObjectSelectionController;
import com.ixrerel.PicSay.PicDocument;
import com.ixrerel.PicSay.PictureItem;
import com.ixrerel.PicSay.ShapeElement;
import com.ixrerel.PicSay.StickerDrawable;
import com.ixrerel.PicSay.Action.AddObjectAction;
import com.ixrerel.PicSay.Action.ArrangeObjectAction;
import com.ixrerel.PicSay.Action.DeleteSelectedObjectAction;
import com.ixrerel.PicSay.Action.ObjectPositionAction;
import com.ixrerel.PicSay.Action.ResetTransformObjectAction;
import com.ixrerel.PicSayUI.Filters.FilterPanel;
import com.ixrerel.PicSayUI.Filters.FilterToolBase;
import com.ixrerel.PicSayUI.Filters.IconThumbnailFilter;
import com.ixrerel.PicSayUI.Legacy.AppPrefs;
import com.ixrerel.PicSayUI.Legacy.ChoiceDialogs;
import com.ixrerel.PicSayUI.Legacy.IconToolbar;
import com.ixrerel.PicSayUI.Legacy.ScaledPictureDrawable;
import com.ixrerel.PicSayUI.export.PictureExporter;
import com.ixrerel.PicSayUI.editor.StickerGroup;
import com.ixrerel.PicSayUI.tools.BaseTool;
import com.ixrerel.PicSayUI.tools.BitmapOverlay;
import com.ixrerel.PicSayUI.tools.MoveTool;
import com.ixrerel.PicSayUI.tools.RotateTool;
import com.ixrerel.PicSayUI.tools.ScaleRotateTool;
import com.ixrerel.PicSayUI.tools.WordBalloonSizeTool;
import com.ixrerel.PicSayUI.tools.WordBalloonTailTool;
import com.ixrerel.Shared.BaseAction;
import com.ixrerel.Shared.HistoryDocument;
import com.ixrerel.Shared.LayoutItem;
import com.ixrerel.Shared.TimImageProxy;
import com.ixrerel.Shared.VersionStamp;
import com.ixrerel.widget.Controller;
import com.ixrerel.widget.Element;
import com.ixrerel.widget.LabeledButton;
import com.ixrerel.widget.PageTransition;
import com.ixrerel.widget.PanZoomListener;
import com.ixrerel.widget.Popover;
import com.ixrerel.widget.AboutPanel;
import com.ixrerel.widget.ScreenStack;
import com.ixrerel.widget.TaskList;
import com.ixrerel.widget.TaskOwner;
import com.ixrerel.picsayfree.R;

import java.util.ArrayList;

/**
 * Implements the listener interfaces of every child screen it opens, so filter lists, sticker
 * pickers, exporters and transitions call back into this one controller instead of into separate
 * adapters.
 */
public class PhotoEditController extends Controller
	implements AboutPanel.Listener, PictureExporter.ExportListener, StickerGroup.Listener, FilterListPanel.FilterListListener, TaskOwner, PageTransition.PageLoader, Controller.ControllerListener, ViewTransition.TransitionCondition {

	/**
	 * Render view for the picture, created in onContainerAttached; it supplies the zoom
	 * controller, the page matrix and the base and overlay bitmaps used by transitions, and it
	 * doubles as the task list.
	 */
	public PhotoRenderView bottomBar;
	/**
	 * Assigned inside createUndoButton and createRedoButton, which is how onLayoutChanged finds
	 * the current buttons when it swaps them for rebuilt ones.
	 */
	protected InsetBox undoButton;
	protected InsetBox redoButton;

	/**
	 * Toolbar whose item rects anchor popovers; indexOfTarget and indexOfId map an owner or menu
	 * id back to an item.
	 */
	public IconToolbar toolMenu;

	/**
	 * Store handed to restoreState; it is consumed (set to null) by the first
	 * restoreFromSavedState call, and while it is non-null onContainerAttached adds a black cover
	 * over the editor.
	 */
	StateStore savedState;
	/**
	 * Version stamp recorded by onSelect(4) just before undoing everything; findRedoIndex,
	 * onRedoAll and getDefaultId use it to redo back to that point, and it is persisted under
	 * "redoResetVersion".
	 */
	VersionStamp redoResetVersion;
	/**
	 * Matrix to animate the zoom controller to on the next setAppearing; prepare and onFinished
	 * clear it so a stale value is not replayed.
	 */
	private AffineMatrix lastRect;
	
	/**
	 * Handle tools created in onContainerAttached; the size and corner tools share the diamond
	 * bitmap, and the pivot tool has no bitmap and follows whichever handle refreshSelection gives
	 * it as target.
	 */
	WordBalloonSizeTool scaleHandle;
	WordBalloonTailTool moveHandle;
	ScaleRotateTool rotateHandle;
	RotateTool cornerHandle;
	MoveTool pivotHandle;
	
	/**
	 * Layer id of the selected object, with 0 meaning nothing is selected; refreshSelection and
	 * updateHandles branch on it.
	 */
	private int selectedIndex;
	/**
	 * On small screens, the stack holding the filter list when a filter was picked, so onFinished
	 * can put the list back instead of closing this editor.
	 */
	ScreenStack savedParent;

	public PhotoEditController(ProgressActivity context) {
		super(context);
    }

    /**
     * Returns the history index of redoResetVersion only while that version still lies ahead of
     * the picture's current stamp; otherwise the stamp is dropped. Example: stored version at
     * index 5 and current at index 2 gives 5; once a new edit removes that version the strict
     * lookup gives -1 and the field is cleared.
     */
    private int findRedoIndex() {
    	if(redoResetVersion == null) {
    		return -1;
    	}

		HistoryDocument history=getContent();
    	// The strict lookup must find the exact stored version; a -1 result falls through to
    	// clearing the field.
    	int index=history.findVersionIndexStrict(redoResetVersion);
    	if(index!=-1) {
    		int offset=history.findVersionIndex(getPicture().getStamp());
    		if(index > offset) {
            	return index;
    		}
    	}
    	redoResetVersion=null;
    	return -1;
    }
    
    private InsetBox createUndoButton(Context context, boolean textHint, float width, float height) {
        // textHint selects the negated string id rather than the raw icon id; the button is also
        // stored in undoButton before layout.
        InsetBox undo = new InsetBox(context, !Graphics.isLargeScreen, (textHint ? -R.string.undo : R.raw.undo), height);
        undoButton=undo;
        
        CGSize size_3 = AbsoluteLayout.getSize(undo);
        // Large screens right-align the button inside the toolbar width (gravity 33); small
        // screens place it at the left edge (gravity 36); both centre it vertically in the given
        // height.
        if(Graphics.isLargeScreen) {
            AbsoluteLayout.setFrame(undo, width-size_3.width, (height-size_3.height)/2f, size_3.width, size_3.height).setGravity(33);
        } else {
            AbsoluteLayout.setFrame(undo, 0f, (height-size_3.height)/2f, size_3.width, size_3.height).setGravity(36);
        }
        // Clicking undo is routed to onCancel.
        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoEditController.this.onCancel(v);
            }
        });
        return undo;
    }
    
    private InsetBox createRedoButton(Context context, boolean textHint, float width, float height, float offset) {
        // Same construction as the undo button, but the vertical position comes from offset, which
        // callers set to the toolbar height on large screens or the icon size on small ones,
        // placing redo below.
        InsetBox redo = new InsetBox(context, true, (textHint ? -R.string.redo : R.raw.redo), height);
		redoButton=redo;
		
        CGSize size_3 = AbsoluteLayout.getSize(redo);
        if(Graphics.isLargeScreen) {
            AbsoluteLayout.setFrame(redo, width-size_3.width, offset, size_3.width, size_3.height).setGravity(33);
        } else {
            AbsoluteLayout.setFrame(redo, 0f, offset, size_3.width, size_3.height).setGravity(36);
        }
		// Clicking redo is routed to onRevert.
		redo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhotoEditController.this.onRevert(v);
			}
		});
		return redo;
    }

    boolean removeStickerOverlay() {
    	// Id 123 is the black cover added by onContainerAttached during state restore; the boolean
    	// result tells onFinished whether a cover was present.
    	View overlay=getDocuments().findViewById(123);
    	if(overlay!=null) {
    		AbsoluteLayout.removeFromParent(overlay);
    		return true;
    	}
    	return false;
    }
    
    /**
     * Replays saved state at most once, and only when the document's version stamp equals the
     * saved "version", so a changed picture does not get a stale selection or panel. It restores a
     * positive "selected" index, then rebuilds the open child from the "subController" bundle: a
     * filter panel if a filter class was stored, otherwise the sticker picker. When nothing is
     * reopened the black cover is removed.
     */
    public boolean restoreFromSavedState() {
    	boolean handled=false;
    	
    	ObjectSelectionController editor=(ObjectSelectionController) getContent();
		PicDocument document=getPicture();
    	
    	StateStore state=savedState;
    	if(state != null) {
        	savedState=null;
        	VersionStamp stamp=VersionStamp.load(state, "version");
        	if(VersionStamp.isSame(document.getStamp(), stamp)) {
            	int selIndex=state.getInt("selected");
            	if(selIndex>0) {
            		editor.setSelectedIndex(selIndex);
            	}
            	
            	Object tmp=state.getValue("subController");
            	if(tmp instanceof Bundle) {
            		BundleState store=new BundleState((Bundle)tmp);
            		
            		FilterToolBase tool=null;
            		String className=store.getString("filter");
            		// The filter tool is recreated reflectively from its stored class name through
            		// its no-argument constructor; any failure leaves tool null, which then falls
            		// back to the sticker path or to doing nothing.
            		if(className!=null) try {
            			ClassLoader clsLoader=getClass().getClassLoader();
            			tool=(FilterToolBase) clsLoader.loadClass(className).newInstance();
            		} catch(Exception e) {
            			tool=null;
            		}
            		
    				int layerId=store.getInt("sticker");
            		if(layerId!=0) {
            			// A negative layer id skips the existence check; a positive id must still
            			// name a layer in the document.
            			if(layerId<0 || document.getLayer(layerId)!=null) {
            				if(tool!=null) {
                        		FilterPanel panel=(FilterPanel) tool.createPanelAt(getHostContext(), document, layerId);
                        		if(panel!=null) {
                        			showFilter(panel, store);
                        			handled=true;
                        		}
            				} else {
            					// The bundle is itself a StateStore, so sticker() reads the
            					// "sticker" id from it and restores the picker's own state.
            					sticker(store);
            					handled=true;
            				}
            			}
            		} else if(tool!=null) {
                		FilterPanel panel=(FilterPanel) tool.createPanel(getHostContext(), document);
                		if(panel!=null) {
                    		showFilter(panel, store);
                    		handled=true;
                		}
            		}
            	}
        	}
    	}
    	
    	// When nothing was reopened the cover would otherwise stay over the editor.
    	if(!handled) {
    		removeStickerOverlay();
    	}
    	return handled;
    }
    
	/**
	 * Returns false, so setDisappearing shows the toolbar and updateToolbarLayout reserves space
	 * for it.
	 */
	public boolean shouldShowToolbar() {
		return false;
	}
    
	/**
	 * Splits the viewport into rowCount by columnCount cells of integer size dx by dy, gives each
	 * cell its full pixel count and subtracts the area each non-sticker layer's bounds overlap it,
	 * then returns the row-major index of the cell with most free area. Returns 0 when there are
	 * no layers or the cells are zero-sized. Example: a 300x700 viewport with 7 rows and 1 column
	 * gives 300x100 cells of 30000; a layer spanning y 150 to 250 across the full width takes
	 * 15000 from rows 1 and 2.
	 */
	int findEmptyGridCell(PicDocument document, int rowCount, int columnCount) {
        LayoutItem rp=document.getViewport();
        CGRect rect=rp.bounds;
        float width=rect.width;
        float height=rect.height;
        
        NodeTable nodes=document.getLayers();
        IntList layerIds=(IntList) document.getLayer(document.getMainLayerId());
        int size=layerIds.getSize();
        if(size==0) {
        	return 0;
        }

        // Integer division can make a cell zero-wide or zero-tall for a small viewport, which the
        // pixelCount check below catches.
        int dx=(int)width/columnCount;
        int dy=(int)height/rowCount;
        int pixelCount=dx*dy;
        if(pixelCount == 0) {
			return 0;
        }
        
        int[] freeSpace=new int[rowCount*columnCount];
        for(int i=0; i<freeSpace.length; ++i) {
        	freeSpace[i]=pixelCount;
        }
        
        RectF area=new RectF();
        for(int i=0; i<size; ++i) {
        	int layerId=layerIds.get(i);
    		Drawable2 layer=(Drawable2) nodes.get(layerId);
        		
    		// Stickers are left out of the occupancy count, so new items may be placed over them.
    		if(layer instanceof StickerDrawable) {
    			continue;
    		} else if(layer instanceof ShapeElement) {
    			ShapeElement shape=(ShapeElement)layer;
	            area.left=shape.centerX-shape.width*0.5f;
	            area.top=shape.centerY-shape.height*0.5f;
	            area.right=area.left+shape.width;
	            area.bottom=area.top+shape.height;
    		} else {
    			area.set(layer.getBounds());
    		}
    		
    		int left=(int)area.left, top=(int)area.top;
    		int right=(int)area.right, bottom=(int)area.bottom;
    		
    		// Row range is the floor of top and the ceiling of bottom divided by dy, clamped to 0
    		// and rowCount; for top 150, bottom 250, dy 100 that is rows 1 up to but not including
    		// 3.
    		int k0=top/dy;
    		k0=(k0<0 ? 0 : k0);
    		int k1=(bottom+dy-1)/dy;
    		k1=(k1>rowCount ? rowCount : k1);
    		int k0ymin = dy*k0;
    		int k1ymax = k0ymin+dy;
    		
    		int j0=left/dx;
    		j0=(j0<0 ? 0 : j0);
    		int j1=(right+dx-1)/dx;
    		j1=(j1>columnCount ? columnCount : j1);
    		for(int k=k0; k<k1; ++k) {
    			int j0xmin = dx*j0;
    			int j1xmax = j0xmin+dx;
        		
        		int rowOffset=k*columnCount;
        		for(int j=j0; j<j1; ++j, j0xmin=j1xmax, j1xmax += dx) {
    				// Cells from the rounded-out range that only touch the layer edge have zero
    				// overlap and are skipped.
    				if(!(left<j1xmax && right>j0xmin && top<k1ymax && bottom>k0ymin)) {
    					continue;
    				}

    				// Overlap is the layer rect clipped to the cell; for cell y 100 to 200 and
    				// layer y 150 to 250 the height is 200 minus 150, 50.
    				int aleft = (left < j0xmin ? j0xmin : left);
    				int aright = (right > j1xmax ? j1xmax : right);
    				int atop = (top < k0ymin ? k0ymin : top);
    				int abottom = (bottom > k1ymax ? k1ymax : bottom);
    				freeSpace[rowOffset+j] -= (abottom-atop)*(aright-aleft);
        		}
        		// Moves the row's vertical extent down one cell for the next k.
        		k0ymin = k1ymax;
        		k1ymax += dy;
        	}        	
        }

        // pick the cell with the most free space
        int target=(freeSpace[freeSpace.length-1] > freeSpace[0] ? freeSpace.length-1 : 0);
        // Only strictly larger middle cells replace the start, so ties go to the first cell, or to
        // the last cell when it beats the first.
        for(int i=1; i<freeSpace.length-1; ++i) {
        	if(freeSpace[i] > freeSpace[target]) {
        		target=i;
        	}
        }
        return target;
	}

	/**
	 * Handles a menu choice for one object. Arrange, effect, edit, transform and delete choices
	 * either build an action, which is applied with the object selected, or build a submenu that
	 * is shown in a posted choice dialog whose selection re-enters this method with the same
	 * object id. A missing object does nothing.
	 */
	public void onObjectMenuItem(int id, final int objectId) {
		ObjectSelectionController editor=(ObjectSelectionController) getContent();
		PicDocument document=(PicDocument)editor.getOwner();
		
		int menu[]=null;
		BaseAction action=null;
		Drawable2 object=(Drawable2) document.getLayer(objectId);
		if(object!=null) switch(id) {
			case R.string.bring_tofront:
				// Integer.MAX_VALUE and Integer.MIN_VALUE request moving to the very front or
				// back; 1 and -1 move one step.
				action=new ArrangeObjectAction().setOffset(Integer.MAX_VALUE);
				break;
			case R.string.bring_forward:
				action=new ArrangeObjectAction().setOffset(1);
				break;
			case R.string.send_backward:
				action=new ArrangeObjectAction().setOffset(-1);
				break;
			case R.string.send_toback:
				action=new ArrangeObjectAction().setOffset(Integer.MIN_VALUE);
				break;
				
			case R.string.duplicate:
				duplicateObject(object);
				break;
			case R.string.delete:
				action=new DeleteSelectedObjectAction();
				break;
				
			case R.string.object_effect: {
				Object obj=null;
				// On large screens the toolbar's effect action is passed as owner so the effects
				// popover anchors on that toolbar item.
				if(Graphics.isLargeScreen) {
					int index=toolMenu.indexOfId(R.string.menu_effect);
					if(index!=-1) {
						obj=toolMenu.getAction(index);
					}
				}
				openSubController(objectId, obj);
				} break;

			case R.string.edit:
			case R.string.replace: {
                // Edit and replace both open the sticker picker loaded with the current object; on
                // small screens an edit also sets ViewTransition on the stack.
                showStickerPicker(new StickerGroup(getHostContext()).setContent(object, true), true);
				if(id==R.string.edit && !Graphics.isLargeScreen) {
					ScreenStack parent=(ScreenStack) getParent();
                    parent.setTransition(ViewTransition.class);
				}
				} break;

			case R.string.arrange: {
				IntList indices=(IntList) document.getLayer(document.getMainLayerId());
				int index=indices.indexOf(objectId);
				
				menu=new int[] {
					R.string.bring_tofront,
					R.string.bring_forward,
					R.string.send_backward,
					R.string.send_toback
				};
				
				// Entries are negated when the object already sits at the last index (front
				// entries) or at index 0 (back entries) of the main layer list.
				if(index==indices.getSize()-1) {
					menu[0]=-menu[0];
					menu[1]=-menu[1];
				}
				if(index==0) {
					menu[2]=-menu[2];
					menu[3]=-menu[3];
				}
				} break;
				
			case R.string.transform: {
				// Stretched stickers get only the rotate choices.
				boolean isSticker = (object instanceof StickerDrawable && ((StickerDrawable)object).isStretched());
				
				if(isSticker) {
	                menu=new int[] {
	                    	R.string.rotate_left, 
	                    	R.string.rotate_right};
				} else {
					PictureItem item=(PictureItem)object;
					// The tag toggles between 0 and 1: tag 0 gives index 1 and offers
					// transform_stretch, tag 1 gives 2, clamped to 0, and offers
					// transform_scale_rotate.
					int index=(item.tag+1);
					index=(index>1 ? 0 : index);
				
					menu=new int[] {
							(index==1 ? R.string.transform_stretch : R.string.transform_scale_rotate),
							R.string.transform_rotateandflip,
							R.string.transform_reset};
				}
				} break;
			case R.string.transform_rotateandflip:
				menu=new int[] {
						R.string.rotate_left,
						R.string.rotate_right,
						R.string.rotate_180,
						R.string.flip_horz,
						R.string.flip_vert};
				break;
			case R.string.transform_stretch:
			case R.string.transform_scale_rotate: {
				// A one-time tip dialog appears unless bit 8 of "pref_tip" is set; it only shows
				// when AppPrefs.dataWritable is true.
				boolean showInfo=AppPrefs.dataWritable;
				if(showInfo) {
					final int  tip_flags=AppSession.getPreferences().getInt("pref_tip", 0);
	                if((tip_flags & 8)==0) {
	                	final ProgressActivity activity=getHostContext();
	                	
	                	AlertDialog.Builder builder=PlatformCompat.instance.createDialogBuilder(activity, 1);
	                	builder.setTitle(R.string.title_dialog_tip);
	                	builder.setMessage(R.string.msg_switchtool_warning);
	                	builder.setPositiveButton(R.string.ok, null);
	                	
	                	LayoutInflater factory = LayoutInflater.from(PlatformCompat.instance.getDialogContext(builder, activity));
	            		View view = factory.inflate(R.layout.dialog_checkbox, null);
	        			CheckBox checkBox=(CheckBox)view.findViewById(R.id.checkbox);
	       				checkBox.setText(R.string.msg_nomessage);
	               	
	                	checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		                		// The checkbox sets or clears bit 8 while keeping the other bits,
		                		// and writes only on change. Example: tip_flags 3 checked becomes
		                		// 11 and is committed; unchecked stays 3 and nothing is written.
		                		int flags=(isChecked ? 8 : 0);
		                		
	            				flags |=tip_flags & ~8;
	            				if(tip_flags!=flags) {
		            				SharedPreferences prefs=AppSession.getPreferences();
		            				SharedPreferences.Editor editor=prefs.edit();
		            				editor.putInt("pref_tip", flags);
		            				editor.commit();
	            				}
	            			}
	                	});
	                	builder.setView(view);
	                	
		                activity.showDialog(builder.create());
	                }
                }
				
				// The same toggle as in the transform menu is stored on the item directly, not
				// through an editor action, and refreshSelection then swaps between the corner and
				// rotate handles.
				PictureItem item=(PictureItem)object;
				int index=(item.tag+1);
				index=(index>1 ? 0 : index);
				item.tag=index;
				refreshSelection();
				} break;
				
			case R.string.flip_horz:
			case R.string.flip_vert:
			case R.string.rotate_left:
			case R.string.rotate_right:
			case R.string.rotate_180: {
                // A 180 degree rotation is done as a flip on both axes.
                boolean flipX=(id==R.string.flip_horz || id==R.string.rotate_180); 
                boolean flipY=(id==R.string.flip_vert || id==R.string.rotate_180);
				PictureItem item=(PictureItem)object;
				float centerX=item.width*0.5f;
				float centerY=item.height*0.5f;

				// Graphics.transform is a shared scratch matrix; its values are copied into a new
				// array below, so later reuse of the scratch matrix does not alter the action.
				Matrix matrix=Graphics.transform;
				matrix.set(item.getMatrix2());

				if(flipX || flipY) {
					// pre-scaling about the item's own centre flips it in its local space before
					// the existing placement transform applies.
					matrix.preScale((flipX ? -1f : 1f), (flipY ? -1f : 1f), centerX, centerY);
				} else {
	            	// rotate_right uses +90 and rotate_left -90 degrees, applied about the item
	            	// centre before its existing transform.
	            	float rotate=(id==R.string.rotate_right ? 90f : -90f);
					matrix.preRotate(rotate, centerX, centerY);
				}

				ObjectPositionAction pa=new ObjectPositionAction();
				pa.values=new float[9];
				matrix.getValues(pa.values);
					
				action=pa;
				} break;

			case R.string.transform_reset:
				action=new ResetTransformObjectAction();
				break;
		} 

		// The object is selected inside the bracket so actions that work on the selection, such as
		// DeleteSelectedObjectAction, target this object.
		if(action!=null) {
			editor.resetAndStart();
			editor.selectObject(objectId);
			editor.addChange(action);
			editor.resetAndStop();
		} else if(menu!=null) {
			final int[] choices=menu;
			// Posting defers the submenu until the current dialog callback returns, and the
			// activity is checked again because it may be finishing by then.
			AppSession.getInstance().mainHandler.post(new Runnable() {
				@Override
				public void run() {
					ProgressActivity context=getHostContext();
					if(context!=null && !context.isFinishing()) {
						context.showDialog(ChoiceDialogs.create(context, context.getString(id), null, choices, new ChoiceDialogs.ItemListener() {
							@Override
							public void onItemSelected(int which) {
								onObjectMenuItem(which, objectId);
							}
						}));
					}
				}
			});
		}
	}
	
	@Override
    public void onLayoutChanged(int width, int height, int actionForStatusBar, int statusBarSize) {
        AbsoluteLayout rootView=(AbsoluteLayout)getDocuments();
        
        CGSize size_1=rootView.getLayoutSize();
        float width_2=size_1.width, height_2=size_1.height;

        IconToolbar toolbar=toolMenu;
        boolean tabletRight=toolbar.darkTheme;
    	if(tabletRight) {
    		// Width of at least 533 selects the string-id buttons, matching onContainerAttached.
    		// Example: rotating from 480 to 600 wide flips largeButton to true and triggers a
    		// rebuild.
    		boolean largeButton=(width_2>=533);
			if(undoButton.isLarge()!=largeButton) {
				Context androidContext=rootView.getContext();

    			float iconSize=toolbar.getBarHeight();
    			
				InsetBox undo=undoButton;
				InsetBox newButton=createUndoButton(androidContext, largeButton, toolbar.getLayoutSize().width, iconSize);
    			// The new button takes the old one's child index before the old one is removed,
    			// keeping order; enabled, shown and visibility are copied so history state is not
    			// lost.
    			toolbar.addView(newButton, toolbar.indexOfChild(undo));
    			toolbar.removeView(undo);
    			
    			newButton.setEnabled(undo.isEnabled());
    			newButton.setShown(undo.shown, 0f);
    			newButton.setVisibility(undo.getVisibility());
    			
    			float vpos=toolbar.getLayoutSize().height;
				InsetBox redo=redoButton;
    			InsetBox newButton2=createRedoButton(androidContext, largeButton, width_2, iconSize, vpos);
    			rootView.addView(newButton2, rootView.indexOfChild(redo));
    			rootView.removeView(redo);

    			newButton2.setEnabled(redo.isEnabled());
    			newButton2.setShown(redo.shown, 0f);
    			newButton2.setVisibility(redo.getVisibility());
			}
    	}
    	
		// Portrait orientation places icons on top only for the bottom toolbar layout.
		boolean multiLine = (width < height);
		if(!tabletRight) {
			toolbar.setIconsOnTop(multiLine);
		}
        
        int iconHeight = Math.round(Scale.scale * toolbar.getBarHeight());
        // The toolbar sits at the top in the right-hand layout and along the bottom otherwise,
        // with its bar height scaled by Scale.scale.
        AbsoluteLayout.setFrame(toolbar, 0f, (tabletRight ? 0f : height-iconHeight), width, iconHeight);        
	    
        // Content padding is recomputed before the base layout runs, so the render view accounts
        // for the toolbar.
        updateToolbarLayout();
        super.onLayoutChanged(width, height, actionForStatusBar, statusBarSize);
   
        if(Graphics.isLargeScreen) {
        	ScreenStack stack=(ScreenStack) getParent();
        	ViewController controller=stack.getTopScreen();
        	
        	if(controller instanceof Popover) {
        		Popover popover=(Popover)controller;
        		Object handle=popover.getTag();
        		
        		// The popover's tag holds the toolbar target that opened it; its item rect moved
        		// with the layout, so the anchor is reset, 4 units taller, and the screen is
        		// prepared again.
        		int index=toolMenu.indexOfTarget(handle);
        		if(index!=-1) {
        			CGRect bounds=toolMenu.getItemRect(index);
        			bounds.height += 4f;
        			popover.setAnchor(bounds, toolMenu);
        			stack.prepareScreen(popover);
        		}
        	}
        }
    }
    
    /**
     * Opens the effects list for one layer. When called from inside a filter list, the new panel
     * replaces that list in the list's own stack; otherwise it gets a new stack through
     * pushChildEditor, anchored at owner.
     */
    public void openSubController(int index, Object owner) {
		ScreenStack stack;
		PicDocument document=getPicture();
		
		FilterListPanel panel=new ObjectEffectsPanel(getHostContext()).bindSource(document, (Drawable2) document.getLayer(index));
		if(owner instanceof FilterListPanel) {
			FilterListPanel base=(FilterListPanel)owner;

			// This branch sets the listener itself because it bypasses pushChildEditor, which
			// would otherwise do so.
			panel.setListener(this);
			stack=(ScreenStack) base.getParent();
			stack.replaceScreen(panel, true);
		} else {
			pushChildEditor(panel, owner);
		}
	}

	public void setLastRect(AffineMatrix rect) {
		// A copy is kept so later changes to the caller's matrix do not move the pending animation
		// target.
		lastRect=new AffineMatrix(rect);
	}

	/**
	 * Large screens wrap the controller in a popover anchored below the toolbar item at index (4
	 * units taller) with the owner as tag for re-anchoring; index -1 leaves it unanchored. Small
	 * screens replace the top screen using transition style 8.
	 */
	void addControllerView(ViewController controller, Object owner, int index) {
		ScreenStack stack = (ScreenStack) getParent();

		if(Graphics.isLargeScreen) {
			Popover popover=(new Popover(stack.getHostContext())).setParentPopover(controller);
			
			if(index!=-1) {
				popover.setTag(owner);
				
				CGRect bounds=toolMenu.getItemRect(index);
				bounds.height += 4f;
				popover.setAnchor(bounds, toolMenu);
			}
			popover.setTransitionStyle(6);
			
			stack.replaceScreen(popover, true);
		} else {
			stack.setTransitionStyle(8);
			stack.replaceScreen(controller, true);
		}
	}

	void duplicateObject(Drawable2 object) {
		ObjectSelectionController editor=(ObjectSelectionController) getContent();
		PicDocument document=(PicDocument) editor.getOwner();
		// The copy is inserted directly above the original in the main layer order.
		int index=((IntList) document.getLayer(document.getMainLayerId())).indexOf(object.id);
		Drawable2 copy=(Drawable2) object.copy();
		// Id -1 keeps the copy from carrying the original's layer id into AddObjectAction.
		copy.id=-1;
		editor.applyAndRestart(new AddObjectAction().setObjectAt(copy, index+1));
	}
	
	public void showFilter(FilterPanel panel, StateStore saved) {
		showFilter(panel, saved, true);
	}

	/**
	 * setChild comes first so saveState can record the panel. With saved state, the panel restores
	 * itself and replaces the top screen without animation. Otherwise, large screens remove this
	 * editor and present the panel; small screens either replace this editor when it is on top or
	 * insert the panel just above it.
	 */
	public void showFilter(FilterPanel panel, StateStore saved, boolean animate) {
		ScreenStack stack=(ScreenStack) getParent();
		
		setChild(panel);
		
		if(saved!=null) {
			panel.restoreState(saved);
			stack.replaceScreen(panel, false);
		} else {
			panel.handleClose();
			if (Graphics.isLargeScreen) {
                stack.removeScreen(this, false);
				stack.replaceScreen(panel, true);
			} else {
				if(stack.getTopScreen()==this) {
	                // replace photo editor with the filter
					stack.replaceScreen(panel, true);
				} else {
					ViewGroup.LayoutParams rootViewParams=stack.getDocuments().getLayoutParams();
					ViewGroup.LayoutParams viewParams=getDocuments().getLayoutParams();
					// The pending start position is only given when this view has the same layout
					// size as the stack root, so the page matrix or lastRect matches the panel's
					// coordinates.
					if(viewParams.width == rootViewParams.width && viewParams.height == rootViewParams.height) {
						panel.setPendingPosition(lastRect != null ? lastRect : bottomBar.getPageMatrix());
					}
					
					stack.insertScreen(panel, stack.getScreens().indexOf(this)+1);
					stack.removeScreen(panel, true);
				}
			}
		}
	}
	
    @Override
    public void onExportFinished(PictureExporter panel, Uri result) {
	    panel.setListener((PictureExporter.ExportListener)null);
    	if(Graphics.isLargeScreen || result==null) {
    		ScreenStack stack=(ScreenStack) getParent();
            stack.removeScreen(this, true);
    	} else {
    		done(null);
    	}
    }

	@Override
	public void onActivated(StickerGroup panel) {
        setChild(null);
		panel.setListener((StickerGroup.Listener)null);
        
		ScreenStack stack=(ScreenStack) getParent();
        stack.removeScreen(this, true);
	}

	@Override
	public void onContentChanged(StickerGroup panel, Drawable2 newObject) {
		ObjectSelectionController editor=(ObjectSelectionController) getContent();
        PicDocument document=(PicDocument)editor.getOwner();
        LayoutItem rp=document.getViewport();
        float scale=document.getScale();
		CGRect bounds=rp.bounds;
    	float dx=bounds.width;
        float dy=bounds.height;
        float padding=10f;
    	float offset=12f;
		boolean isEdit=panel.isSelected();
        
        float xPos, yPos;
		if(isEdit) {
			int layerId=newObject.id;
			Drawable2 oldObject=(Drawable2) document.getLayer(layerId);
            // Bounds are 10 units from the left, right and bottom and 12 from the top.
            newObject.copyExtraFrom(oldObject, padding, offset, dx-padding, dy-padding);
            
            IntList indices=(IntList)document.getLayer(document.getMainLayerId());
			int index=indices.indexOf(layerId);

            editor.resetAndStart();
            editor.selectObject(layerId);
            editor.addChange(new DeleteSelectedObjectAction());
            editor.addChange(new AddObjectAction().setObjectAt(newObject, index));
            editor.resetAndStop();
		} else {
			PanZoomListener layerController=bottomBar.getZoomController();
			if(newObject instanceof StickerDrawable) {
                StickerDrawable sticker=(StickerDrawable)newObject;
                float maxwh=Math.max(sticker.width, sticker.height);

                // At or below the fit scale, a new sticker is centred in the viewport and scaled
                // so its larger side covers half the shorter viewport side. Example: viewport
                // 800x600 and sticker 200x100 give 0.5*600/200 = 1.5, so 300 units wide.
                if(layerController.getScale() <= layerController.getFitScale()) {
                	xPos=dx*0.5f;
                	if(dx<dy) {
                    	maxwh=0.5f*dx/maxwh;
                	} else {
                    	maxwh=0.5f*dy/maxwh;
                	}
                	yPos=0.5f*dy;
                } else {
                	// When zoomed in, the visible content rect divided by the document scale
                	// replaces the viewport, so the sticker is centred and sized to what is on
                	// screen.
                	CGSize size=bottomBar.getSize();
                	CGRect bounds_1=layerController.toContentRect(0f, 0f, size.width, size.height);
                	float layerWidth=bounds_1.width/scale;
                	float layerHeight=bounds_1.height/scale;
                	if(layerWidth < layerHeight) {
                    	maxwh=0.5f*layerWidth/maxwh;
                	} else {
                    	maxwh=0.5f*layerHeight/maxwh;
                	}
                	xPos=CGRect.centerX(bounds_1)/scale;
                	yPos=CGRect.centerY(bounds_1)/scale;
                }
                sticker.setTransform(xPos, yPos, maxwh, 0f);
			} else if(newObject instanceof ArcTextSticker) {
                ArcTextSticker text=(ArcTextSticker)newObject;
                int align=text.getAlignment();

                xPos=0.5f*dx;
                yPos=0.5f*dy;

                text.setTransform(xPos, yPos, 1f, 0f);
				float[] rect2=text.getCenterPoint();
				RectF rect=text.getBounds();
				
                // The first placement moves the text so its top edge sits 12 units below the
                // viewport top.
                yPos=(rect2[1]-rect.top) + offset;

                // Seven horizontal bands are checked: band 0 keeps the top placement, band 6
                // aligns the bottom edge 10 units above the viewport bottom, and the rest centre
                // on their band. Example: height 700 and band 3 give cellHeight 100 and y 350.
                int index=findEmptyGridCell(document,7,1);
				if(index > 0) {
					if(index >= 6) {
						yPos=(rect2[1]-rect.bottom) + (dy-padding);
					} else {
                		float cellHeight=dy/7f;
						yPos=(index*cellHeight) + 0.5f*cellHeight; 
					}
				}
                
				// Alignment 1 puts the left edge 10 units in and 2 puts the right edge 10 units
				// in; other values stay centred.
				if(align==1) {
					xPos=(rect2[0]-rect.left) + padding;
				} else if(align==2) {
					xPos=(rect2[0]-rect.right) + (dx-padding);
				}

				text.setTransform(xPos, yPos, 1f, 0f);
                // keepInside clamps the result into the padded box after the placements above.
                text.keepInside(padding, offset, dx-padding, dy-padding);
			} else if(newObject instanceof ShapeElement) {
                ShapeElement shape=(ShapeElement)newObject;
                
                // A 3 by 3 grid; row 0 maps to the top edge, row 1 to 1.5 cells (the centre) and
                // row 2 to the full height. Example: height 600 gives 0, 300 and 600; columns map
                // the same way across the width.
                int count=3;
                int index=findEmptyGridCell(document,count,count);
                int row=(index/count), column=index-row*count;
                
                float cellHeight=dy/count;
                float top=(row*cellHeight);
                if(row > 0) {
			        top=(row >= count-1 ? top+1f*cellHeight : top+0.5f*cellHeight);
                }
                
                float cellWidth=dx/count;
                float left=(column*cellWidth);
                if(column > 0) {
                	left=(column >= count-1 ? left+1f*cellWidth : left+0.5f*cellWidth);
                }
                
                shape.placeAt(left, top, padding, offset, dx-padding, dy-padding);
			}
		
			editor.applyAndRestart((new AddObjectAction()).setObject(newObject));
		}
		
        // Both paths leave the picker and call removeScreen for this editor on the parent stack.
        setChild(null);
		panel.setListener((StickerGroup.Listener)null);
        
		ScreenStack stack=(ScreenStack) getParent();
        stack.removeScreen(this, true);
		
		// An edit made from a popover keeps the default transition; every other case switches the
		// stack to ViewTransition.
		if(isEdit && panel.getParent() instanceof Popover) {
			// return to the photo editor
		} else {
			stack.setTransition(ViewTransition.class);
		}
	}
	
    public void showStickerPicker(StickerGroup picker, boolean addNew) {
    	// The picker reports back through onContentChanged or onActivated and is anchored at the
    	// toolbar's sticker item when that item exists.
    	picker.setListener((StickerGroup.Listener)this);
    	setChild(picker);
    	
        int index=toolMenu.indexOfId(R.string.menu_sticker);
    	addControllerView(picker, (index!=-1 ? toolMenu.getAction(index) : null), index);
    }

	@Override
	public void onPanelCancel(FilterListPanel panel) {
		panel.setListener((FilterListPanel.FilterListListener)null);

		ScreenStack stack=(ScreenStack) panel.getParent();
		int pos=stack.getScreens().indexOf(panel);
		if(pos > 0) {
			stack.popTop(true);
		} else {
			if(!Graphics.isLargeScreen) {
				// Small screens switch to transition style 8 for the close.
				stack.setTransitionStyle(8);
			}
			
			stack=(ScreenStack) getParent();

			GenericArray<ViewController> controllers=stack.getScreens();
			pos=controllers.indexOf(this)+1;
			if(pos<controllers.size()) {
				ViewController tmp=controllers.get(pos);
				if(tmp instanceof Controller) {
					HistoryDocument history=((Controller)tmp).getContent();
					history.deleteSessionFile();
				}
			}
            stack.removeScreen(this, true);
		}
	}

	@Override
	public void onFilterPicked(FilterListPanel panel, FilterToolBase tool) {
		// A thumbnail entry opens the per-object effects list rather than a filter.
		if(tool instanceof IconThumbnailFilter) {
			openSubController(((IconThumbnailFilter)tool).getObjectId(), panel);
		} else {
			if(!Graphics.isLargeScreen) {
				// On small screens the list's stack is remembered so onFinished can show it again
				// after the filter closes.
				savedParent=(ScreenStack) panel.getParent();
				savedParent.setTransitionStyle(5);
			}

			ScreenStack stack=(ScreenStack) getParent();
			
			GenericArray<ViewController> controllers=stack.getScreens();
			boolean reuseChild=false;
			
			// The screen directly above this editor may be an earlier filter panel; one of the
			// same filter class is reused as is, while any other has its session file deleted and
			// is removed before a new panel is built.
			int pos=controllers.indexOf(this)+1;
			ViewController tmp=controllers.get(pos);
			if(tmp instanceof FilterPanel) {
				FilterPanel child=(FilterPanel)tmp;
				if(tool.getClass()==child.getHost().getClass()) {
					reuseChild=true;
				}
				if(reuseChild) {
		    		setChild(child);
		    		
		    		stack.removeScreen(this, true);
					return;
				} else {
					child.getContent().deleteSessionFile();
					stack.removeScreenAt(pos);
				}
			}
	    	
			FilterPanel addF;
			// Object effect lists build the filter for their object; other lists build it for the
			// whole picture.
			if(panel instanceof ObjectEffectsPanel) {
				addF=(FilterPanel) tool.createPanelAt(getHostContext(), getPicture(), ((ObjectEffectsPanel)panel).getObjectId());
			} else {
				addF=(FilterPanel) tool.createPanel(getHostContext(), getPicture());
			}

			if(addF!=null) {
				showFilter(addF, null);
			} else {
				tool.setHostView(this);
			}
		}
	}

	/**
	 * Wraps the list panel in its own ScreenStack with a close button as the transition's
	 * secondary view that cancels through onPanelCancel, then presents that stack anchored at
	 * owner's toolbar item.
	 */
	public void pushChildEditor(final FilterListPanel panel, Object owner) {
	    panel.setListener((FilterListPanel.FilterListListener)this);

	    ProgressActivity context=panel.getHostContext();
	    
	    final ScreenStack stack=new ScreenStack(context).pushScreen(panel);

	    LabeledButton closeButton=new LabeledButton(context, false, R.raw.close, 0, Graphics.defaultTextSize);
	    closeButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            onPanelCancel(panel);
	        }
	    });
	    panel.getTransition().secondaryView = closeButton;

	    addControllerView(stack, owner, toolMenu.indexOfTarget(owner));
	}

	@Override
    public void onAttached(HistoryDocument history) {
    	super.onAttached(history);
    	ObjectSelectionController editor=(ObjectSelectionController)history;
    	getDocuments();
    	
    	final PicDocument document=getPicture();
		TimImageProxy proxy=document.sourceImageProxy();
    	if(!document.isReady() || proxy==null) {
			ProgressActivity root=getHostContext();
    		root.clearProgress();
			ErrorInfo error=document.getError();
            if(error!=null) {
                Toast.makeText(root, error.toString()+" cannot load picture!", Toast.LENGTH_LONG).show();
            } else if(proxy==null) {
                Toast.makeText(root, "Error: picture not found on storage!", Toast.LENGTH_LONG).show();
            }
	        done((Object)null);
			return;
    	}
    	
		bottomBar.attachTo(editor);
		
		PanZoomListener zoom=bottomBar.getZoomController();
		ArrayList<PanZoomListener.TouchHandler> alist=new ArrayList<>(2);
		alist.add(cornerHandle);
		alist.add(rotateHandle);
		alist.add(scaleHandle);
		alist.add(moveHandle);
		alist.add(pivotHandle);
		zoom.setTouchHandlers(alist);
		
		ScreenStack parent=(ScreenStack) getParent();
        refreshUndoRedo(editor);

        parent.continueTransition();
		
		MainController.saveRecent(document);
    }
	
	@Override
	public void prepare(PageTransition.PageSlot slot, ViewController nextController, boolean popTransition) {
        lastRect=null;
		
    	getPicture().getViewport();
        
        slot.setTransform(bottomBar.getPageMatrix());
        slot.setPrimaryBitmap(bottomBar.getBaseImage());
        slot.setSecondaryBitmap(bottomBar.getOverlayImage());
	}
	
	@Override
	public void onStarted(Controller child, HistoryDocument newEditor) {
	}
	
	@Override
	public void setAppearing(boolean appearing) {
		super.setAppearing(appearing);
		
		AffineMatrix rect=lastRect;
		if(rect!=null) {
			lastRect=null;
			getLayerController().animateMatrix(rect, 0.5f);
		}
		
    	getHostContext().clearProgress();

        ScreenStack stack=(ScreenStack) getParent();
        if(stack.getCurrentScreen()==this) {
        	float duration=(appearing?0.25f:0f);
        	setToolbarVisible(false, duration);
        }
    }

    /**
     * hidden selects GONE, otherwise VISIBLE; seconds becomes milliseconds, so 0.25 gives 250. The
     * toolbar animates only when its visibility changes and the duration is positive, sliding a
     * full own height from above on large screens or from below otherwise. The undo and redo
     * buttons get the same visibility through their own animation either way.
     */
    public void setToolbarVisible(boolean hidden, float seconds) {
    	int durationMillis = (int) (seconds*1000f);
    	int visible;
    	if (hidden) {
    		visible = View.GONE;
    	} else {
    		visible = View.VISIBLE;
    	}
    	
    	TranslateAnimation animation;
    	IconToolbar appBar=toolMenu;
        if(appBar!=null && appBar.getVisibility() != visible) {
        	if(durationMillis > 0) {
	        	if(Graphics.isLargeScreen) {
	        		float xFromDelta=0f, xToDelta=0f;
	        		float yFromDelta=-1f, yToDelta=0f;
	        		if(hidden) {
	        			yFromDelta=0f;
	        			yToDelta=-1f;
	        		}
	        		animation=new TranslateAnimation(Animation.RELATIVE_TO_SELF, xFromDelta, Animation.RELATIVE_TO_SELF, xToDelta, 
	        				Animation.RELATIVE_TO_SELF, yFromDelta, Animation.RELATIVE_TO_SELF, yToDelta);
	        	} else {
	        		float xFromDelta=0f, xToDelta=0f;
	        		float yFromDelta=1f, yToDelta=0f;
	        		if(hidden) {
	        			yFromDelta=0f;
	        			yToDelta=1f;
	        		}
	        		animation=new TranslateAnimation(Animation.RELATIVE_TO_SELF, xFromDelta, Animation.RELATIVE_TO_SELF, xToDelta, 
	        				Animation.RELATIVE_TO_SELF, yFromDelta, Animation.RELATIVE_TO_SELF, yToDelta);
	        	}
	        	animation.setDuration(durationMillis);
	        	appBar.startAnimation(animation);
        	}
    		appBar.setVisibility(visible);
        }

        if(undoButton!=null) {
        	undoButton.setVisibilityAnimated(visible, durationMillis);
        }
        if(redoButton!=null) {
        	redoButton.setVisibilityAnimated(visible, durationMillis);
        }
    }

	@Override
	public boolean checkState(PhotoAnimator.AnimationState t, boolean isFullCheck) {
        PicDocument document=getPicture();
		LayoutItem rp=document.getViewport();

		t.setPivot(rp.width/2f, rp.height/2f);

        t.setTransform(bottomBar.getPageMatrix());
        t.setMainImage(bottomBar.getBaseImage());
        t.setSecondaryImage(bottomBar.getOverlayImage());
        
        
        // Graphics.tempTransform is a shared scratch matrix: the view transform is scaled by the
        // document scale.
        AffineMatrix cmx=Graphics.tempTransform;
        // The scratch matrix is filled afresh from the page matrix before scaling.
        cmx.copyFrom((Object)bottomBar.getPageMatrix());
        
        float scale=document.getScale();
        cmx.scale(scale, scale);
        
        int index=getSelectedIndex();
    	t.setSource((Drawable2)document.getLayer(index), cmx, isFullCheck);
    	return true;
	}

	@Override
	public boolean canTransition(boolean isPop, ViewController nextController, boolean canClose) {
		if(!isPop || !advance()) {
			if(isPop || canClose) {
				ScreenStack parent=(ScreenStack) getParent();
				if(canClose) {
					if(nextController instanceof PageTransition.PageLoader) {
						parent.setTransition(PageTransition.class);

						bottomBar.setEffectIndex(0);
						bottomBar.clampZoom();
					} else if(parent.getTransitionClass()==ViewTransition.class) {
						bottomBar.setEffectIndex(getSelectedIndex());
					}
				}
				
		        if(!bottomBar.isActive()) {
		        	parent.showContent(bottomBar, true);
		        	bottomBar.invalidateOrReset();
		        }
		        if(!bottomBar.checkRenderReady()) {
	        		bottomBar.setPendingAction(parent.transitionRunnable);
		        	return false;
		        }
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Handles are rebuilt only when the index actually changes.
	 */
	public void setSelectedIndex(int index) {
		if(selectedIndex!=index) {
			selectedIndex=index;
			refreshSelection();
		}
	}

	@Override
	public void saveState(StateStore store) {
		super.saveState(store);
        
        PicDocument document=getPicture();
        store.setValue(document.getUri(), "fileURL");
        VersionStamp.store(document.getStamp(), store, "version");

		if(redoResetVersion!=null) {
			VersionStamp.store(redoResetVersion, store, "redoResetVersion");
		}

        store.setInt(((ObjectSelectionController)getContent()).getSelectedIndex(), "selected");
        
        ViewController subController=getChild();
        if(subController!=null) {
        	BundleState bundle=new BundleState();
        	subController.saveState(bundle);
        	store.setValue(bundle, "subController");
        }
    }
	
    @Override
    public void restoreState(StateStore store) {
    	super.restoreState(store);

    	// Only the store is kept here; its replay runs from the runnable posted in
    	// setDisappearing.
    	savedState=store;
    	redoResetVersion=VersionStamp.load(store, "redoResetVersion");
    }
	
	@Override
	public void onDetached(final HistoryDocument document) {
        super.onDetached(document);
        // refreshUndoRedo returns at once if the history is no longer open.
        refreshUndoRedo(document);
	}
	
	@Override
	public void onAttached(Controller child, HistoryDocument document) {
		if(child.getParent()!=null) {
			// child with animation was added to the container
		} else {
	        ScreenStack stack=(ScreenStack) getParent();          
            stack.replaceScreen(child, true);
		}
	}

	@Override
	public void onRedoAll(Object o) {
        int index=getContent().findVersionIndexStrict(redoResetVersion);
        getContent().redoTo(index);		
	}
	
	@Override
	public void setDisappearing(boolean disappearing) {
		super.setDisappearing(disappearing);

        // shouldShowToolbar returns false, so the toolbar is shown, animated over 0.25 seconds
        // while disappearing.
        setToolbarVisible(shouldShowToolbar(), (disappearing?0.25f:0f));
        
        // integrity check
        if(AppPrefs.signatureDigest[4]-AppPrefs.signatureDigest[13] != AppPrefs.signatureDigest[15]-1) {
        	getHostContext().finish();
        } else if(savedState!=null) {
			// Posting makes restoreFromSavedState run after this call returns, with savedState
			// consumed on that first run.
			getDocuments().post(new Runnable() {
				@Override
				public void run() {
					restoreFromSavedState();
				}
			});
        }
	}
	
    @Override
    public void onSelect(int position) {
		switch(position) {
		case 4: {
			HistoryDocument history=getContent();
			history.commitHistory();
			
			redoResetVersion=getPicture().getStamp().toStamp();
			history.undoAllIfIdle();
			} break;
		}
    }
	
	@Override
	public void onFinished(Controller child, HistoryDocument removed) {
		boolean transferState=true;
		
		lastRect=null;
		ScreenStack stack=(ScreenStack) getParent();
		boolean animate;
		if(child.isFinished2()) {
			animate=!removeStickerOverlay();
			if(savedParent != null) {
				setChild(null);
				if(child instanceof FilterPanel && child.shouldApply(removed)) {
	        		setLastRect(((FilterPanel)child).getTransform());
	        	} 
				stack.replaceScreen(savedParent, true);
				transferState=false;
			}
		} else {
			HistoryDocument editor=getContent();
			if(removed!=editor && child.canAccept(editor)) {
				getHostContext().showProgressAfter(R.string.progress_working, 0.75f);
			}
			animate=true;
		}
		savedParent=null;
	
        // Normal teardown drops the child, detaches it from the removed document, deletes that
        // document's session file and calls removeScreen for this editor, animated only when the
        // screen on top is a page loader.
        if(transferState) {
    		setChild(null);
        	
        	if(removed!=null) {
        		removed.clearListener(child);
        		removed.deleteSessionFile();
        	}
        	stack.removeScreen(this, animate ? stack.getTopScreen() instanceof PageTransition.PageLoader : animate);
        }
	}

	@Override
	public void setPresenting(boolean showing) {
		super.setPresenting(showing);

		setToolbarVisible(true, (showing?0.25f:0f));
        if(showing) {
        	getLayerController().finishZoom();
        }
	}
	
	@Override
	public void onContainerAttached() {
        AbsoluteLayout rootView=(AbsoluteLayout)getDocuments();

        CGSize rsize=rootView.getLayoutSize();
        float width=rsize.width, height=rsize.height;
        
        Context context=rootView.getContext();
		boolean isLargeScreen=Graphics.isLargeScreen;
    	bottomBar=new PhotoRenderView(getHostContext());
        bottomBar.size.set(width, height);
        
    	IconToolbar toolbar=new IconToolbar(getHostContext());
    	toolbar.addItem(R.string.menu_effect, R.raw.magic_wand, this, findMethod("effect", new Class[] {Object.class}));
    	toolbar.addItem(R.string.menu_sticker, R.raw.word_balloon, this, findMethod("sticker", new Class[] {Object.class}));
    	toolbar.addItem(R.string.menu_export, R.raw.share, this, findMethod("export", new Class[] {Object.class}));
    	
    	if(isLargeScreen) {
    		toolbar.addItem(0, R.string.app_name, R.drawable.icon, this, findMethod("done", new Class[] {Object.class}), true);
    	}

    	toolbar.setVisibility(View.GONE);
    	rootView.addView(toolbar);
        toolMenu=toolbar;
    	
    	updateToolbarLayout();
        
        HistoryDocument undoMan=getContent();
    	float scale=Scale.scale;
    	// Element bitmaps are 40 units square in density-scaled pixels, for example 80x80 at
    	// density 2.0. Drawing coordinates stay in the 40-unit space.
    	int size=Math.round(40.0f*scale);
    	// The diamond bitmap is drawn three times with the shared shadow paint: a blurred
    	// half-transparent black shadow, a blue fill, then a white outline.
    	Bitmap bMove=BitmapAllocator.createBitmap(size, size, true);
    	bMove.eraseColor(0x0);
    	Canvas cMove=new Canvas(bMove);
    	cMove.scale(scale, scale);
    	Paint p = Graphics.shadowPaint;
    	Path path4Move = Graphics.loadPath(rootView.getResources(), R.raw.handle_scale40);
    	path4Move.moveTo(20f, 8f);
    	path4Move.lineTo(32f, 20f);
    	path4Move.lineTo(20f, 32f);
    	path4Move.lineTo(8f, 20f);
    	path4Move.close();
    	p.setMaskFilter(new BlurMaskFilter(3f, BlurMaskFilter.Blur.NORMAL));
    	p.setColor(0x80000000);
    	p.setStrokeWidth(2f);
    	p.setStrokeJoin(Paint.Join.MITER);
    	p.setStyle(Paint.Style.FILL_AND_STROKE);
    	cMove.drawPath(path4Move, p);
    	// The blur must be removed from the shared paint before the sharp passes, and from all
    	// later users of Graphics.shadowPaint.
    	p.setMaskFilter(null);
    	p.setStyle(Paint.Style.FILL);
    	p.setColor(0xff007aff);
    	cMove.drawPath(path4Move, p);
    	p.setColor(0xffffffff);
    	p.setStyle(Paint.Style.STROKE);
    	cMove.drawPath(path4Move, p);
    	p.setStyle(Paint.Style.FILL);
    	
    	scale=Scale.scale;
        size=Math.round(40f*scale);
        // The rotate bitmap is a white disc of radius 16 with a blurred shadow, the loaded rotate
        // glyph in blue with a white 1-unit outline, and a blue centre dot of radius 9.
        Bitmap bRotate=BitmapAllocator.createBitmap(size, size, true);
        bRotate.eraseColor(0x0);
    	Canvas cRotate=new Canvas(bRotate);
    	cRotate.scale(scale, scale);
    	p=Graphics.shadowPaint;
    	Path pathCircle=new Path();
    	pathCircle.addCircle(20f, 20f, 16f, Path.Direction.CW);
    	p.setMaskFilter(new BlurMaskFilter(3f, BlurMaskFilter.Blur.NORMAL));
    	p.setColor(0x80000000);
    	cRotate.drawPath(pathCircle, p);
    	p.setMaskFilter(null);
    	p.setColor(0xffffffff);
    	cRotate.drawPath(pathCircle, p);
    	
    	Path pathRotate = Graphics.loadPath(rootView.getResources(), R.raw.handle_rotate40);
    	p.setColor(0xff007aff);
    	cRotate.drawPath(pathRotate, p);
    	p.setStrokeWidth(1f);
    	p.setColor(0xffffffff);
    	p.setStyle(Paint.Style.STROKE);
    	cRotate.drawPath(pathRotate, p);
    	p.setStyle(Paint.Style.FILL);
    	
    	p.setStyle(Paint.Style.FILL);

    	pathRotate.rewind();
    	pathRotate.addCircle(20f, 20f, 9f, Path.Direction.CW);
    	p.setColor(0xff007aff);
    	cRotate.drawPath(pathRotate, p);
    	
        // The size and corner tools share the diamond bitmap; the pivot tool has none and only
        // follows its target handle.
        scaleHandle=(WordBalloonSizeTool) (new WordBalloonSizeTool()).attach(new BitmapOverlay(bMove), this, undoMan);
        moveHandle=(WordBalloonTailTool) (new WordBalloonTailTool()).attach(new BitmapOverlay(Graphics.createShadowBitmap(10f)), this, undoMan);
        rotateHandle = (ScaleRotateTool) (new ScaleRotateTool()).attach(new BitmapOverlay(bRotate), this, undoMan);
        cornerHandle = (RotateTool) (new RotateTool()).attach(new BitmapOverlay(bMove), this, undoMan);
        pivotHandle = (MoveTool) (new MoveTool()).attach(null, this, undoMan);

        pivotHandle.setAppearing(true);
        
     	// The same 533 width threshold as onLayoutChanged; small screens use a fixed 48 icon size.
     	boolean largeButton=(width>=533);
    	float iconSize=(isLargeScreen ? toolbar.getBarHeight() : 48.0f);
        InsetBox undo = createUndoButton(context, largeButton, width, iconSize);

		// On large screens undo lives in the toolbar and redo is placed just after the toolbar,
		// below it; on small screens both are hidden children of the root, with redo after undo.
		if(isLargeScreen) {
    		toolbar.addView(undo);
    	} else {
    		undo.setVisibility(View.GONE);
    		rootView.addView(undo);
    	}
        
        float vpos=(isLargeScreen ? toolbar.getLayoutSize().height : iconSize);
		InsetBox redo = createRedoButton(context, largeButton, width, iconSize, vpos);
        redo.setVisibility(View.GONE);

        if(isLargeScreen) {
        	rootView.addChildAfter(redo, toolbar);
        } else {
        	rootView.addChildAfter(redo, undoButton);
        }
		
		// Large screens get a 16-unit content inset on each side.
		float border=(isLargeScreen ? 16f : 0f);
        bottomBar.setContentPadding(Insets.of(border, border, border, border));
        
        if(savedState != null) {
			// black cover, removed again by removeStickerOverlay()
			AbsoluteLayout overlay=new TouchSinkView(context);
			// The id 123 is what removeStickerOverlay looks up; restoreFromSavedState,
			// setIdle(false) and onFinished remove the cover.
			overlay.setId(123);
			overlay.setBackgroundColor(0xff000000);
			AbsoluteLayout.setFrame(overlay, 0f, 0f, width, height).setGravity(18); 
			rootView.addView(overlay);
        }
        
        // The toolbar starts hidden with no animation until setAppearing or setDisappearing shows
        // it.
        setToolbarVisible(true, 0f);
    }
	
	/**
	 * Builds the object's context menu and shows it as a choice dialog whose picks go to
	 * onObjectMenuItem; nothing is shown for a missing object or a finishing activity. A
	 * PictureItem gets six entries, for example edit, object effect, transform, arrange,
	 * duplicate, delete; other objects get five, without transform.
	 */
	public void showObjectMenu(final int objectId) {
		ProgressActivity context=getHostContext();
		if(context==null || context.isFinishing()) {
			return;
		}
		
		PicDocument document=(PicDocument)getContent().getOwner();
		Drawable2 object;
		object = (Drawable2) document.getLayer(objectId);

		if(object!=null) {
			int optionCount=5;
			boolean isPictureItem = object instanceof PictureItem;
			if(isPictureItem) {
				++optionCount;
			}
			int[] menu=new int[optionCount];

			String menuTitle;
			Drawable menuIcon = null;
			Class<?> cls=object.getClass();
			// The exact StickerDrawable class offers replace and shows a 42-unit scaled preview of
			// the sticker as icon; subclasses and other objects offer edit.
			if(cls==StickerDrawable.class) {
				menu[0]=R.string.replace;
				
				menuTitle=context.getString(R.string.sticker);
				
				int iconSize=(int) (42f*Scale.scale);
				StickerDrawable sticker=(StickerDrawable) object;
				menuIcon=new ScaledPictureDrawable(sticker, iconSize, iconSize);
				menuIcon.setFilterBitmap(true);
			} else {
				menu[0]=R.string.edit;
				// Arc text uses its tag as title; other objects use the word balloon string.
				if(cls==ArcTextSticker.class) {
					ArcTextSticker textItem=(ArcTextSticker) object;
					menuTitle=textItem.getTag();
				} else {
					menuTitle=context.getString(R.string.wordballoon);
				}
			}
			
			int index=1;
			menu[index++]=R.string.object_effect;
			if(isPictureItem) {
				menu[index++]=R.string.transform;
			}
			menu[index++]=R.string.arrange;
			menu[index++]=R.string.duplicate;
			menu[index++]=R.string.delete;
			
			ChoiceDialogs.ItemListener listener=new ChoiceDialogs.ItemListener() {
				@Override
				public void onItemSelected(int which) {
					onObjectMenuItem(which, objectId);
				}
			};
			context.showDialog(ChoiceDialogs.create(context, menuTitle, menuIcon, menu, listener));
		}
	}
	
	/**
	 * Syncs the selection with the editor: a changed index rebuilds the handles, an unchanged one
	 * repositions them and rebuilds only when the test pass in updateHandles reports a mismatch.
	 * The render view is redrawn when this editor is finished or on top, and the undo and redo
	 * buttons are updated from the history.
	 */
	public void refreshUndoRedo(HistoryDocument history) {
		if(!history.isOpen()) {
			return;
		}
        
        ObjectSelectionController editor=(ObjectSelectionController) getContent();
		int selIndex=editor.getSelectedIndex();
		if(selectedIndex!= selIndex) {
			setSelectedIndex(selIndex);
		} else if(!updateHandles(true)) {
			refreshSelection();
		}
		
		if(isFinished() || ((ScreenStack)getParent()).getTopScreen()==this) {
			bottomBar.invalidateOrReset();
		}
        
		boolean hasUndo=history.canUndo(), hasRedo=history.canRedo();
		undoButton.setEnabled(hasUndo);

		// On small screens undo's shown flag is false whenever undo or redo is possible, with
		// delay -3.0.
		if(!Graphics.isLargeScreen) {
			float delay=-3.0f;
			undoButton.setShown((hasUndo || hasRedo ? false : true), delay);
		}
		
		float delay=-3.0f;
		// Redo's shown flag is false whenever redo is possible.
		redoButton.setShown((hasRedo ? false : true), delay);
	}
	
	@Override
	public void setIdle(boolean isIdle) {
		super.setIdle(isIdle);

		// Leaving idle drops any restore cover still over the editor.
		if(!isIdle) {
			removeStickerOverlay();
		}
	}
	
	@Override
	public void onHistoryLoaded(HistoryDocument history) {
		if(history.isOpen()) {
			refreshUndoRedo(history);
		}
	}
	
	/**
	 * Positions the handles for the selected layer. With testOnly it first returns false when the
	 * enabled handles do not match what the layer needs; when they match it still moves them. An
	 * unsupported layer type throws ReferenceException, and with no selection the test fails if
	 * any handle is enabled.
	 */
	public boolean updateHandles(boolean testOnly) {
		int selectedIndex=getSelectedIndex();
		if(selectedIndex!=0) {
			PicDocument document=(PicDocument)getContent().getOwner();
			LayoutItem rp=document.getViewport();
			CGRect bounds=rp.bounds;
			float width=bounds.width, height=bounds.height;
			
			float scale=document.getScale();
			Drawable2 layer=(Drawable2) document.getLayer(selectedIndex);
			if(layer instanceof ShapeElement) {
				ShapeElement sticker=(ShapeElement)layer;
				boolean hasTail=sticker.hasTail();
				
				if(testOnly) {
					if(!scaleHandle.isEnabled()) {
						return false;
					}
					if(hasTail!=moveHandle.isEnabled()) {
						return false;
					}
				}

				AboutPanel mx=bottomBar.advance();

				if(hasTail) {
					// The tail handle sits on the tail point, mapped from document to view units
					// by the document scale.
					moveHandle.getDocuments().scaleAt(sticker.tailX*scale, sticker.tailY*scale, mx);
				}

				Element scaleHandle=this.scaleHandle.getDocuments();
				float objW = sticker.width;
				float objH = sticker.height;
				float sx = sticker.centerX-0.5f*objW;
				float sy = sticker.centerY-0.5f*objH;

				// pick the corner with the most free space around the object
				float d=sx*sy;
				// Free area is compared in the order top-left, top-right, bottom-right,
				// bottom-left; bit 1 means right and bit 2 bottom, and bits 4 and 8 mark a centre
				// more than 10 units off the viewport centre horizontally and vertically. Example:
				// viewport 400x300, shape 100x60 centred at 100,80 gives areas 2500, 12500, 47500
				// and 9500, so position 3, then 15 after both offset bits.
				int position = 0;
				float right=sx+objW;
				float d1=(width-right)*sy;
				if(d1 > d) {
					position = 1;
				} else {
					d1=d;
				}
				float bottom=sy+objH;
				float d2=(width-right)*(height-bottom);
				if(d2 > d1) {
					position = 3;
				} else {
					d2=d1;
				}
				if((right-objW)*(height-bottom) > d2) {
					position = 2;
				}
				
				float objW1 = objW*0.5f;
				if(Math.abs(0.5f*width-sticker.centerX) > 10f) {
					position |= 4;
				}
				float objH1 = 0.5f*objH;
				if(Math.abs(0.5f*height-sticker.centerY) > 10f) {
					position |= 8;
				}
				
				// Bits 1 and 2 pick the corner, so position 15 puts the handle at the bottom-right
				// corner 150,110 before scaling.
				float offsetX = ((position&1)==0 ? -objW1 : objW1);
				float offsetY = ((position&2)==0 ? -objH1 : objH1);
	        	scaleHandle.scaleAt((sticker.centerX+offsetX)*scale, (offsetY+sticker.centerY)*scale, mx);
	        	scaleHandle.kind = position;

		        bottomBar.endUpdate();
			} else if(layer instanceof PictureItem) {
				PictureItem source=(PictureItem)layer;
				int transformType = source.tag;
				
				float cx=0.5f*width, cy=0.5f*height;
				// Corners are four x,y pairs; the one nearest the viewport centre gets the handle.
				float points[]=source.getMappedCorners();
				
				float dx=points[0] - cx;
				float dy=points[1] - cy;
				float min=dx*dx+dy*dy;
				int handleIndex=0;
				for(int i=2; i<8; i += 2) {
					dx=points[i] - cx;
		        	dy=points[i+1] - cy;
		        	float d=dx*dx+dy*dy;
		        	
		        	if(d < min) {
		        		handleIndex=i;
						min=d;
		        	}
				}

				float px=points[handleIndex+0]*scale;
		        float py=points[handleIndex+1]*scale;
		        
		        // The handle kind is the opposite corner: adding 4 and wrapping at 8 turns pair
		        // index 2 into 6.
		        handleIndex+=4;
		        if(handleIndex>=8) {
		        	handleIndex-=8;
		        }

		        BaseTool tool=rotateHandle;
		        // Tag 1 uses the corner tool, as in refreshSelection; other tags use the rotate
		        // tool.
		        if(transformType==1) {
		        	tool=cornerHandle;
		        }
				if(testOnly && !tool.isEnabled()) {
					return false;
				} 

				AboutPanel mx=bottomBar.advance();
	        	Element handle=tool.getDocuments();
	        	handle.scaleAt(px, py, mx);
	        	handle.kind = handleIndex;
		        
		        bottomBar.endUpdate();
			} else {
				throw new ReferenceException(selectedIndex, document, getContent());
			}
		} else if(testOnly) {
			if(scaleHandle.isEnabled() || moveHandle.isEnabled()
					|| rotateHandle.isEnabled() || cornerHandle.isEnabled()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Saves the history, then opens the filter list for the whole picture with the selected layer,
	 * anchored at the toolbar item that triggered it.
	 */
	public void effect(Object anchor) {
    	HistoryDocument editor=getContent();
        editor.save();

        PicDocument document=getPicture();
        Drawable2 layer = (Drawable2) document.getLayer(getSelectedIndex());
        
        ProgressActivity context=getHostContext();
		FilterListPanel panel;
		panel=new FilterMenu(context)
					.setImages(document.sourceImageProxy(), document.sourceAlphaProxy(), layer);

		pushChildEditor(panel, anchor);
	}
	
	/**
	 * Saves the history first so the exporter works from the stored picture; it reports back
	 * through onExportFinished.
	 */
	public void export(Object anchor) {
    	HistoryDocument editor=getContent();
        editor.save();
        
        PictureExporter exportPanel=(new PictureExporter(getHostContext())).attachSource(getPicture());
        exportPanel.setListener((PictureExporter.ExportListener)this);
        addControllerView(exportPanel, anchor, toolMenu.indexOfTarget(anchor));
	}

	@Override
	public void onStart() {
		PicDocument document=(PicDocument)getContent().getOwner();
		super.onStart();
	}
	
	public PanZoomListener getLayerController() {
         return bottomBar.getZoomController();
	}
	
	/**
	 * Opens the sticker picker. A StateStore anchor comes from restoreFromSavedState: a positive
	 * "sticker" id loads that layer as an edit and the picker restores its state. A toolbar anchor
	 * loads the selected layer but leaves emptySticker true, so setContent receives false.
	 */
	public void sticker(Object anchor) {
       	Drawable2 object=null;
       	boolean emptySticker=true;

		HistoryDocument history=getContent();
		history.save();
		
       	int targetId=0;
       	StateStore savedState=null;

        if(anchor instanceof StateStore) {
        	savedState=(StateStore)anchor;
        	targetId=savedState.getInt("sticker");
        	if(targetId>0) {
                PicDocument document=(PicDocument)getContent().getOwner();
               	object=(Drawable2) document.getLayer(targetId);
               	emptySticker=false;
       		}
        } else {
            PicDocument document=getPicture();
           	object=(Drawable2) document.getLayer(getSelectedIndex());
        }

        StickerGroup panel=(new StickerGroup(getHostContext())).setContent(object, !emptySticker);
        if(savedState!=null) {
        	panel.restoreState(savedState);
        }
        
        showStickerPicker(panel, savedState==null ? true : false);
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	/**
	 * Hides the size, tail, rotate and corner handles, then shows the ones the selected layer
	 * needs: tail (if present) and size for shapes, corner or rotate by tag for picture items. The
	 * pivot tool targets the primary handle, and the new element list is positioned through
	 * updateHandles(false).
	 */
	public void refreshSelection() {
        bottomBar.advance();
    	MutableArray<Element> array=new MutableArray<>(2);
       
        scaleHandle.setAppearing(false);
        moveHandle.setAppearing(false);
        rotateHandle.setAppearing(false);
        cornerHandle.setAppearing(false);
        
	    int selIndex=selectedIndex;
	    Element handle;
	    if(selIndex!=0) {
	    	PicDocument document=(PicDocument)getContent().getOwner();
			Drawable2 layer=(Drawable2) document.getLayer(selIndex);

			if(layer instanceof ShapeElement) {
				boolean hasTail=((ShapeElement) layer).hasTail();
		        if(hasTail) {
		        	moveHandle.setAppearing(true);
		        	array.add(moveHandle.getDocuments());
		        }
				
		        scaleHandle.setAppearing(true);
		        handle=scaleHandle.getDocuments();
		        array.add(handle);
		        pivotHandle.setTarget(handle);
			} else if(layer instanceof PictureItem) {
				PictureItem item=(PictureItem)layer;
				int transformType = item.tag;
				
		        BaseTool tool;
				if(transformType==1) {
		        	tool=cornerHandle;
				} else {
					tool=rotateHandle;
				}
	        	tool.setAppearing(true);
	        	handle=tool.getDocuments();
	        	array.add(handle);
	        	pivotHandle.setTarget(handle);
			} else {
				// The selection is reset before throwing, so a later call sees no selection
				// instead of failing again.
				selectedIndex=0;
				throw new ReferenceException(selIndex, document, getContent());
			}
	    }
	    
        bottomBar.setElements(array);
        updateHandles(false);
        bottomBar.endUpdate();
	}
	
	public PicDocument getPicture() {
		return ((PicDocument)getContent().getOwner());
	}
	
	public void updateToolbarLayout() {
		// Graphics.scaler is a shared inset object that is cleared before use.
		Insets padding=Graphics.scaler;
		padding.copyFrom(Insets.EMPTY);

		 if(!shouldShowToolbar()) {
			 // add space (to eliminate overlapping with the toolbar)
			 CGRect rect=AbsoluteLayout.getScrollRect(toolMenu);
			 // The toolbar's height is reserved on the left on large screens and on the right
			 // otherwise.
			 float barHeight=rect.height;

			 // add padding to the toolbar alignment side
			 if(Graphics.isLargeScreen) {
				 padding.left=barHeight;
			 } else {
				 padding.right=barHeight;
			 }
		}
		bottomBar.setContentPadding(padding);
	}

	@Override
	public TaskList<? extends AboutPanel> getTaskList() {
		return bottomBar;
	}

	@Override
	public int getDefaultId() {
		int id = 0;
		HistoryDocument history=getContent();
		if(history.canUndo()) {
	        id = 4;
		}
		else if (findRedoIndex() != -1) {
			id = 5;
		}
		return id;
	}

}
