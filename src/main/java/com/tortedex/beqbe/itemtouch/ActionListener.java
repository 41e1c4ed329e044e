package com.tortedex.beqbe.itemtouch;

/**
 * A single untyped action callback.
 */
public interface ActionListener {

    void onAction();
}
