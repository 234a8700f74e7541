/*
 * Renders the held Valrilor at 615 by 615, scales it to a 128 by 128 thumbnail, and stores the
 * thumbnail and the memento string under one shared name, in the template directory and its
 * thumbnails subfolder. The no-argument saveTemplate picks a timestamp name and then writes a
 * second copy of the memento to external storage. The filename overload writes only the private
 * copies, under the given name. Both paths fill the fields in the same order: image, thumbnail,
 * memento, then file paths, because the write helpers read those fields.
 */
package com.valrilor.android.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.valrilor.android.valrilor.Valrilor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ValrilorTemplateSaver {
	
	private static final String TAG = "ValrilorTemplateSaver";
	
	/**
	 * Set by generateFilePaths or the filename overload; it has the same name as
	 * valrilorTemplateFile, one folder deeper.
	 */
	private File valrilorThumbnailFile;
	private File valrilorTemplateFile;
	Valrilor valrilor;
	String templateConfig;
	Bitmap fullImage;
	Bitmap thumbnail;
	private Context context;
	
	/**
	 * Uses the application-wide Valrilor. The other constructor takes a separate instance, as
	 * migration does.
	 */
	public ValrilorTemplateSaver(Context context) {
		this.context = context;
		valrilor = ValriLor.getInstance().getValrilor();
	}
	
	public ValrilorTemplateSaver(Context context, Valrilor valrilor) {
		this.context = context;
		this.valrilor = valrilor;
	}
	
	private void renderFullImage() {
		// Fixed output size
		final int imgWidth = 615;
		final int imgHeight = 615;
		fullImage = valrilor.build(context, imgWidth, imgHeight);
	}
	
	private void renderThumbnail() {
		// renderFullImage must run first, or fullImage is null here; the true flag turns on
		// filtering when scaling.
		thumbnail = Bitmap.createScaledBitmap(fullImage, 128, 128, true);
	}
	
	private void generateFilePaths() {
		// Build a file path and file name for the thumbnail
		File valrilorSaveDir = ValrilorFileSystem.getInstance().getTemplateSaveDirectory(context);
		String proposedValrilorFileName;
		// Only the thumbnail path is checked for a clash; the template file takes the same
		// "<millis>_valrilor_template" name without its own check.
		do { // Loop will keep generating name until one is found that hasn't been taken
			proposedValrilorFileName = System.currentTimeMillis() + "_valrilor_template";
			valrilorThumbnailFile = new File(valrilorSaveDir.getAbsolutePath() + File.separator + "thumbnails" + File.separator + proposedValrilorFileName);
			valrilorTemplateFile = new File(valrilorSaveDir.getAbsolutePath() + File.separator + proposedValrilorFileName);
		} while(valrilorThumbnailFile.exists());
	}
	
	private void writeImageToFile(Bitmap image, File file) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void writeThumbnailToFile() {
		writeImageToFile(thumbnail, valrilorThumbnailFile);
	}
	
	private void writeTemplateToFile() {
		try {
			FileOutputStream out = new FileOutputStream(valrilorTemplateFile);
			try {
				out.write(templateConfig.getBytes());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void saveTemplate() {
		Log.d(TAG, "Saving Valrilor Template");
		renderFullImage();
		renderThumbnail();
		// Captured before any path is chosen; writeTemplateToFile and doPublicTemplateSave both
		// write these bytes in the platform default charset.
		templateConfig = valrilor.getMemento().toString();
		generateFilePaths();
		try {
			// createNewFile returns false for an existing file rather than failing, and the write
			// that follows then replaces its contents. An IOException skips the later writes, but
			// doPublicTemplateSave still runs afterwards.
			valrilorThumbnailFile.createNewFile();
			writeThumbnailToFile();
			valrilorTemplateFile.createNewFile();
			writeTemplateToFile();
		} catch(IOException e) {
			e.printStackTrace();
		}
		
		doPublicTemplateSave();
	}
	
	public void saveTemplate(final String filename) {
		Log.d(TAG, "Saving Valrilor Template");
		renderFullImage();
		renderThumbnail();
		templateConfig = valrilor.getMemento().toString();
		// Build a file path and file name for the thumbnail
		File valrilorSaveDir = ValrilorFileSystem.getInstance().getTemplateSaveDirectory(context);
		// The given name is used unchanged for both files, so an existing template and thumbnail
		// of that name are overwritten.
		valrilorThumbnailFile = new File(valrilorSaveDir.getAbsolutePath() + File.separator + "thumbnails" + File.separator + filename);
		valrilorTemplateFile = new File(valrilorSaveDir.getAbsolutePath() + File.separator + filename);
		try {
			valrilorThumbnailFile.createNewFile();
			writeThumbnailToFile();
			valrilorTemplateFile.createNewFile();
			writeTemplateToFile();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	private void doPublicTemplateSave() {
		File valrilorSaveDir = ValrilorFileSystem.getInstance().getTemplateSaveDirectory(context);
		File externalTemplatesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Valrilor/Templates/");
		externalTemplatesDir.mkdirs();
		String proposedValrilorFileName;
		
		// Find free filename to save template to
		do {
			// The clock is read again, so this name can differ from the private copy's timestamp,
			// and it ends with an underscore.
			proposedValrilorFileName = System.currentTimeMillis() + "_valrilor_template_";
			// Reuses the field, so after saveTemplate() it points at the external copy, not the
			// private one.
			valrilorTemplateFile = new File(externalTemplatesDir.getAbsolutePath() + File.separator + proposedValrilorFileName);
		} while(valrilorTemplateFile.exists());
		
		// Try to save template to file
		try {
			valrilorTemplateFile.createNewFile();
			FileOutputStream out;
			out = new FileOutputStream(valrilorTemplateFile);
			try {
				out.write(templateConfig.getBytes());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
