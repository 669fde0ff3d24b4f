/*
 * Lists six comparison modes: NONE, LT, LTE, GT, GTE and EQ.
 */
package com.evvemex.util;

public enum CompareMode {

    NONE, LT, LTE, GT, GTE, EQ
}
