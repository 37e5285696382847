/*
 * Implements MenuItem as an inert item that carries only a group id and an item id. Every other
 * getter returns null, zero or false, and every setter ignores its argument. Code that receives
 * one of these can ask it which item or group it stands for, but nothing else about it.
 */
package unnamed;

import android.view.ActionProvider;
import android.view.View;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;

public class EmptyMenuItem implements MenuItem {
	
	int groupId;
	int itemId;

	/**
	 * The group id comes first and the item id second, which is the reverse of the order the
	 * fields are assigned in.
	 */
	public EmptyMenuItem(int g, int i) {
		itemId = i;
		groupId = g;
	}

	public char getAlphabeticShortcut() {
		return 0;
	}

	public int getGroupId() {
		return groupId;
	}

	public Drawable getIcon() {
		return null;
	}

	public Intent getIntent() {
		return null;
	}

	public int getItemId() {
		return itemId;
	}

	public ContextMenu.ContextMenuInfo getMenuInfo() {
		return null;
	}

	public char getNumericShortcut() {
		return 0;
	}

	/**
	 * Every item reports order 0, so items of this type cannot be told apart by position.
	 */
	public int getOrder() {
		return 0;
	}

	public SubMenu getSubMenu() {
		return null;
	}

	/**
	 * Both titles are null, so any code that shows or measures the title must allow for null.
	 */
	public CharSequence getTitle() {
		return null;
	}

	public CharSequence getTitleCondensed() {
		return null;
	}

	public boolean hasSubMenu() {
		return false;
	}

	public boolean isCheckable() {
		return false;
	}

	public boolean isChecked() {
		return false;
	}

	/**
	 * The item reports itself as disabled and hidden.
	 */
	public boolean isEnabled() {
		return false;
	}

	public boolean isVisible() {
		return false;
	}

	/**
	 * This setter and every other one returns null instead of the item, so chained calls such as
	 * setTitle(...).setIcon(...) would throw a NullPointerException on the second call.
	 */
	public MenuItem setAlphabeticShortcut(char alphaChar) {
		return null;
	}

	public MenuItem setCheckable(boolean checkable) {
		return null;
	}

	public MenuItem setChecked(boolean checked) {
		return null;
	}

	public MenuItem setEnabled(boolean enabled) {
		return null;
	}

	public MenuItem setIcon(int iconRes) {
		return null;
	}

	public MenuItem setIcon(Drawable icon) {
		return null;
	}

	public MenuItem setIntent(Intent intent) {
		return null;
	}

	public MenuItem setNumericShortcut(char numericChar) {
		return null;
	}

	public MenuItem setOnMenuItemClickListener(
			OnMenuItemClickListener menuItemClickListener) {
		return null;
	}

	public MenuItem setShortcut(char numericChar, char alphaChar) {
		return null;
	}

	public MenuItem setTitle(int title) {
		return null;
	}

	public MenuItem setTitle(CharSequence title) {
		return null;
	}

	public MenuItem setTitleCondensed(CharSequence title) {
		return null;
	}

	public MenuItem setVisible(boolean visible) {
		return null;
	}

	public boolean collapseActionView() {
		return false;
	}

	public boolean expandActionView() {
		return false;
	}

	public ActionProvider getActionProvider() {
		return null;
	}

	public MenuItem setActionProvider(ActionProvider actionProvider) {
		return null;
	}

	public View getActionView() {
		return null;
	}

	public MenuItem setActionView(View view) {
		return null;
	}

	public MenuItem setActionView(int resId) {
		return null;
	}

	public boolean isActionViewExpanded() {
		return false;
	}

	public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
		return null;
	}

	/**
	 * Does nothing, so the show-as-action setting is never stored.
	 */
	public void setShowAsAction(int actionEnum) {
	}

	public MenuItem setShowAsActionFlags(int actionEnum) {
		return null;
	}
}
