/*
 * Hosts a grid of documents with two tabs, where tab 0 shows the documents source and tab 1 the
 * favorites source, both taken from the shared SourceManager. Tab clicks and focus changes lead to
 * showTab, which creates and refreshes a tab's source on first use, registers this activity as its
 * listener and binds it to the single DocumentAdapter. On API 11 and above a MultiChoice object
 * handles tab selection and deletion; older devices use a context menu routed through
 * onMenuAction. Deleting a single file goes through pendingPath and deletePending, with
 * confirmation dialog 1 unless the preference turns it off.
 */
package com.ixrerel.picsayfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;

import com.ixrerel.PicSay.DocumentSource;
import com.ixrerel.PicSay.Session;
import com.ixrerel.PicSay.SourceListener;
import com.ixrerel.PicSay.SourceManager;

import java.io.File;

import storage.FileSource;
import UIKit.DeviceConfig;

public class Favorites extends Activity implements View.OnFocusChangeListener, SourceListener {
	
	/**
	 * Cache of sources indexed by tab: slot 0 holds the documents source and slot 1 the favorites
	 * source, filled lazily by showTab and refreshed again in onResume.
	 */
	final DocumentSource sources[] = new DocumentSource[2];
	GridView gridView;
	DocumentAdapter adapter;
	MultiChoice multiChoice; // API level >= 11
	/**
	 * -1 means no tab shown yet, so the first showTab call always proceeds and getTabView(-1)
	 * yields null, leaving no old tab to deselect.
	 */
	int selectedTab = -1;
	/**
	 * Path waiting for deletion, set by onMenuAction and consumed and cleared by deletePending.
	 */
	String pendingPath;	
	private AdapterView.OnItemClickListener itemClickListener = new ItemClick(this); 

	public View getTabView(int index) {
		ViewGroup tabBar = null;
		
		// Returns null for a negative index, a missing tab bar or an index past its last child.
		if (index >= 0 &&
			(tabBar=(ViewGroup)findViewById(android.R.id.tabs)) != null &&
			index < tabBar.getChildCount())
		{
			return tabBar.getChildAt(index);
		}
		
		return null;
	}
	
	public void onMenuAction(int action, DocumentSource source, int position) {
		if (action == R.id.menu_delete) {
			pendingPath = source.getPath(position);
			if (pendingPath != null)
				deletePending(true);
		} else if (action == R.id.menu_duplicate) {
			if (source.duplicate(position))
				onSourceChanged(source);
		} else if (action == R.id.menu_star) {
			// The star action ignores the position and only shows the upgrade dialog (id 2).
			showDialog(2);
		} else if (action == R.id.menu_edit) {
			final String path = source.getPath(position);
			if (path != null)
				openEditor(path);
		}
	}

	@Override
	public void onSourceChanged(DocumentSource source) {
		// Only the source bound to the adapter triggers a refresh; a change to the other tab's
		// source shows up when setSource binds it later.
		if (adapter != null && adapter.getSource() == source)
			adapter.notifyDataSetChanged();
	}

	public void openEditor(String path) {
		if (path != null) {
			final File file = new File(path);
			startActivity(new Intent("ixrerel.intent.action.OPEN",
							Uri.fromFile(file), this, Editor.class));
		}
	}

	public void deletePending(boolean confirm ){
		// The preference counts as on when unset, so confirmation is shown unless turned off.
		if (confirm &&
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("pref_confirmdelete", true))
		{
			showDialog(1);
		} else {
			// With MultiChoice present, the confirmed delete acts on its selection and pendingPath
			// is left as it is.
			if (multiChoice != null) {
				multiChoice.deleteSelected();
				return;
			}
			
			String path = pendingPath;
			if (path != null) {
				// Cleared before deleting, so a second call cannot delete the same file again.
				pendingPath = null;
				if (adapter != null) {
					final DocumentSource source = adapter.getSource();
					// Looks the file up through a new FileSource for the path; a result of -1 (not
					// in the list) skips the delete.
					final int pos = source.indexOf(new FileSource(path));

					if (pos >= 0 && source.delete(new int[] { pos })) {
						onSourceChanged(source);
					}
				}
			}
		}
	}

