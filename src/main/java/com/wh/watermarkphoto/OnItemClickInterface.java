/*
 * Implementers only have to write onItemClick; the two default methods do nothing, so a list that
 * never fires them needs no override.
 */
package com.wh.watermarkphoto;

import android.view.View;

/**
 * Row callbacks of the settings and history lists. Each list reports a tap; the settings list
 * also reports its switches and the history list its delete icon, so those two have empty
 * defaults.
 */
public interface OnItemClickInterface<T> {
    void onItemClick(View view, T item, int position);

    default void switchButtonChangeListener(View view, T item, int position, boolean isChecked) {
    }

    default void historyDeleteClick(T item, int position) {
    }
}
