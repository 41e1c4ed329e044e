/*
 * Serializable item with a numeric type, title, text content, and thumbnail, file and video paths.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

public class CubeViewIng implements Serializable {
    public int type;
    public String title;
    public String content;

    public String thumbnail;
    public String filePath;

    public String videoPath;
}
