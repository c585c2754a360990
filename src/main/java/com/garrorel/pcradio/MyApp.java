/*
 * Keeps the running Application reachable through a static instance and sets up the shared image
 * loader once at start.
 */
package com.garrorel.pcradio;

import android.app.Application;

import com.garrorel.pcradiopd.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyApp extends Application {
	private static MyApp instance;

	public DisplayImageOptions displayImageOptions;

	public static MyApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The instance is set only in onCreate, so getInstance returns null before the application
		// has been created.
		instance = this;
		// Logos are kept on disk too: the widget reads the cached file of a logo URL.
		displayImageOptions = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.ic_launcher)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		// The loader is configured once here, and later displayImage and loadImage calls depend on
		// this initialisation.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(displayImageOptions)
				.build());
	}
}
