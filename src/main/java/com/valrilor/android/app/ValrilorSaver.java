package com.valrilor.android.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.util.Log;

import com.valrilor.android.valrilor.Valrilor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ValrilorSaver {
	
	private static final String TAG = "ValrilorSaver";
	
	private Context context;
	
	public ValrilorSaver(Context context) {
		this.context = context;
	}
	
	private void writeImageToFile(Bitmap image, File file) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 100 has no effect.
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public String saveValrilor() {
		Valrilor valrilor = ValriLor.getInstance().getValrilor();
		// Fixed output size
		final int imgWidth = 615;
		final int imgHeight = 615;
		
		Bitmap valrilorImage;
		File valrilorFile;
		File valrilorSaveDir = ValrilorFileSystem.getInstance().getImageSaveDirectory(context);
		
		valrilorImage = valrilor.build(context, imgWidth, imgHeight);
		
		String proposedValrilorFileName;
		// Names have the form "valrilor_<millis>.png". The loop retries while that file exists, so
		// two saves in the same millisecond still get distinct names.
		do { // Loop will keep generating name until one is found that hasn't been taken
			proposedValrilorFileName = "valrilor_" + System.currentTimeMillis();
			Log.d(TAG, "Proposed file name: " + proposedValrilorFileName);
			valrilorFile = new File(valrilorSaveDir + File.separator + proposedValrilorFileName + ".png");
		} while(valrilorFile.exists());
		writeImageToFile(valrilorImage, valrilorFile);
		
		Log.d(TAG, "Valrilor file: " + valrilorFile.getName());
		// Registers the new file with the media scanner so it shows up in the media store.
		MediaScannerConnection.scanFile(context, 
				new String[] {valrilorFile.getAbsolutePath()}, 
				null, 
				null);
		// This path is returned even if the write failed, because writeImageToFile only prints
		// IOExceptions.
		return valrilorFile.getAbsolutePath();
	}

}
