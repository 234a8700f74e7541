package com.valrilor.android.app;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Provides classes with an easy way to get needed directories
 * Should help prevent dependencies like the ValriLor class
 * to be instantiated when it's not needed.  Also allows
 * the definition of where directories should live in one place.
 */
public class ValrilorFileSystem {
	
	// attempt to keep this as private constructor so only one instances of this
	// will live inside of the app
	private static ValrilorFileSystem instance;

	/**
	 * Created lazily on the first call and shared afterwards.
	 */
	public static ValrilorFileSystem getInstance() {
		if(instance == null) {
			instance = new ValrilorFileSystem();
		}
		return instance;
	}
	
	/**
	 * Default constructor private to prevent inappropriate usage
	 */
	private ValrilorFileSystem() {
		
	}
	
	/**
	 * The context argument is not used. The folder is at the external storage root and is created
	 * on every call.
	 */
	public File getImageSaveDirectory(Context context) {
		File saveDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Valrilor");
		saveDir.mkdirs();
		return saveDir;
	}
	
	/**
	 * Templates share the private "projects" directory with project files.
	 */
	public File getTemplateSaveDirectory(Context context) {
		File templateDir = context.getDir("projects", Context.MODE_PRIVATE);
		return templateDir;
	}

}
