/*
 * Getters for one picture request's options: source, camera side, output form, album saving,
 * target size, quality, editing.
 */
package com.evvemex.photopicker;

import com.evvemex.photopicker.camare.CameraDirection;

public interface ISetParameters {

	SourceType getSourceType();
	
	CameraDirection getCameraDirection();

	DestinationType getDestinationType();

	boolean getSaveToAlbum();

	int getTargetWidth();

	int getTargetHeight();

	int getQuality();

	boolean getAllowEdit();
}
