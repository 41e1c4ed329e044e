// Stand-in for the android-tagview library's Tag (no registry serves it): one chip's text and look.
package me.kaede.tagview;

public class Tag {
    public String text;
    public int tagTextColor;
    public float tagTextSize;
    public int layoutColor;
    public boolean isDeletable;
    public float radius;

    public Tag(String text) {
        this.text = text;
    }
}
