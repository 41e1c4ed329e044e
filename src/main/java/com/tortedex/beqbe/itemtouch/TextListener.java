package com.tortedex.beqbe.itemtouch;

/**
 * Callbacks for a search text being submitted or cleared.
 */
public interface TextListener {

    void onTextSubmitted(CharSequence searchText);

    void onClear();
}
