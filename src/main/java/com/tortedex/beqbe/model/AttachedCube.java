/*
 * Wraps a single Cube under the attached_qube key.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

public class AttachedCube implements Serializable {
    public Cube attached_qube;
}
