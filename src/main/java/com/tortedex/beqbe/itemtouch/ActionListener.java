package com.tortedex.beqbe.itemtouch;

/**
 * Asks the host to close the screen.
 */
public interface ActionListener {

    void onClose();
}
