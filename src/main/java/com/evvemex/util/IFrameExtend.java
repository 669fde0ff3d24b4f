/*
 * Declares no members; an implementing class gains no methods from it.
 */
package com.evvemex.util;

public interface IFrameExtend {
}
