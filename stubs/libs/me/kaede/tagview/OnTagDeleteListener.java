// Stand-in for the android-tagview library's delete callback (no registry serves it).
package me.kaede.tagview;

public interface OnTagDeleteListener {
    void onTagDeleted(int position, Tag tag);
}
