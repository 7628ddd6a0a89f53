/*
 * Callback receiving an int identifying the view that became current.
 */
package com.android.tiancity.mobilesecurity.wedget;

public interface OnViewChangeListener {
    public void onViewChange(int view);
}
