/*
 * Keeps the application context in a static field for code that has none of its own. On start it
 * builds the picture and video folder paths under external storage and creates any folder that is
 * missing.
 */
package com.qualerex.base;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import java.io.File;

public class MyApplication extends Application {
	private static Context context;
	public static String pictureDir,videoDir;
    @Override
	public void onCreate() {
		super.onCreate();
		context=getApplicationContext();
        createMediaDirs();
	}
	public static Context getContext(){
		return context;
	}
    public static void createMediaDirs() {
        // When storage is not mounted neither path is set, so pictureDir and videoDir stay null.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            pictureDir= Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"NS1083"+File.separator+"picture";
            videoDir= Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"NS1083"+File.separator+"video";
            File fileP=new File(pictureDir);
            File fileV=new File(videoDir);
            if(!fileP.exists()){
            	fileP.mkdirs();
            }
            if(!fileV.exists()){
            	fileV.mkdirs();
            }
        }

    }
}
