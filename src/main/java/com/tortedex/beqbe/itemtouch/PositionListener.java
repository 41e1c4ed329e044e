/*
 * Callback receiving the adapter position of a tapped list item.
 */
package com.tortedex.beqbe.itemtouch;

public interface PositionListener {

    void onItemClick(int currentPosition);
}
