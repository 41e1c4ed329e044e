/*
 * Mutable holder for the data of one queued request: cube, ingredient, file path, JSON payloads,
 * asset and ids.
 */
package com.tortedex.beqbe.model;

import com.google.gson.JsonObject;

import java.util.ArrayList;

public class PendingRequest {

    public Cube cube;
    public Ingredient ing;
    public String filePath;
    public JsonObject jsonObj;
    public JsonObject jsonObj2;
    public Asset asset;
    public int assetId;
    public int type;
    public int galleryId;
    /**
     * Each constructor sets this from Object's hashCode, because the class does not override
     * hashCode.
     */
    public int hash;
    public boolean isEdit;
    public ArrayList<Ingredient> ingsToDel;
    public int cubeId;

    public PendingRequest(Cube _cube, Ingredient _ing, boolean _isEdit) {
        cube = _cube;
        ing = _ing;
        isEdit = _isEdit;
        hash = hashCode();
    }

    public PendingRequest() {
        hash = hashCode();
    }
}
