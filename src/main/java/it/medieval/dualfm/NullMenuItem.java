package it.medieval.dualfm;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

public final class NullMenuItem
  implements MenuItem {
    public static final MenuItem wrap(MenuItem item) {
        return item == null ? new NullMenuItem() : item;
    }

    public static final MenuItem unwrap(MenuItem item) {
        return item instanceof NullMenuItem ? null : item;
    }

    public final char getAlphabeticShortcut() {
        return '\u0000';
    }

    public final int getGroupId() {
        return 0;
    }

    public final Drawable getIcon() {
        return null;
    }

    public final Intent getIntent() {
        return null;
    }

    public final int getItemId() {
        return 0;
    }

    public final ContextMenu.ContextMenuInfo getMenuInfo() {
        return null;
    }

    public final char getNumericShortcut() {
        return '\u0000';
    }

    public final int getOrder() {
        return 0;
    }

    public final SubMenu getSubMenu() {
        return null;
    }

    public final CharSequence getTitle() {
        return null;
    }

    public final CharSequence getTitleCondensed() {
        return null;
    }

    public final boolean hasSubMenu() {
        return false;
    }

    public final boolean isCheckable() {
        return false;
    }

    public final boolean isChecked() {
        return false;
    }

    public final boolean isEnabled() {
        return false;
    }

    public final boolean isVisible() {
        return false;
    }

    public final MenuItem setAlphabeticShortcut(char param) {
        return null;
    }

    public final MenuItem setCheckable(boolean param) {
        return null;
    }

    public final MenuItem setChecked(boolean param) {
        return null;
    }

    public final MenuItem setEnabled(boolean param) {
        return null;
    }

    public final MenuItem setIcon(int param) {
        return null;
    }

    public final MenuItem setIcon(Drawable param) {
        return null;
    }

    public final MenuItem setIntent(Intent param) {
        return null;
    }

    public final MenuItem setNumericShortcut(char param) {
        return null;
    }

    public final MenuItem setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener listener) {
        return null;
    }

    public final MenuItem setShortcut(char numericChar, char alphaChar) {
        return null;
    }

    public final MenuItem setTitle(int param) {
        return null;
    }

    public final MenuItem setTitle(CharSequence param) {
        return null;
    }

    public final MenuItem setTitleCondensed(CharSequence param) {
        return null;
    }

    public final MenuItem setVisible(boolean param) {
        return null;
    }

    public final void setShowAsAction(int param) {
    }

    public final MenuItem setShowAsActionFlags(int param) {
        return null;
    }

    public final MenuItem setActionView(View param) {
        return null;
    }

    public final MenuItem setActionView(int param) {
        return null;
    }

    public final View getActionView() {
        return null;
    }

    public final MenuItem setActionProvider(ActionProvider param) {
        return null;
    }

    public final ActionProvider getActionProvider() {
        return null;
    }

    public final boolean expandActionView() {
        return false;
    }

    public final boolean collapseActionView() {
        return false;
    }

    public final boolean isActionViewExpanded() {
        return false;
    }

    public final MenuItem setOnActionExpandListener(MenuItem.OnActionExpandListener listener) {
        return null;
    }
}
