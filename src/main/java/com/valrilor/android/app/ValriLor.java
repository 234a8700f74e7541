package com.valrilor.android.app;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.view.ViewConfiguration;

import com.valrilor.android.valrilor.Valrilor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;

/**
 * Application class for ValriLor.  The purpose of this class is to
 * provide a globally accessible Valrilor reference.
 */
public class ValriLor extends Application {
	
	/** Holds the ValriLor instance */
	private static ValriLor instance; 
	
	private static final String TAG = "ValriLor";
	
	private Valrilor valrilor;
	
	/** @return ValriLor instance */
	public static ValriLor getInstance() {
		return instance;
	}
	
	/**
	 * Initializes the singleton object
	 */
	public ValriLor() {
		// Runs before onCreate, so the Valrilor is built with this object before any onCreate
		// setup has happened.
		Log.d(TAG, "ValriLor Constructor");
		valrilor = new Valrilor(this);
		// getInstance returns null until the framework has constructed this Application.
		instance = this;
	}
	
	private void createNeededDirectories() {
		File projectDir = this.getApplicationContext().getDir("projects", Context.MODE_PRIVATE);
		// The thumbnails folder sits inside the private projects directory. mkdirs leaves an
		// existing folder as it is.
		File wgThumbsDir = new File(projectDir.getAbsoluteFile() + File.separator + "thumbnails");
		wgThumbsDir.mkdirs();
	}
	
	/**
	 * The main Valrilor instance
	 * @return
	 */
	public Valrilor getValrilor() {
		return valrilor;
	}
	
	/**
	 * This forces the settings menu in Gingerbread devices where there
	 * isn't a hardware key for settings
	 */
	private void forceOverflowMenu() {
	    try {
	        ViewConfiguration config = ViewConfiguration.get(this);
	        // Reads a private framework field by name. Setting it to false makes this
	        // configuration report that there is no hardware menu key. Any failure is ignored, so
	        // this is best effort.
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        if(menuKeyField != null) {
	            menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, false);
	        }
	    } catch (Exception ex) {
	        //do nothing here
	    }
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1, writing only the bytes read. Neither
	 * stream is closed here; the caller closes them.
	 */
	private void readAndWriteStreams(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[1024];
		int nbytes = 0;
		while((nbytes = is.read(buffer)) != -1){
		    os.write(buffer, 0, nbytes);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		forceOverflowMenu();
		createNeededDirectories();
		
		// This just dumps out the background files that we know of
		// in assets
		Log.d(TAG, "Background files:");
		try {
			String[] backgroundFileNames = getAssets().list("backgrounds");
			for(int i=0; i< backgroundFileNames.length; i++) {
				Log.d(TAG, " - " + backgroundFileNames[i]);
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not read backgrounds assets directory");
			e.printStackTrace();
		}
	}
	
	public boolean isTemplateMigrationNeeded() {
		File templateDir = ValrilorFileSystem.getInstance().getTemplateSaveDirectory(this);
		File[] templateDirFiles = templateDir.listFiles();
		// True when the directory holds at most one entry. For example, after onCreate a fresh
		// projects directory contains only "thumbnails", so migration runs.
		boolean migrationNeeded = !(templateDirFiles.length > 1);
		Log.i(TAG, "Is a template migration needed?");
		Log.i(TAG, migrationNeeded ? " - Yes" : " - No");
		return migrationNeeded;
	}
	
	public void migrateCannedTemplates() {
		if(isTemplateMigrationNeeded()) {
			Log.i(TAG, "Migrating canned templates.");
			// Try to copy the template files from assets to a directory that Valrilor needs
			// as its template directory
			File templateDir = ValrilorFileSystem.getInstance().getTemplateSaveDirectory(this);
			String[] cannedTemplateFileNames = null;
			try {
				// Each asset is first copied under its own name. The second loop then overwrites
				// that copy through ValrilorTemplateSaver, which writes to the same directory and
				// name and adds a thumbnail.
				cannedTemplateFileNames = getAssets().list("canned_templates");
				for(int i=0; i< cannedTemplateFileNames.length; i++) {
					InputStream is = getAssets().open("canned_templates/" + cannedTemplateFileNames[i]);
					OutputStream os = new FileOutputStream(new File(templateDir.getAbsolutePath() + "/" + cannedTemplateFileNames[i]));
					try {
						readAndWriteStreams(is, os);
					} finally {
						is.close();
						os.close();
					}
				}	
				
				Valrilor valrilor = new Valrilor(this);
				// Parse each copied template file and save it together with its thumbnail
				for(int i=0; i< cannedTemplateFileNames.length; i++) {
					StringBuilder contents = new StringBuilder();
					File file = new File(templateDir.getAbsolutePath() + "/" + cannedTemplateFileNames[i]);
					FileInputStream fileInputStream = new FileInputStream (file);

					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));

					String text = null;
					// readLine drops line terminators, so the joined text contains no newlines.
					try {
						while ((text = bufferedReader.readLine()) != null)
						{
							contents.append(text);
						}
					} finally {
						fileInputStream.close();
					}
					String templateString = contents.toString();
					valrilor.restoreFromSerializedMemento(templateString);
					ValrilorTemplateSaver templateSaver = new ValrilorTemplateSaver(this, valrilor);
					Log.i(TAG, "Saving template: " + cannedTemplateFileNames[i]);
					templateSaver.saveTemplate(cannedTemplateFileNames[i]);
					// One Valrilor instance is reused for every file, so it is reset before the
					// next one is restored.
					valrilor.clear();
				}
			} catch(IOException e) {
				Log.e(TAG, "Failed to migrate canned templates.");
				e.printStackTrace();
			}
		} else {
			Log.i(TAG, "Templates already migrated.");
		}
	}
	
}
