package com.tortedex.beqbe.itemtouch;

/**
 * Callbacks for edit, share and delete menu actions.
 */
public interface MenuListener {

    void onEdit();

    void onShare();

    void onDelete();
}
