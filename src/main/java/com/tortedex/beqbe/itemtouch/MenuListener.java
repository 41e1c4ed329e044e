package com.tortedex.beqbe.itemtouch;

/**
 * Callbacks for the back, cancel and delete actions of an ingredient editor.
 */
public interface MenuListener {

    void onBack();

    void onCancel();

    void onDelete();
}
