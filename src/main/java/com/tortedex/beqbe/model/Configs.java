package com.tortedex.beqbe.model;

import java.io.Serializable;

/**
 * An ingredient's settings: the file URL and, for some kinds, an asset.
 */
public class Configs implements Serializable {
    public String url;
    /**
     * Set only for some ingredient kinds and null for the rest.
     */
    public Asset asset;
}
