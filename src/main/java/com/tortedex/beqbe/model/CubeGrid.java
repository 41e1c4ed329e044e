/*
 * Serializable grid cell for one cube tile, holding id, name, thumbnail handle, position, two
 * flags and ImageView display settings. Equality compares id, name, thumbnail, position and both
 * flags, and ignores resId, scaleType and type.
 */
package com.tortedex.beqbe.model;

import android.util.Log;
import android.widget.ImageView;

import java.io.Serializable;
import java.util.Locale;

public class CubeGrid implements Serializable {

    public int id = -1;
    public boolean saved_by_user;
    public String thumbnail = "";
    public String name = "";
    public int position = 0;
    public int resId = 0;
    public boolean promoted;

    public ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
    public int type = 0;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof CubeGrid))
            return false;

        CubeGrid c = (CubeGrid) o;

        // Dereferences c.thumbnail and c.name, which the empty-string defaults keep non-null
        // unless they are reassigned.
        boolean same = c.id == id && c.thumbnail.equals(thumbnail) && c.position == position && c.saved_by_user ==
                saved_by_user && c.promoted == promoted  && c.name.equals(name);

        // Logs this cell's name at debug level whenever the comparison finds a difference.
        if(!same)
            Log.d("", name);

        return same;
    }

    @Override
    public int hashCode() {
        int hash = 31;
        // Sums field hashes but leaves out id, so cells that are equal still share a hash.
        // Example: empty thumbnail and name, both flags false, position 2 gives 31+0+0+1+1+2 = 35.
        hash += thumbnail == null ? 0 : thumbnail.hashCode();
        hash += name == null ? 0 : name.hashCode();
        hash += promoted ? 0 : 1;
        hash += saved_by_user ? 0 : 1;
        return hash + position;
    }

    public String getThumbUrlCrop() {
        // Null or empty thumbnail means there is no image URL.
        if(thumbnail == null || thumbnail.equals(""))
            return null;

        // Places the thumbnail handle in a 200x200 cropped conversion URL, formatting the numbers
        // in the default locale.
        return String.format(Locale.getDefault(),"https://assets.example/api/file/%s/convert?w=%d&h=%d&fit=crop", thumbnail, 200, 200);
    }
}
