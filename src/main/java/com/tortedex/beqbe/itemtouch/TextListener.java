package com.tortedex.beqbe.itemtouch;

/**
 * Callbacks for a countdown's text on each tick and for its end.
 */
public interface TextListener {

    void onTextSubmitted(CharSequence text);

    void onClear();
}
