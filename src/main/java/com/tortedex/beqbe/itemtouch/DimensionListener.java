package com.tortedex.beqbe.itemtouch;

/**
 * Callbacks for a refresh request and for new width and height values.
 */
public interface DimensionListener {

    void onRefresh();

    void onSizeChanged(int width, int height);
}
