package com.evvemex.photopicker;

import com.evvemex.photopicker.camare.CameraDirection;

/**
 * Read-only view of capture options: source, camera, output type, size, quality, editing.
 */
public interface ISetParmeters {

	SourceType getSourceType();
	
	CameraDirection getCameraDirection();

	DestinationType getDestinationType();

	boolean getSaveToAIbum();

	int getTargetWidth();

	int getTargetHeight();

	int getQuality();

	boolean getAllowEdit();
}
