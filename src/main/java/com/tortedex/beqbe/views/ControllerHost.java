/*
 * Contract for a host that hands its CubeMenuController to views.
 */
package com.tortedex.beqbe.views;

import com.tortedex.beqbe.controllers.CubeMenuController;

public interface ControllerHost {
    public CubeMenuController getMenuController();
}
