/*
 * Serializable page layout made of one featured cube cell and a list of rows, where each row pairs
 * a category with its cube cells. The Gson annotations fill the private fields from the featured,
 * body, category and qubes keys. Each field starts as an empty object or list, so the getters
 * return non-null values unless the JSON or a setter supplies null.
 */
package com.tortedex.beqbe.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Grid implements Serializable {

    @SerializedName("featured")
    private CubeGrid highlightCube = new CubeGrid();

    @SerializedName("body")
    private ArrayList<Row> rows = new ArrayList<>();

    public CubeGrid getHighlightCube() {
        return highlightCube;
    }

    /**
     * Returns the backing list itself, so changes made through it change this grid.
     */
    public List<Row> getRows() {
        return rows;
    }

    public void setHighlightCube(CubeGrid highlightCube) {
        this.highlightCube = highlightCube;
    }

    public void setRows(ArrayList<Row> rows) {
        this.rows = rows;
    }

    /**
     * One category row of the grid; getCubes likewise returns its backing list.
     */
    public static class Row implements Serializable {

        @SerializedName("category")
        private Category category = new Category();

        @SerializedName("qubes")
        private ArrayList<CubeGrid> cubes = new ArrayList<>();

        public Category getCategory() {
            return category;
        }

        public List<CubeGrid> getCubes() {
            return cubes;
        }

        public void setCategory(Category category) {
            this.category = category;
        }

        public void setCubes(ArrayList<CubeGrid> cubes) {
            this.cubes = cubes;
        }
    }
}
