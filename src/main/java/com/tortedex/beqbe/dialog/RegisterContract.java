/*
 * Declares an empty interface with no methods or constants.
 */
package com.tortedex.beqbe.dialog;

public interface RegisterContract {
}
