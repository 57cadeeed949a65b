package com.mellera.android.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * List adapter of the long-press menus shown in an AlertDialog. A disabled item is drawn disabled
 * and cannot be picked.
 */
public class MenuListAdapter extends ArrayAdapter<MenuListAdapter.MenuItemListAdapter> {

    /**
     * One menu entry. Callers tell the picked entry by its name.
     */
    public class MenuItemListAdapter {
        public final String name;
        private final boolean enabled_;

        public MenuItemListAdapter(String name, boolean enabled) {
            this.name = name;
            this.enabled_ = enabled;
        }

        /**
         * ArrayAdapter shows this text in the row.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    public MenuListAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).enabled_;
    }

    /**
     * Rows are reused, so the enabled state is set on every call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        view.setEnabled(isEnabled(position));
        return view;
    }
}
