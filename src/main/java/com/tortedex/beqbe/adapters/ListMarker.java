/*
 * Declares no members, so implementing it only adds this type.
 */
package com.tortedex.beqbe.adapters;

public interface ListMarker {
}
