/*
 * Callback for moving an item between two adapter positions.
 */
package com.tortedex.beqbe.itemtouch;

public interface MoveListener {

    boolean onItemMove(int fromPos, int toPos);
}