	public void onTabSelected(int index) {
		if (selectedTab != index) {
			// When MultiChoice exists, tab changes go through it instead of calling showTab
			// directly.
			if (multiChoice != null) {
				multiChoice.selectTab(index);
			} else {
				showTab(index);
			}
		}
	}

	public void showTab(int index) {
		if (selectedTab != index) {
			// Choosing tab 1 shows the upgrade dialog but still switches to the tab.
			if (index == 1) {
				showDialog(2);
			}
			
			final View oldTab = getTabView(selectedTab);
			if (oldTab != null) {
				oldTab.setSelected(false);
			}

			final View newTab = getTabView(index);
			if (newTab != null) {
				newTab.setSelected(true);
			}
			
			selectedTab = index;

			DocumentSource source = sources[index];
			// The source is refreshed here only on first creation; later refreshes happen in
			// onResume.
			if (source == null) {
				final SourceManager sourceManager = SourceManager.getInstance();
				source = (index == 1) ?
							sourceManager.getFavoritesSource() :
							sourceManager.getDocumentsSource();
				sources[index] = source;
				source.refresh();
			}
			
			// Set on every switch so the shown source reports its changes to onSourceChanged.
			source.setListener(this);

			// The first call creates the adapter and registers MultiChoice as its observer once;
			// later calls only swap the adapter's source.
			if (adapter == null) {
				adapter = new DocumentAdapter(source);
				if (multiChoice != null) {
					adapter.registerDataSetObserver(multiChoice);
				}
				gridView.setAdapter(adapter);
			} else {
				adapter.setSource(source);
			}
		}
	}

