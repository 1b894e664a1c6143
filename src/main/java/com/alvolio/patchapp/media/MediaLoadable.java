package com.alvolio.patchapp.media;

import java.util.List;

/**
 * The MediaLoadable interface specifies functionality for objects that receive the MediaItems of a displayable
 */
public interface MediaLoadable {

	/**
	 * 
	 * @param allMedia The list of MediaItems associated with the displayable
	 */
	public void loadMedia(List<MediaItem> allMedia);
}
