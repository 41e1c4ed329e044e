package com.tortedex.beqbe.utils;

import java.io.File;

/**
 * JSON file writing for the stores; the same format as FileUtils.writeJsonToFile.
 */
public class JsonFileUtils {

    /**
     * Adds nothing of its own. Output and failures are exactly those of FileUtils.writeJsonToFile.
     */
    public static void writeJson(File file, Object object) {
        FileUtils.writeJsonToFile(file, object);
    }
}
