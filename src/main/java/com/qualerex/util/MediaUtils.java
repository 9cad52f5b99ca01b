/*
 * Helpers for media files: a timestamp string for file names, a thumbnail decoder that subsamples
 * before cropping, and an hours:minutes:seconds formatter.
 */
package com.qualerex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaUtils {
	public static String getTimestamp(){
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMddHHmmss");
		return dateFormat.format(new Date());
	}
	public static Bitmap decodeThumbnail(String filePath,int desiredWidth,int desiredHeight){
		BitmapFactory.Options options=new BitmapFactory.Options();
		// The first pass reads only the image size, so no pixels are loaded.
		options.inJustDecodeBounds=true;
		BitmapFactory.decodeFile(filePath,options);
		options.inJustDecodeBounds=false;
		int originWidth=options.outWidth;
		int originHeight=options.outHeight;
		int widthFactor=originWidth/desiredWidth;
		int heightFactor=originHeight/desiredHeight;
		int factor=widthFactor<heightFactor?widthFactor:heightFactor;
		// The smaller ratio keeps both sides at least the desired size; e.g. 4000x3000 to 200x200
		// gives 20 and 15, so 15. A ratio of 0 becomes 1.
		options.inSampleSize=factor>0?factor:1;
		Bitmap b=BitmapFactory.decodeFile(filePath, options);
		return ThumbnailUtils.extractThumbnail(b, desiredWidth, desiredHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}
	public static String formatDuration(int duration){
		int hours=duration/3600;
		int remainder=duration%3600;
		int minutes=remainder/60;
		int seconds=remainder%60;
		// Takes seconds; e.g. 3725 gives 1 hour, remainder 125, so 2 minutes and 5 seconds,
		// "01:02:05".
		return String.format("%02d:%02d:%02d", hours,minutes,seconds);
	}
}
