/*
 * Builds the 441 cells (positions 0 to 440) of a grid into auxGrid, one cube per cell in ascending
 * order. The constructor pads the server cube list to 317 entries and fills positions, which maps
 * each free cell to an index in that list; addGridFromserver must run after it. For each cell,
 * membership in the side, center, create and other arrays is tested in that order, giving a
 * category cube, a center cube, a create button or a menu cube; every remaining cell takes its
 * mapped server cube. The server cubes are changed in place, so the caller's list is altered too.
 */
package com.tortedex.beqbe.model;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.SparseIntArray;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.utils.ContentTypes;

import java.util.Locale;

public class GridPositions {

    /**
     * Used only to reach resources when category names are read in addGridFromserver.
     */
    private final Context context;
    /**
     * Maps a free cell's position to an index in gridFromserver; createMap fills it once with 317
     * keys and the values 0 to 316.
     */
    private final SparseIntArray positions = new SparseIntArray();
    /**
     * Receives every cell built here; it is the same object the caller passed in.
     */
    private final CubesGrid auxGrid;
    /**
     * The caller's list itself, not a copy: the constructor appends padding to it and
     * addGridFromserver rewrites position, type and scaleType on its cubes.
     */
    private final CubesGrid gridFromserver;
    /**
     * The four side arrays hold 16 cells each and fit rows of 21 cells: leftSide entries are
     * multiples of 21, rightSide entries end such a row, topSide lies in row 0 and bottomSide
     * starts at 421. Each skips the cells listed in centerBtns, such as 105 on the left and 125 on
     * the right.
     */
    private final int[] rightSide = {41, 62, 83, 104, 146, 167, 188, 209, 251, 272, 293, 314, 356, 377, 398, 419};
    private final int[] bottomSide = {421, 422, 423, 424, 426, 427, 428, 429, 431, 432, 433, 434, 436, 437, 438, 439};
    private final int[] leftSide = {21, 42, 63, 84, 126, 147, 168, 189, 231, 252, 273, 294, 336, 357, 378, 399};
    private final int[] topSide = {1, 2, 3, 4, 6, 7, 8, 9, 11, 12, 13, 14, 16, 17, 18, 19};
    /**
     * Sixteen cells, the four corners 0, 20, 420 and 440 among them, drawn as center cubes of type
     * 1.
     */
    private final int[] centerBtns = {0, 5, 10, 15, 20, 105, 125, 210, 230, 315, 335, 420, 425, 430, 435, 440};
    /**
     * Twenty-eight cells that become create buttons of type 7.
     */
    private final int[] createBtns = {22, 25, 28, 31, 34, 37, 40, 127, 130, 133, 136, 139, 142, 145,
            232, 235, 238, 241, 244, 247, 250, 337, 340, 343, 346, 349, 352, 355};
    /**
     * Sixteen menu cells, each given its own type by getOtherType.
     */
    private final int[] otherBtns = {66, 73, 79, 150, 162, 195, 203, 206, 297, 300, 304, 308, 311, 381, 388, 395};

    public GridPositions(final Context context, CubesGrid auxGrid, CubesGrid gridFromserver) {
        this.context = context;
        this.auxGrid = auxGrid;
        this.gridFromserver = gridFromserver;

        // in case there are less than 317 graphs sent by the server
        // An empty server list is padded from one empty cube.
        if (gridFromserver.isEmpty()) {
            this.gridFromserver.add(new CubeGrid());
        }
        // The side, center, create and other arrays take 124 of the 441 cells, leaving 317 for
        // server cubes. Example: with 100 cubes from the server the difference is 217; indexes 100
        // to 316 read copies already appended, so the list repeats cubes 0 to 99 in order. With
        // more than 317 cubes the difference is negative, nothing is added, and entries past index
        // 316 are never read.
        int diference = 317 - gridFromserver.size();
        // The list is repeated from its start; each repeat is a copy, since every cell sets its
        // own position on its cube.
        if (diference > 0) {
            Gson gson = new Gson();
            for (int i = 0; i < diference; i++) {
                // get(i) reads the list while it grows, so indexes past the server's count still
                // find a cube; the Gson round trip to JSON and back builds a new CubeGrid from the
                // serialized fields.
                this.gridFromserver.add(gson.fromJson(gson.toJson(gridFromserver.get(i)), CubeGrid.class));
            }
        }

        // Fills the map before addGridFromserver can read it.
        createMap();
    }

