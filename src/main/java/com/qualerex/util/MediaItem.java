/*
 * Describes one photo or video file; the static items list is the shared set the photo preview
 * pages through.
 */
package com.qualerex.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MediaItem implements Serializable {
    public static List<MediaItem>items=new ArrayList<MediaItem>();
	public String path;
	public String name;
    public String size;

	public boolean isVideo=false;
	public boolean checked=false;
}
