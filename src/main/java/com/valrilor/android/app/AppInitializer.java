package com.valrilor.android.app;

import android.content.Context;

import java.io.File;

public class AppInitializer {
	
	private Context context;
	
	/**
	 * Create the directory where Valrilor project files will be persisted
	 */
	private void createProjectDirectory() {
		// create folder used for storing save data
		context.getDir("projects", Context.MODE_PRIVATE);
		// create folder used for storing thumbnails, inside the projects folder
		new File(context.getDir("projects", Context.MODE_PRIVATE), "thumbnails").mkdirs();
	}
	
	/**
	 * Create the directory where Valrilor template files will be persisted
	 */
	private void createTemplateDirectory() {
		context.getDir("templates", Context.MODE_PRIVATE);
	}
	
	private void createWorkingDirectory() {
		
	}



	/**
	 * The context is stored before the create steps run because each of them reads this field;
	 * calling a step before init would dereference null.
	 */
	public void init(Context context) {
		this.context = context;
		createProjectDirectory();
		createTemplateDirectory();
		createWorkingDirectory();
	}

}