    /**
     * Linear scan; the arrays hold at most 28 values, and each cell may be checked against up to
     * four of them.
     */
    private boolean contains(int[] array, int value) {
        for (int i : array) {
            if (i == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives a border cell its category id and a name read from resources, so the text follows the
     * locale chosen in addGridFromserver. Every side-array cell matches exactly one branch below.
     * The position sets here must match the cases in getCatDrawable, or a cell's name and picture
     * disagree.
     */
    private void createCubeCategory(int position, Resources resources) {
        CubeGrid cubeGrid = new CubeGrid();

        // art
        if (position == 21 || position == 41 || position == 399 || position == 419) {
            // A category repeats on several sides: art sits at 21, 41, 399 and 419, the cells next
            // to the corners 0, 20, 420 and 440.
            cubeGrid.id = 15;
            cubeGrid.name = resources.getString(R.string.category_art);
        }
        // literature
        else if (position == 2 || position == 12 || position == 189 || position == 209
                || position == 422 || position == 432) {
            cubeGrid.id = 14;
            cubeGrid.name = resources.getString(R.string.category_literatura);
        }
        // sports
        else if (position == 1 || position == 14 || position == 147 || position == 167 || position == 434) {
            cubeGrid.id = 9;
            cubeGrid.name = resources.getString(R.string.category_deportes);
        }
        // travel
        else if (position == 3 || position == 378 || position == 398 || position == 423) {
            cubeGrid.id = 4;
            cubeGrid.name = resources.getString(R.string.category_viajes);
        }
        // technology
        else if (position == 4 || position == 357 || position == 377 || position == 424) {
            cubeGrid.id = 2;
            cubeGrid.name = resources.getString(R.string.category_tecnologia);
        }
        // recipes
        else if (position == 6 || position == 336 || position == 356 || position == 426) {
            cubeGrid.id = 7;
            cubeGrid.name = resources.getString(R.string.category_recetas);
        }
        // kids
        else if (position == 7 || position == 294 || position == 314 || position == 427) {
            cubeGrid.id = 23;
            cubeGrid.name = resources.getString(R.string.category_ninos);
        }
        // fashion
        else if (position == 8 || position == 18 || position == 273 || position == 293 || position == 428) {
            cubeGrid.id = 1;
            cubeGrid.name = resources.getString(R.string.category_modas);
        }
        // pets
        else if (position == 9 || position == 252 || position == 272 || position == 429) {
            cubeGrid.id = 11;
            cubeGrid.name = resources.getString(R.string.category_mascotas);
        }
        // manualities
        else if (position == 11 || position == 62 || position == 231 || position == 251 || position == 431) {
            cubeGrid.id = 22;
            cubeGrid.name = resources.getString(R.string.category_manualidades);
        }
        // games
        else if (position == 13 || position == 168 || position == 188 || position == 433) {
            cubeGrid.id = 20;
            cubeGrid.name = resources.getString(R.string.category_juegos);
        }
        // home decoration
        else if (position == 16 || position == 126 || position == 146 || position == 436) {
            cubeGrid.id = 21;
            cubeGrid.name = resources.getString(R.string.category_decoracion);
        }
        // cinema
        else if (position == 17 || position == 84 || position == 104 || position == 437) {
            cubeGrid.id = 13;
            cubeGrid.name = resources.getString(R.string.category_cine);
        }
        // beauty
        else if (position == 19 || position == 42 || position == 421 || position == 439) {
            cubeGrid.id = 3;
            cubeGrid.name = resources.getString(R.string.category_belleza);
        }
        // celebrities
        else if (position == 63 || position == 83 || position == 438) {
            cubeGrid.id = 16;
            cubeGrid.name = resources.getString(R.string.category_celebridades);
        }

        // The picture comes from the same position, through getCatDrawable.
        cubeGrid.resId = getCatDrawable(position);
        // Type 0 marks category cubes; center cubes use 1, create buttons 7, server cubes 6 and
        // menu cubes the value from getOtherType.
        cubeGrid.type = 0;
        cubeGrid.position = position;
        cubeGrid.thumbnail = "";
        // Category pictures stretch to fill the whole cell.
        cubeGrid.scaleType = ImageView.ScaleType.FIT_XY;

        // Cells reach here in ascending position order, so each add receives the next position in
        // turn.
        auxGrid.add(position, cubeGrid);
    }

    private void createCubeCenterGrid(int position) {
        CubeGrid cubeGrid = new CubeGrid();
        // Center cells carry no name or picture, only type 1 and a centered scale.
        cubeGrid.type = 1;
        cubeGrid.position = position;
        cubeGrid.name = "";
        cubeGrid.thumbnail = "";
        cubeGrid.scaleType = ImageView.ScaleType.CENTER;

        auxGrid.add(position, cubeGrid);
    }

    private void createCubeCreateButtons(int position) {
        CubeGrid cubeGrid = new CubeGrid();
        // Create buttons likewise have no name or picture; the image is scaled to fit inside the
        // cell.
        cubeGrid.type = 7;
        cubeGrid.name = "";
        cubeGrid.thumbnail = "";
        cubeGrid.position = position;
        cubeGrid.scaleType = ImageView.ScaleType.CENTER_INSIDE;

        auxGrid.add(position, cubeGrid);
    }

    private void createCubeOther(int position) {
        CubeGrid cubeGrid = new CubeGrid();
        // The menu cube's type depends on its exact position; the image is cropped to fill the
        // cell.
        cubeGrid.type = getOtherType(position);
        cubeGrid.position = position;
        cubeGrid.name = "";
        cubeGrid.thumbnail = "";
        cubeGrid.scaleType = ImageView.ScaleType.CENTER_CROP;

        auxGrid.add(position, cubeGrid);
    }

    // matches grid positions with server
    private void createMap() {
        // Each value from 0 to 316 appears once, and the keys follow a spiral that starts at cell
        // 178 and winds outward, so lower server indexes sit nearer the middle. Example: cell 199
        // holds index 1, so it shows the second server cube.
        positions.put(178, 0);
        positions.put(199, 1);
        positions.put(220, 2);
        positions.put(242, 3);
        positions.put(221, 4);
        positions.put(200, 5);
        positions.put(179, 6);
        positions.put(158, 7);
        positions.put(157, 8);
        positions.put(156, 9);
        positions.put(177, 10);
        positions.put(198, 11);
        positions.put(219, 12);
        positions.put(240, 13);
        positions.put(261, 14);
        positions.put(262, 15);
        positions.put(263, 16);
        positions.put(264, 17);
        positions.put(243, 18);
        positions.put(222, 19);
        positions.put(201, 20);
        positions.put(180, 21);
        positions.put(159, 22);
        positions.put(138, 23);
        positions.put(137, 24);
        positions.put(135, 25);
        positions.put(134, 26);
        positions.put(155, 27);
        positions.put(176, 28);
        positions.put(197, 29);
        positions.put(218, 30);
        positions.put(239, 31);
        positions.put(260, 32);
        positions.put(281, 33);
        positions.put(282, 34);
        positions.put(283, 35);
        positions.put(284, 36);
        positions.put(285, 37);
        positions.put(286, 38);
        positions.put(265, 39);
        positions.put(223, 40);
        positions.put(202, 41);
        positions.put(181, 42);
        positions.put(160, 43);
        positions.put(118, 44);
        positions.put(117, 45);
        positions.put(116, 46);
        positions.put(115, 47);
        positions.put(114, 48);
        positions.put(113, 49);
        positions.put(112, 50);
        positions.put(154, 51);
        positions.put(175, 52);
        positions.put(196, 53);
        positions.put(217, 54);
        positions.put(259, 55);
        positions.put(280, 56);
        positions.put(301, 57);
        positions.put(302, 58);
        positions.put(303, 59);
        positions.put(305, 60);
        positions.put(306, 61);
        positions.put(307, 62);
        positions.put(287, 63);
        positions.put(266, 64);
        positions.put(245, 65);
        positions.put(224, 66);
        positions.put(182, 67);
        positions.put(161, 68);
        positions.put(140, 69);
        positions.put(119, 70);
        positions.put(98, 71);
        positions.put(97, 72);
        positions.put(96, 73);
        positions.put(95, 74);
        positions.put(94, 75);
        positions.put(93, 76);
        positions.put(92, 77);
        positions.put(91, 78);
        positions.put(90, 79);
        positions.put(111, 80);
        positions.put(132, 81);
        positions.put(153, 82);
        positions.put(174, 83);
        positions.put(216, 84);
        positions.put(237, 85);
        positions.put(258, 86);
        positions.put(279, 87);
        positions.put(321, 88);
        positions.put(322, 89);
        positions.put(323, 90);
        positions.put(324, 91);
        positions.put(325, 92);
        positions.put(326, 93);
        positions.put(327, 94);
        positions.put(328, 95);
        positions.put(329, 96);
        positions.put(330, 97);
        positions.put(309, 98);
        positions.put(288, 99);
        positions.put(267, 100);
        positions.put(246, 101);
        positions.put(225, 102);
        positions.put(204, 103);
        positions.put(183, 104);
        positions.put(141, 105);
        positions.put(120, 106);
        positions.put(99, 107);
        positions.put(78, 108);
        positions.put(77, 109);
        positions.put(76, 110);
        positions.put(75, 111);
        positions.put(74, 112);
        positions.put(72, 113);
        positions.put(71, 114);
        positions.put(70, 115);
        positions.put(69, 116);
        positions.put(68, 117);
        positions.put(89, 118);
        positions.put(110, 119);
        positions.put(131, 120);
        positions.put(152, 121);
        positions.put(173, 122);
        positions.put(194, 123);
        positions.put(215, 124);
        positions.put(236, 125);
        positions.put(257, 126);
        positions.put(278, 127);
        positions.put(299, 128);
        positions.put(320, 129);
        positions.put(341, 130);
        positions.put(342, 131);
        positions.put(344, 132);
        positions.put(345, 133);
        positions.put(347, 134);
        positions.put(348, 135);
        positions.put(350, 136);
        positions.put(351, 137);
        positions.put(331, 138);
        positions.put(310, 139);
        positions.put(289, 140);
        positions.put(268, 141);
        positions.put(226, 142);
        positions.put(205, 143);
        positions.put(184, 144);
        positions.put(163, 145);
        positions.put(121, 146);
        positions.put(100, 147);
        positions.put(58, 148);
        positions.put(57, 149);
        positions.put(56, 150);
        positions.put(55, 151);
        positions.put(54, 152);
        positions.put(53, 153);
        positions.put(52, 154);
        positions.put(51, 155);
        positions.put(50, 156);
        positions.put(49, 157);
        positions.put(48, 158);
        positions.put(47, 159);
        positions.put(46, 160);
        positions.put(67, 161);
        positions.put(88, 162);
        positions.put(109, 163);
        positions.put(151, 164);
        positions.put(172, 165);
        positions.put(193, 166);
        positions.put(214, 167);
        positions.put(256, 168);
        positions.put(277, 169);
        positions.put(298, 170);
        positions.put(319, 171);
        positions.put(361, 172);
        positions.put(362, 173);
        positions.put(363, 174);
        positions.put(364, 175);
        positions.put(365, 176);
        positions.put(366, 177);
        positions.put(367, 178);
        positions.put(368, 179);
        positions.put(369, 180);
        positions.put(370, 181);
        positions.put(371, 182);
        positions.put(372, 183);
        positions.put(373, 184);
        positions.put(374, 185);
        positions.put(353, 186);
        positions.put(332, 187);
        positions.put(290, 188);
        positions.put(269, 189);
        positions.put(248, 190);
        positions.put(227, 191);
        positions.put(185, 192);
        positions.put(164, 193);
        positions.put(143, 194);
        positions.put(122, 195);
        positions.put(101, 196);
        positions.put(80, 197);
        positions.put(59, 198);
        positions.put(38, 199);
        positions.put(36, 200);
        positions.put(35, 201);
        positions.put(33, 202);
        positions.put(32, 203);
        positions.put(30, 204);
        positions.put(29, 205);
        positions.put(27, 206);
        positions.put(26, 207);
        positions.put(24, 208);
        positions.put(45, 209);
        positions.put(87, 210);
        positions.put(108, 211);
        positions.put(129, 212);
        positions.put(171, 213);
        positions.put(192, 214);
        positions.put(213, 215);
        positions.put(234, 216);
        positions.put(255, 217);
        positions.put(276, 218);
        positions.put(318, 219);
        positions.put(339, 220);
        positions.put(360, 221);
        positions.put(382, 222);
        positions.put(383, 223);
        positions.put(384, 224);
        positions.put(385, 225);
        positions.put(386, 226);
        positions.put(387, 227);
        positions.put(389, 228);
        positions.put(390, 229);
        positions.put(391, 230);
        positions.put(392, 231);
        positions.put(393, 232);
        positions.put(394, 233);
        positions.put(396, 234);
        positions.put(375, 235);
        positions.put(354, 236);
        positions.put(333, 237);
        positions.put(312, 238);
        positions.put(291, 239);
        positions.put(270, 240);
        positions.put(249, 241);
        positions.put(228, 242);
        positions.put(207, 243);
        positions.put(186, 244);
        positions.put(165, 245);
        positions.put(144, 246);
        positions.put(123, 247);
        positions.put(102, 248);
        positions.put(81, 249);
        positions.put(60, 250);
        positions.put(39, 251);
        positions.put(61, 252);
        positions.put(82, 253);
        positions.put(103, 254);
        positions.put(124, 255);
        positions.put(166, 256);
        positions.put(187, 257);
        positions.put(208, 258);
        positions.put(229, 259);
        positions.put(271, 260);
        positions.put(292, 261);
        positions.put(313, 262);
        positions.put(334, 263);
        positions.put(376, 264);
        positions.put(397, 265);
        positions.put(418, 266);
        positions.put(417, 267);
        positions.put(416, 268);
        positions.put(415, 269);
        positions.put(414, 270);
        positions.put(413, 271);
        positions.put(412, 272);
        positions.put(411, 273);
        positions.put(410, 274);
        positions.put(409, 275);
        positions.put(408, 276);
        positions.put(407, 277);
        positions.put(406, 278);
        positions.put(405, 279);
        positions.put(404, 280);
        positions.put(403, 281);
        positions.put(402, 282);
        positions.put(401, 283);
        positions.put(380, 284);
        positions.put(359, 285);
        positions.put(338, 286);
        positions.put(317, 287);
        positions.put(296, 288);
        positions.put(275, 289);
        positions.put(254, 290);
        positions.put(233, 291);
        positions.put(212, 292);
        positions.put(191, 293);
        positions.put(170, 294);
        positions.put(149, 295);
        positions.put(128, 296);
        positions.put(107, 297);
        positions.put(86, 298);
        positions.put(65, 299);
        positions.put(44, 300);
        positions.put(23, 301);
        positions.put(43, 302);
        positions.put(64, 303);
        positions.put(85, 304);
        positions.put(106, 305);
        positions.put(148, 306);
        positions.put(169, 307);
        positions.put(190, 308);
        positions.put(211, 309);
        positions.put(253, 310);
        positions.put(274, 311);
        positions.put(295, 312);
        positions.put(316, 313);
        positions.put(358, 314);
        positions.put(379, 315);
        positions.put(400, 316);
    }

    /**
     * Copying the configuration keeps setLocale off the Configuration object the context itself
     * holds; createConfigurationContext then gives resources that resolve strings in
     * desiredLocale.
     */
    private Resources getLocalizedResources(Context context, Locale desiredLocale) {
        Configuration conf = context.getResources().getConfiguration();
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }

    public void addGridFromserver() {
        // ContentTypes.CONTENT_LANGUAGE is read at call time: empty means the context's own
        // resources, otherwise category names come in that language.
        Resources r = ContentTypes.CONTENT_LANGUAGE.isEmpty()
                ? context.getResources()
                : getLocalizedResources(context, new Locale(ContentTypes.CONTENT_LANGUAGE));

        // The tests run side, center, create, then other, so a cell listed in more than one array
        // would take the first match.
        for (int i = 0; i <= 440; i++) {
            // is a side cube
            if (contains(rightSide, i) || contains(bottomSide, i) || contains(leftSide, i) || contains(topSide, i)) {
                createCubeCategory(i, r);
            }
            // is center grid
            else if (contains(centerBtns, i)) {
                createCubeCenterGrid(i);
            }
            // createbutons
            else if (contains(createBtns, i)) {
                createCubeCreateButtons(i);
            } else if (contains(otherBtns, i)) {
                createCubeOther(i);
            }

            // add a grid
            else {
                // SparseIntArray.get gives 0 for a key not in the map, so such a cell would show
                // server cube 0. Example: cell 220 maps to 2, the third cube in the padded list.
                int index = positions.get(i);
                // The server cube itself is changed and added, not a copy; padded repeats are
                // copies, so each cell keeps its own position.
                CubeGrid cubeGrid = gridFromserver.get(index);
                // Position, type 6 and scale set here overwrite whatever the server sent for this
                // cube.
                cubeGrid.position = i;
                cubeGrid.type = 6;
                cubeGrid.scaleType = ImageView.ScaleType.FIT_XY;

                // Added under its own position, like every other cell type.
                auxGrid.add(i, cubeGrid);

            }
        }
    }

    /**
     * Keeps the same position sets as createCubeCategory; a position not listed gets
     * white_bg_boder.
     */
    private int getCatDrawable(int position) {
        switch (position) {
            // art
            case 21:
            case 41:
            case 399:
            case 419:
                return R.drawable.category_arte;
            // literature
            case 2:
            case 12:
            case 189:
            case 209:
            case 422:
            case 432:
                return R.drawable.category_literatura;
            // sport
            case 1:
            case 14:
            case 147:
            case 167:
            case 434:
                return R.drawable.category_deportes;
            // travel
            case 3:
            case 378:
            case 398:
            case 423:
                return R.drawable.category_viajes;
            // tech
            case 4:
            case 357:
            case 377:
            case 424:
                return R.drawable.category_tecnologia;
            // recipes
            case 6:
            case 336:
            case 356:
            case 426:
                return R.drawable.category_recetas;
            // kids
            case 7:
            case 294:
            case 314:
            case 427:
                return R.drawable.category_ninos;
            // fashion
            case 8:
            case 18:
            case 273:
            case 293:
            case 428:
                return R.drawable.category_moda;
            // pets
            case 9:
            case 252:
            case 272:
            case 429:
                return R.drawable.category_mascotas;
            // manualities
            case 11:
            case 62:
            case 231:
            case 251:
            case 431:
                return R.drawable.category_manualidades;
            // games
            case 13:
            case 168:
            case 188:
            case 433:
                return R.drawable.category_juegos;
            // decoration
            case 16:
            case 126:
            case 146:
            case 436:
                return R.drawable.category_decoracion;
            // cinema
            case 17:
            case 84:
            case 104:
            case 437:
                return R.drawable.category_cine;
            // beauty
            case 19:
            case 42:
            case 421:
            case 439:
                return R.drawable.category_belleza;
            // Celebrities, matching the last branch of createCubeCategory.
            case 63:
            case 83:
            case 438:
                return R.drawable.category_celebridades;
            default:
                return R.drawable.white_bg_boder;
        }
    }

    // maps each fixed menu cell to its cube type
    private int getOtherType(int position) {
        switch (position) {
            case 73:
                return 3;
            case 195:
            case 395:
                return 13;
            case 297:
            case 304:
                return 8;
            case 79:
                return 14;
            case 66:
                return 10;
            case 150:
            case 203:
                return 9;
            case 162:
                return 5;
            case 206:
                return 4;
            case 300:
                return 2;
            case 308:
            case 311:
                return 12;
            case 381:
            case 388:
                return 11;
        }

        // Every otherBtns cell has a case above, so this 0 is not reached from createCubeOther.
        return 0;
    }
}