	public void didPreloadDocument(Session session) {
		if (session.isLoaded() && adapter != null) {
			// Find the index of the affected document
			final int position =
					adapter.getSource().indexOf(session.fileSource);
			if (position >= 0) {
				// Get the corresponding child view, and update its image
				final int firstPos = gridView.getFirstVisiblePosition();
				// Converts the adapter position to a child index: position 12 with first visible
				// position 8 gives child 4; positions off screen are skipped.
				final int childIndex = position - firstPos;
				if (childIndex >= 0 &&
					childIndex < gridView.getChildCount())
				{
					final View view = gridView.getChildAt(childIndex);
					if (view != null) {
						adapter.updateView(view, session);
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)
					item.getMenuInfo();
		// The adapter is taken from the clicked view's parent instead of the field.
		AdapterView<?> list = (AdapterView<?>)info.targetView.getParent();
		DocumentAdapter adapter = (DocumentAdapter)list.getAdapter();
		DocumentSource source = adapter.getSource();

		onMenuAction(item.getItemId(), source, info.position);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInsanceState) {
		super.onCreate(savedInsanceState);
		
		setContentView(R.layout.documents);
		gridView = (GridView) findViewById(android.R.id.list);
		
		ViewGroup tabs = (ViewGroup) findViewById(android.R.id.tabs);
		if (tabs != null) {
			// Each tab gets its own index in its click listener, and this activity as focus
			// listener, so focus can also switch tabs.
			for (int i = 0, n = tabs.getChildCount(); i < n; ++i) {
				final View view = tabs.getChildAt(i);
				view.setClickable(true);
				view.setFocusable(true);
				view.setOnClickListener(new TabClick(this, i));
				view.setOnFocusChangeListener(this);
			}
		}
		
		gridView.setRecyclerListener(new RecyclerListener(this));
		gridView.setOnItemClickListener(itemClickListener);
		
		int t = 0;
		// Only the pre-11 branch calls showTab here, restoring the saved tab index and defaulting
		// to tab 0.
		if (DeviceConfig.getSdkVersion() >= 11) {
			multiChoice = new MultiChoice(this);
			multiChoice.init(savedInsanceState);
		} else {
			registerForContextMenu(gridView);
			if (savedInsanceState != null) {
				t = savedInsanceState.getInt("selectedTabIndex");
			}
			showTab(t);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.documents_menu, menu);
		MenuItem item = menu.findItem(R.id.menu_star);
		// Forces the star item visible and enabled whenever the inflated menu has it disabled.
		if (item != null && !item.isEnabled()) {
			item.setVisible(true);
			item.setEnabled(true);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// Dialog 1 confirms deletion and passes its checkbox to the dismiss listener; dialog 2
		// offers the upgrade; any other id returns null.
		if (id == 1) {
			final AlertDialog.Builder builder = DeviceConfig.compat.createDialogBuilder(this, 2);
			builder.setTitle(R.string.title_dialog_alert);
			builder.setMessage(R.string.msg_delete_documents_warning);
			
			final View view = LayoutInflater.from(
					DeviceConfig.compat.getDialogContext(builder, this)).
						inflate(R.layout.dialog_checkbox, null);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
			checkBox.setText(R.string.msg_nowarning);
			builder.setView(view);
			
			builder.setPositiveButton(R.string.ok, new ConfirmDelete(this));
			builder.setNegativeButton(R.string.cancel, null);
			
			final AlertDialog dlg = builder.create();
			dlg.setOnDismissListener(new ConfirmDismiss(this, checkBox));
			dialog = dlg;
		} else if (id == 2) {
			final AlertDialog.Builder builder =
				DeviceConfig.compat.createDialogBuilder(this, 1);
			builder.setTitle(R.string.picsaypro);
			final UpgradeClick onClickListener = new UpgradeClick(this);
			builder.setIcon(R.drawable.icon_pro);
			builder.setMessage(R.string.pro_favorites_description);
			builder.setPositiveButton(R.string.upgrade, onClickListener);
			builder.setNegativeButton(R.string.ok, null);
			
			final AlertDialog dlg = builder.create();
			dlg.setOnDismissListener(new ProDismiss(this));
			dialog = dlg;
		}

		return dialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		adapter = null;
		// The adapter is cleared first, so nothing uses it after the shared sources are released.
		SourceManager.release();
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		ViewGroup tabs = (ViewGroup) findViewById(android.R.id.tabs);
		// Focus landing on the tab bar itself moves on to the selected tab; focus on one of its
		// tabs switches to that tab.
		if (view == tabs && hasFocus) {
			final View tab = getTabView(selectedTab);
			if (tab != null) {
				tab.requestFocus();
			}
		} else if (hasFocus) {
			for (int i = 0, n = tabs.getChildCount(); i < n; ++i) {
				if (getTabView(i) == view) {
					showTab(i);
					break;
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent homeIntent = new Intent(this, PicSay.class);
			// CLEAR_TOP returns to an existing PicSay activity instead of stacking a new one.
			homeIntent = homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Removes any delete confirmation brought back by managed-dialog restore, since
		// pendingPath is not part of the saved state.
		removeDialog(1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		if (multiChoice != null) {
			multiChoice.restoreState(state);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (adapter != null) {
			final DocumentSource source = adapter.getSource();
			// If another owner took the source's listener, this activity takes it back and redraws
			// the grid.
			if (source.getListener() != this) {
				source.setListener(this);
				adapter.notifyDataSetChanged();
			}
		}
		
		for (int i = 0, n = sources.length; i < n; ++i) {
			final DocumentSource source = sources[i];
			if (source != null) {
				source.refresh();
			}
		}

		if (multiChoice != null) {
			multiChoice.resume();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (multiChoice != null) {
			multiChoice.saveState(state);
		}
		// Saved only after a tab has been shown; onCreate reads it back only on the pre-11 path.
		if (selectedTab >= 0) {
			state.putInt("selectedTabIndex", selectedTab);
		}
	}
}
