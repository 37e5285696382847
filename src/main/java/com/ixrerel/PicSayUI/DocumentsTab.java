/*
 * Shows the pictures held by the SavedPicStore singleton in a grid under an icon toolbar with two
 * tabs, and opens, duplicates or deletes them. onContainerAttached builds the toolbar and grid and
 * registers this tab with the store. The store then calls back into onItemsChanged, which fills or
 * refreshes the adapter through loadDocuments, and into onItemUpdated, which installs a finished
 * thumbnail and asks for the next one through loadVisibleThumbnails. Only one preview load is
 * outstanding at a time: pendingThumbnail holds it, and prefetchThumbnail starts a new one only
 * while that field is null. Without an OpenListener, selection uses a modal multi-choice action
 * mode from API 11 or a context menu before it, and both end in handleMenuAction.
 */
package com.ixrerel.PicSayUI;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import IxraRio.CGSize;

import app.core.GenericArray;
import app.core.StateStore;
import app.view.AbsoluteLayout;
import app.view.AppSession;
import app.view.Graphics;
import app.view.PlatformCompat;
import app.view.ProgressActivity;
import app.view.Scale;
import app.view.ViewController;

import com.ixrerel.PicSay.FileImageLoader;
import com.ixrerel.PicSay.SavedPicStore;
import com.ixrerel.PicSay.SavedPicStore.CacheEntry;
import com.ixrerel.PicSay.SavedPicStore.CacheListener;
import com.ixrerel.PicSayUI.Legacy.AppPrefs;
import com.ixrerel.PicSayUI.Legacy.IconToolbar;
import com.ixrerel.PicSayUI.Legacy.ReflectiveCall;
import com.ixrerel.Shared.BitmapSprite;
import com.ixrerel.Shared.Dependable;
import com.ixrerel.Shared.ObjectTask;
import com.ixrerel.widget.TintedBitmapDrawable;
import com.ixrerel.widget.ScreenStack;
import com.ixrerel.widget.SpriteDrawable;
import com.ixrerel.picsayfree.R;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Serves at once as the grid's item-click listener, the pre-Honeycomb context-menu creator, the
 * handler for menu-item clicks and the store's cache listener.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DocumentsTab extends ViewController implements MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener, AdapterView.OnItemClickListener, CacheListener {
	
	/**
	 * When set, tapping an item hands its image to this listener instead of opening it in the
	 * StartPanel screen below.
	 */
	public interface OpenListener {
		/**
		 * Receives the value of getImage() for the tapped entry.
		 */
		public void onOpenDocument(Dependable resolvable);
	}
	/**
	 * Created only when the tab is not embedded and the platform is API 11 or later; it stays null
	 * otherwise, so every use checks for null first.
	 */
	SelectionObserver selection;
	ArrayList<CacheEntry> documents;
	/**
	 * The single preview load in flight; while it is non-null no other load starts, until
	 * onItemUpdated or setPresenting clears it.
	 */
	ObjectTask pendingThumbnail;
	IconToolbar tabBar;
	GridView grid;
	/**
	 * 0 for the recent tab and 1 for the starred tab; restoreState clamps it to that range, and
	 * setTab only reads it.
	 */
	int tabIndex = 0;
	/**
	 * Kept by restoreState until restoreSelection uses it once an adapter exists, and then
	 * cleared.
	 */
	StateStore savedState;
	final SavedPicStore documentStore = SavedPicStore.getInstance();
	
	private final OpenListener openListener;
	/**
	 * True whenever a listener was given; it keeps the plain back icon on large screens and skips
	 * all selection set-up.
	 */
	private final boolean embedded;

	public DocumentsTab(ProgressActivity parent) {
		this(parent, null);
	}
	
	public DocumentsTab(ProgressActivity parent, OpenListener listener) {
		super(parent);

		openListener = listener;
		embedded = listener != null;
	}
	
	/**
	 * From API 11, reads the theme's action bar size in pixels and, only when it differs from the
	 * bar's current layout height, puts the bar at the top and gives the grid the rest. For
	 * example, a height of 1000 and a bar of 96 frames the grid at y 96 with height 904.
	 */
	@Override
	public void onLayoutChanged(int width, int height, int oldWidth, int oldHeight) {

		if (PlatformCompat.sdkVersion >= 11) {
			Context ctx = tabBar.getContext();
			ViewGroup.LayoutParams params = tabBar.getLayoutParams();
			int tabBarSize = params.height;
			int h = tabBarSize;
			
			TypedValue tv = new TypedValue();
			if (ctx.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
				h = TypedValue.complexToDimensionPixelSize(tv.data, ctx.getResources().getDisplayMetrics());
			
			if (h != tabBarSize) {
				AbsoluteLayout.setFrame(tabBar, 0, 0, width, h);
				AbsoluteLayout.setFrame(grid, 0, h, width, height-h);
			}
		}
	}
	
	/**
	 * Shared by the context menu and the action mode; a null entry, such as when no checked item
	 * could be found, is ignored. Ids outside the four cases do nothing.
	 */
	public void handleMenuAction(int id, CacheEntry item)
	{
		if (item == null)
			return;

		switch (id)
		{
		case R.id.menu_duplicate:
			documentStore.duplicate(item);
			break;
		case R.id.menu_delete:
			{
				// A one-item list lets a single delete take the same confirmation path as a
				// multi-delete.
				ArrayList<CacheEntry> list = new ArrayList<CacheEntry>(1);
				list.add(item);
				deleteSelected(true, list);
			}
			break;
		case R.id.menu_edit:
			openDocumentDelayed(item);
			break;
		case R.id.menu_star:
			AppPrefs.showFavoritesUpgradeDialog(getHostContext());
			break;
		}
	}
	
	/**
	 * Stores the tab and the first visible grid position; the position falls back to 0 when there
	 * is no container or grid, so a restore starts at the top.
	 */
	@Override
	public void saveState(StateStore store) {
		store.setInt(tabIndex, "tab");

		int scrollPos = 0;
		if (hasContainer()) {
			GridView grid = getGrid();
			if (grid != null)
				scrollPos = grid.getFirstVisiblePosition();
		}
		store.setInt(scrollPos, "listIndex");
		super.saveState(store);
	}
	
	@Override
	public void onItemUpdated(CacheEntry item) {
		// Cleared first so that the loadVisibleThumbnails call at the end can start the next load.
		pendingThumbnail = null;
		if (item != null) {
			GridView grid = getGrid();
			DocumentAdapter adapter = (DocumentAdapter) grid.getAdapter();
			if (adapter != null) {
				
				ArrayList<CacheEntry> documents = adapter.getDocuments();
				int pos = documents.indexOf(item);
				if (pos >= 0) {
					int firstPos = grid.getFirstVisiblePosition();
					// Turns the adapter index into a child index. An entry at 12 with 9 first
					// visible is child 3. Entries off screen are skipped and get their drawable
					// later in getView.
					pos -= firstPos;
					if (pos >= 0 && pos < grid.getChildCount()) {
						View child = grid.getChildAt(pos);
						if (child != null) {
							ImageView icon = (ImageView) child.findViewById(android.R.id.icon);
							if (icon != null)
								icon.setImageDrawable(new SpriteDrawable(item.data));
						}
					}
				}
			}
		}
		loadVisibleThumbnails();
	}

	@Override
	public void onItemsChanged(ArrayList<CacheEntry> items) {
		// A null list is ignored; otherwise the store's current list is read again rather than the
		// one passed in.
		if (items != null) {
			documents = null;
			loadDocuments();
		}
	}

	/**
	 * Puts ready sprites back on the visible cells. It assumes child i shows entry firstPos + i,
	 * which is why firstPos advances even for null children.
	 */
	@Override
	public void setAppearing(boolean on) {
		super.setAppearing(on);

		GridView grid = getGrid();
		ListAdapter adapter = grid.getAdapter();
		if (adapter != null) {
			ArrayList<CacheEntry> items = ((DocumentAdapter)adapter).getDocuments();
			int firstPos = grid.getFirstVisiblePosition();
			int n = grid.getChildCount();
			for (int i = 0; i < n; i++) {
				View child = grid.getChildAt(i);
				if (child != null) {
					ImageView icon = (ImageView) child.findViewById(android.R.id.icon);
					if (icon != null) {
						CacheEntry ce = items.get(firstPos);
						FileImageLoader sprite = ce.data;
						if (sprite != null && sprite.isReady())
							icon.setImageDrawable(new SpriteDrawable(ce.data));
					}
				}
				firstPos++;
			}
		}
	}
	
	/**
	 * With prompt set, the pref_confirmdelete preference (default true) decides between the dialog
	 * and a direct recursive delete. The direct path deletes through the store and then notifies
	 * the selection observer, which ends any action mode and clears the checks.
	 */
	void deleteSelected(boolean prompt, ArrayList<CacheEntry> items) {
		if (prompt) {
			if (AppSession.getPreferences().getBoolean("pref_confirmdelete", true))
				showDeleteDialog(items);
			else
				deleteSelected(false, items);
		} else {
			documentStore.deleteItems(items);
			if (selection != null)
				selection.onChanged();
		}
	}
	
	/**
	 * Always returns true, so it never blocks a transition.
	 */
	@Override
	public boolean canTransition(boolean up, ViewController c, boolean animated) {
		if (up || animated) {
			ScreenStack stack = (ScreenStack) getParent();
		}
		
		return true;
	}

	@Override
	public void restoreState(StateStore store) {
		int tab = store.getInteger("tab");
		// A saved value such as 2 or -1 falls back to the recent tab.
		if (tab < 0 || tab > 1)
			tab = 0;
		tabIndex = tab;
		savedState = store;
		
		super.restoreState(store);
	}
	
	/**
	 * Opens after 50 ms in the StartPanel directly below this screen; does nothing if there is
	 * none.
	 */
	void openDocumentDelayed(final CacheEntry item)
	{
		final GridView grid = getGrid();
		grid.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The host is looked up when the runnable runs, not when it is posted, so the
				// stack at that moment decides.
				StartPanel page = findPreviousHost();
				if (page != null)
					page.openDocument(item.getImage());
			}
		}, 50);
	}
	
	/**
	 * Warns with a singular or plural message depending on the item count, and offers a checkbox
	 * to stop future warnings. Only the OK button deletes.
	 */
	void showDeleteDialog(final ArrayList<CacheEntry> items) {
		ProgressActivity activity = getHostContext();
		if (activity == null)
			return;
		
		final AlertDialog.Builder builder = PlatformCompat.instance.createDialogBuilder(activity, 3);
		builder.setTitle(R.string.title_dialog_alert);
		builder.setMessage(items.size() > 1
				? R.string.msg_delete_documents_warning : R.string.msg_delete_document_warning);

		// The checkbox layout is inflated with the dialog's context from PlatformCompat rather
		// than the activity.
		Context dialogCtx = PlatformCompat.instance.getDialogContext(builder, activity);
		LayoutInflater inflater = LayoutInflater.from(dialogCtx);
		
		View checkBoxView = inflater.inflate(R.layout.dialog_checkbox, null);
		final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
		checkBox.setText(R.string.msg_nowarning);
		
		builder.setView(checkBoxView);
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteSelected(false, items);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);

		// The dismiss listener runs after OK and after Cancel alike, so ticking the box and
		// cancelling still turns the prompt off. Errors while saving the preference are swallowed.
		activity.showDialogWithListener(builder.create(), new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				try {
					SharedPreferences prefs = AppSession.getPreferences();
					SharedPreferences.Editor edit = prefs.edit();
					boolean showIt = !checkBox.isChecked();
					edit.putBoolean("pref_confirmdelete", showIt);
					edit.commit();
				} catch (Exception e) { }
			}
		});
	}
	
	/**
	 * Does the reverse of setPresenting: it registers with the store again, restarts thumbnail
	 * loading and restores the grid's click listener.
	 */
	@Override
	public void setDisappearing(boolean on) {
		super.setDisappearing(on);
		
		documentStore.addListener(this, true);
		loadVisibleThumbnails();
		
		getGrid().setOnItemClickListener(this);
	}

	/**
	 * Called from getView and loadVisibleThumbnails. It starts a load only when none is pending
	 * and this tab is a store listener, so the result reaches onItemUpdated. If loadPreview
	 * returns null, a later call may start another load.
	 */
	public void prefetchThumbnail(CacheEntry item) {
		if (pendingThumbnail == null && documentStore.hasListener(this))
			pendingThumbnail = documentStore.loadPreview(item);
	}
	
	@Override
	public void setPresenting(boolean on) {
		super.setPresenting(on);
		
		// Unregistering and dropping the pending task means no thumbnail callbacks arrive while
		// another screen is on top, and loading can start fresh on return.
		documentStore.removeListener(this);
		pendingThumbnail = null;
		
		getGrid().setOnItemClickListener(null);
	}
	
	@Override
	public void onContainerAttached() {
		AbsoluteLayout root = (AbsoluteLayout) getDocuments();
		CGSize rootSize = root.getLayoutSize();
		float w = rootSize.width;
		float h = rootSize.height;
		Context ctx = root.getContext();
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		IconToolbar bar = new IconToolbar(getHostContext(), Graphics.isLargeScreen, true);
		
		// The two tab buttons and the trailing button call setTab and done by reflection, each
		// with an Object argument.
		Method setTab = findMethod("setTab", new Class[]{Object.class});
		bar.addItem(R.string.gallery_tab_recent, 0, this, setTab);
		bar.addItem(R.string.gallery_tab_starred, 0, this, setTab);
		
		int iconId = R.raw.previous;
		// The app icon replaces the back arrow only on large screens when the tab is not embedded.
		if (Graphics.isLargeScreen && !embedded)
			iconId = R.drawable.icon;
		
		bar.addItem(0, 0, iconId, this, findMethod("done", new Class[]{Object.class}), true);
		
		AbsoluteLayout.AbsoluteLayoutParams tabParams = (AbsoluteLayout.AbsoluteLayoutParams) bar.getLayoutParams();
		tabParams.setGravity(34);
		
		float barHeight = bar.getBarHeight();
		// From API 11, the theme's action bar size replaces the toolbar's own height, and the bar
		// is reframed only when they differ.
		if (PlatformCompat.sdkVersion >= 11)
		{
			float h2 = barHeight;
			TypedValue tv = new TypedValue();
			if (ctx.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
				barHeight = TypedValue.complexToFloat(tv.data);
			if (barHeight != h2)
				AbsoluteLayout.setFrame(bar, 0, 0, w, barHeight);
		}
		bar.setBackgroundColor(0xff222222);
		root.addView(bar);
		tabBar = bar;
		
		GridView grid = (GridView) inflater.inflate(R.layout.documents_grid, root, false);
		grid.setId(android.R.id.list);
		// The grid fills the space from the bar's bottom edge to the bottom of the root.
		AbsoluteLayout.AbsoluteLayoutParams gridParams = AbsoluteLayout.setFrame(grid, 0, barHeight, w, h-barHeight);
		gridParams.setGravity(18);
		root.addView(grid);
		this.grid = grid;
		// Clearing a scrapped cell's icon means a recycled cell shows no old thumbnail, and
		// loadVisibleThumbnails treats it as missing.
		grid.setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View scrapView) {
				ImageView imageView = (ImageView) scrapView.findViewById(android.R.id.icon);
				imageView.setImageDrawable(null);
			}
		});
		
		// Shows the tab restored from state as selected.
		bar.setSelectedId(tabIndex == 1
				? R.string.gallery_tab_starred : R.string.gallery_tab_recent);
		
		documentStore.addListener(this, true);
		// Embedded tabs get neither a multi-select mode nor a context menu.
		if (!embedded) {
			if (PlatformCompat.sdkVersion >= 11) {
				selection = new SelectionObserver();
				selection.enableMultiSelect();
			} else {
				grid.setOnCreateContextMenuListener(this);
			}
		}
	}

	/**
	 * Whatever the value of on, drops every visible cell's drawable, so later passes of
	 * loadVisibleThumbnails reload them.
	 */
	@Override
	public void setIdle(boolean on) {
		super.setIdle(on);
		
		GridView grid = getGrid();

		int n = grid.getChildCount();
		for (int i = 0; i < n; i++) {
			View child = grid.getChildAt(i);
			if (child != null) {
				ImageView icon = (ImageView) child.findViewById(android.R.id.icon);
				if (icon != null)
					icon.setImageDrawable(null);
			}
		}
	}

	/**
	 * Target of the toolbar's trailing button; it passes the tag to the parent's matches and does
	 * nothing when there is no parent.
	 */
	public void done(Object tag) {
		ViewController sc = getParent();
		if (sc != null)
			sc.matches(tag);
	}
	
	/**
	 * Used only below API 11. Star is shown only off the starred tab, for an adapter menu, when
	 * the grid has an adapter. Each item's state changes only when its enabled flag differs.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		ProgressActivity activity = getHostContext();
		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(R.menu.documents_menu, menu);
		
		MenuItem favorite = menu.findItem(R.id.menu_star);
		if (favorite != null) {
			boolean contextMenu =
					this.tabIndex != 1 &&
					(menuInfo instanceof AdapterView.AdapterContextMenuInfo);
			if (contextMenu) {
				int pos = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
				contextMenu = getGrid().getAdapter() != null;
			}
			
			if (favorite.isEnabled() != contextMenu) {
				favorite.setVisible(contextMenu);
				favorite.setEnabled(contextMenu);
			}
		}
		// Export is always hidden here.
		favorite = menu.findItem(R.id.menu_export);
		if (favorite != null && favorite.isEnabled()) {
			favorite.setVisible(false);
			favorite.setEnabled(false);
		}
		
		// Each item still enabled routes its click to onMenuItemClick.
		for (int i = 0, n = menu.size(); i < n; i++) {
			MenuItem item = menu.getItem(i);
			if (item != null && item.isEnabled())
				item.setOnMenuItemClickListener(this);
		}
	}
    
	/**
	 * An embedded tab hands the image to its listener; otherwise the document opens after a delay
	 * in the StartPanel below.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long itemID) {

		CacheEntry item = (CacheEntry) parent.getAdapter().getItem(position);
		if (openListener != null)
			openListener.onOpenDocument(item.getImage());
		else
			openDocumentDelayed(item);
	}
	/**
	 * Maps the menu's adapter position back to an entry. It consumes any adapter menu, even with
	 * no adapter, and returns false for other menus so other handlers can take them.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		ContextMenu.ContextMenuInfo contextMenu = item.getMenuInfo();
		
		if (contextMenu instanceof AdapterView.AdapterContextMenuInfo) {
			int pos = ((AdapterView.AdapterContextMenuInfo)contextMenu).position;
			ListAdapter adapter = getGrid().getAdapter();
			if (adapter != null) {
				CacheEntry documentInfo = (CacheEntry) adapter.getItem(pos);
				
				int id = item.getItemId();
				handleMenuAction(id, documentInfo);
			}
			return true;
		}
		return false;
	}

	/**
	 * Null until onContainerAttached runs.
	 */
	GridView getGrid() {
		return grid;
	}
	
	/**
	 * The toolbar passes the ReflectiveCall for the tapped button, and its id tells which tab it
	 * is. Going from tab 0 to starred shows the upgrade dialog; tabIndex itself is not changed
	 * here.
	 */
	public void setTab(Object target) {
		ReflectiveCall method = (ReflectiveCall) target;
		
		int tag = tabBar.getIdForTarget(method);
		int tabNo = (tag == R.string.gallery_tab_starred) ? 1 : 0;
		if (this.tabIndex != tabNo && tabNo == 1)
			AppPrefs.showFavoritesUpgradeDialog(getHostContext());
	}

	/**
	 * State is cleared before use, so only the first call acts. A saved index is applied only when
	 * it is within range: 40 with 30 items is ignored.
	 */
	public void restoreSelection() {
		StateStore state = savedState;
		if (state != null) {
			savedState = null;

			int scrollPos = state.getInteger("listIndex");
			getDocuments();
			GridView grid = getGrid();
			if (grid != null) {
				ListAdapter adapter = getGrid().getAdapter();
				if (adapter != null && scrollPos >= 0 && scrollPos < adapter.getCount())
					grid.setSelection(scrollPos);
			}
		}
	}
	
	/**
	 * Returns the StartPanel just below this controller in the stack. Returns null if this
	 * controller is not found, is at the bottom, or the one below is another type.
	 */
	StartPanel findPreviousHost() {
		ScreenStack parent = (ScreenStack) getParent();
		GenericArray<ViewController> array = parent.getScreens();
		int pos = array.indexOf(this);
		StartPanel page = null;
		
		// only the controller directly below this one is considered
		if (pos != -1) {
			pos--;
			if (pos >= 0) {
				ViewController view = array.get(pos);
				if (view instanceof StartPanel)
					page = (StartPanel) view;
			}
		}

		return page;
	}
	
	/**
	 * Registered on the adapter: any data change ends the action mode and clears checks, so
	 * checked positions never point at entries that have changed. It also holds the live
	 * ActionMode read by hasActiveSelection.
	 */
	private class SelectionObserver extends DataSetObserver
	{
		ActionMode actionMode;
		
		public SelectionObserver() { }

		/**
		 * Needs the grid to exist; onContainerAttached calls it after building the grid.
		 */
		public void enableMultiSelect() {
			GridView grid = getGrid();
			
			grid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
			grid.setMultiChoiceModeListener(choiceListener);
		}
		
		private AbsListView.MultiChoiceModeListener choiceListener = new AbsListView.MultiChoiceModeListener() {

			// Delete and star act on the whole selection and leave the mode open. A delete ends
			// the mode through onChanged once it runs, and every other id acts on the first
			// checked entry and then finishes the mode.
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				int id = item.getItemId();
				switch (id) {
				case R.id.menu_delete:
					deleteSelected(true, getCheckedDocuments());
					break;
				case R.id.menu_star:
					AppPrefs.showFavoritesUpgradeDialog(getHostContext());
					break;
				default:
					CacheEntry data = getSingleCheckedDocument();
					handleMenuAction(id, data);
					mode.finish();
					break;
				}
				return true;
			}

			// Inflates the same menu as the context menu, with trash and star icons tinted 32 by
			// 32 in a colour that depends on API 14. It records the mode so that onChanged can
			// finish it.
			@Override
			public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
				
				Activity activity = getHostContext();
				
				final Resources resources = activity.getResources();
				final MenuInflater inflater = activity.getMenuInflater();
				inflater.inflate(R.menu.documents_menu, menu);
				
				int overflowColor = 0x99333333;
				if (PlatformCompat.sdkVersion >= 14)
					overflowColor = 0xccffffff;
				MenuItem item = menu.findItem(R.id.menu_delete);
				item.setIcon(new TintedBitmapDrawable(resources, R.raw.trash, 32, 32, overflowColor));
				item = menu.findItem(R.id.menu_star);
				item.setIcon(new TintedBitmapDrawable(resources, R.raw.star, 32, 32, overflowColor));
				
				SelectionObserver.this.actionMode = actionMode;
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode actionMode) {
				// Only a match is cleared, so a late destroy of an older mode cannot forget a
				// newer one.
				if (SelectionObserver.this.actionMode == actionMode)
					SelectionObserver.this.actionMode = null;
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode actionMode, int position,
					long id, boolean checked) {
				
				// Invalidating makes the platform call onPrepareActionMode, which recomputes the
				// menu for the new count.
				actionMode.invalidate();
			}

			// Duplicate, edit and star are enabled only when exactly one item is checked, and
			// export is always hidden. Going from 1 check to 2 hides the first three. It returns
			// true only when an item changed, though the plural title is updated for any positive
			// count.
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				Context context = getGrid().getContext();
				int count = getGrid().getCheckedItemCount();
				
				boolean changed = false;
				if (count > 0) {
					MenuItem item = menu.findItem(R.id.menu_duplicate);
					if (item != null) {
						boolean enabled = count == 1;
						if (item.isEnabled() != enabled) {
							item.setVisible(enabled);
							item.setEnabled(enabled);
							changed = true;
						}
					}
					item = menu.findItem(R.id.menu_edit);
					if (item != null) {
						boolean enabled = count == 1;
						if (item.isEnabled() != enabled) {
							item.setVisible(enabled);
							item.setEnabled(enabled);
							changed = true;
						}
					}
					item = menu.findItem(R.id.menu_export);
					if (item != null && item.isEnabled()) {
						item.setVisible(false);
						item.setEnabled(false);
						changed = true;
					}
					item = menu.findItem(R.id.menu_star);
					if (item != null) {
						boolean enabled = count == 1;
						if (enabled) {
							CacheEntry documentInfo = getSingleCheckedDocument();
							enabled = documentInfo != null;
						}
						if (item.isEnabled() != enabled) {
							item.setVisible(enabled);
							item.setEnabled(enabled);
							changed = true;
						}
					}
					
					Resources resources = context.getResources();
					mode.setTitle(resources.getQuantityString(R.plurals.selected_count, count, count));
				}
				return changed;
			}
			
		};
		/**
		 * The checked positions are sparse with keys in ascending order, so with several checks
		 * this returns the lowest position. It returns null with no adapter or no checks.
		 */
		CacheEntry getSingleCheckedDocument() {
			GridView grid = getGrid();
			CacheEntry item = null;
			
			ListAdapter adapter = grid.getAdapter();
			int count = grid.getCheckedItemCount();
			if (adapter != null && count > 0) {
				SparseBooleanArray checked = grid.getCheckedItemPositions();
				
				if (checked != null) {
					for (int i = 0, n = checked.size(); i < n; i++) {
						if (checked.valueAt(i)) {
							int index = checked.keyAt(i);
							item = (CacheEntry) adapter.getItem(index);
							break;
						}
					}
				}
			}
			return item;
		}
		/**
		 * Returns null with no adapter or no checks, otherwise the checked entries in position
		 * order. The array may keep false entries for unchecked positions, hence the value test.
		 */
		ArrayList<CacheEntry> getCheckedDocuments() {
			GridView grid = getGrid();
			ArrayList<CacheEntry> items = null;
			
			ListAdapter adapter = grid.getAdapter();
			if (adapter != null) {
				int count = grid.getCheckedItemCount();
				if (count > 0) {
					items = new ArrayList<CacheEntry>(count);
					
					SparseBooleanArray checked = grid.getCheckedItemPositions();
					if (checked != null) {
						for (int i = 0, n = checked.size(); i < n; i++) {
							if (checked.valueAt(i)) {
								int index = checked.keyAt(i);
								CacheEntry item = (CacheEntry) adapter.getItem(index);
								items.add(item);
							}
						}
					}
				}
			}
			return items;
		}

		@Override
		public void onChanged() {
			if (actionMode != null)
				actionMode.finish();
			grid.clearChoices();
		}
	}
	
	/**
	 * True only while a multi-select action mode is open.
	 */
	public boolean hasActiveSelection() {
		return selection != null && selection.actionMode != null;
	}

	/**
	 * Does nothing while the store has no list. An existing adapter just swaps lists; the first
	 * load also creates the adapter, hooks up the observer, restores the scroll position and sets
	 * the click listener.
	 */
	void loadDocuments() {
		ArrayList<CacheEntry> items = documentStore.getItems();
		if (items != null) {
			
			DocumentAdapter adapter;
			GridView grid = getGrid();
			adapter = (DocumentAdapter) grid.getAdapter();
			if (adapter != null)
				adapter.setDocuments(items);
			else {
				adapter = new DocumentAdapter(items);
				grid.setAdapter(adapter);
				if (selection != null)
					adapter.registerDataSetObserver(selection);
				
				restoreSelection();
				grid.setOnItemClickListener(this);
			}
		}
	}

	/**
	 * Walks the visible cells and skips those already showing a SpriteDrawable. For the first
	 * missing one it requests a preview and stops if a load is now pending, since onItemUpdated
	 * resumes the chain. If no load started, a ready sprite is shown and the walk goes on.
	 */
	void loadVisibleThumbnails() {
		
		if (pendingThumbnail == null) {
			GridView grid = getGrid();
			DocumentAdapter adapter = (DocumentAdapter) grid.getAdapter();
			if (adapter != null) {
				
				ArrayList<CacheEntry> items = adapter.getDocuments();
				int firstPos = grid.getFirstVisiblePosition();
				int n = grid.getChildCount();
				for (int i = 0; i < n; i++) {
					View child = grid.getChildAt(i);
					if (child != null) {
						ImageView icon = (ImageView) child.findViewById(android.R.id.icon);
						if (icon != null) {
							boolean hasThumb = icon.getDrawable() instanceof SpriteDrawable;
							if (!hasThumb) {
								CacheEntry item = items.get(firstPos);
								prefetchThumbnail(item);
								if (pendingThumbnail != null)
									break;
								BitmapSprite sprite = item.data;
								if (sprite != null && sprite.isReady())
									icon.setImageDrawable(new SpriteDrawable(item.data));
							}
						}
					}
					firstPos++;
				}
			}
		}
	}
	
	/**
	 * Holds the store's list directly. Item ids are positions and not stable, so they change when
	 * entries move.
	 */
	public static class DocumentAdapter extends BaseAdapter
	{
		ArrayList<CacheEntry> documents;
		
		public DocumentAdapter(ArrayList<CacheEntry> documents) {
			this.documents = documents;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public int getCount() {
			return documents.size();
		}

		/**
		 * Returns null for positions outside 0 to count - 1, such as -1 or the count itself.
		 */
		@Override
		public Object getItem(int position) {
			Object instance = null;
			if (position >= 0 && position < this.getCount())
				instance = documents.get(position);
			return instance;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public ArrayList<CacheEntry> getDocuments() {
			return documents;
		}
		/**
		 * Compares list identity only, so the same list changed in place does not notify.
		 */
		public void setDocuments(ArrayList<CacheEntry> documents) {
			if (this.documents != documents) {
				this.documents = documents;
				notifyDataSetChanged();
			}
		}

		/**
		 * Reuses convertView and clears its icon first. A ready sprite is shown at once; otherwise
		 * the owning tab is found through the grid's parent AbsoluteLayout rootController, and a
		 * preview is requested from it.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			Context ctx = parent.getContext();
			if (itemView == null) {
				LayoutInflater inflater = LayoutInflater.from(ctx);
				itemView = inflater.inflate(R.layout.document_item, parent, false);
			}
			ImageView icon = (ImageView) itemView.findViewById(android.R.id.icon);
			icon.setImageDrawable(null);
			
			Drawable current = null;
			CacheEntry item = documents.get(position);

			BitmapSprite sprite = item.data;
			if (sprite != null && sprite.isReady()) {
				Drawable cd = icon.getDrawable();
				if (cd instanceof SpriteDrawable)
					((SpriteDrawable)cd).setSprite(sprite);
				else
					cd = new SpriteDrawable(sprite);
				current = cd;
			} else {
				ViewParent stackView = parent.getParent();
				if (stackView instanceof AbsoluteLayout) {
					AbsoluteLayout root = (AbsoluteLayout)stackView;
					DocumentsTab tab = (DocumentsTab) root.rootController;
					tab.prefetchThumbnail(item);
				}
			}
			
			if (current != null)
				icon.setImageDrawable(current);

			// The checkbox view gets a tinted trash drawable once, which later reuses of the cell
			// keep, and is made visible on each bind.
			ImageView imageView = (ImageView) itemView.findViewById(android.R.id.checkbox);
			if (imageView.getDrawable() == null) {
				Resources resources = ctx.getResources();
				imageView.setImageDrawable(new TintedBitmapDrawable(resources, R.raw.trash, 32, 32,
						0x60ffffff, 0.5f*Scale.scale));
			}
			imageView.setVisibility(View.VISIBLE);
			
			return itemView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}
	}
}
