/*
 * Plain ArrayList of Participant objects with no added behaviour.
 */
package com.tortedex.beqbe.model;

import java.util.ArrayList;

public class Participants extends ArrayList<Participant> {}
