package com.tortedex.beqbe.itemtouch;

/**
 * Callbacks for a tap and for the new top and left margins of a drag.
 */
public interface DimensionListener {

    void onTap();

    void onMove(int top, int left);
}
