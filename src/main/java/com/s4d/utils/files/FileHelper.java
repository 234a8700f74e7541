/*
 * Returns the text after a file name's last dot, or null when the name has two or fewer characters
 * or contains no dot.
 */
package com.s4d.utils.files;

import java.io.File;

public class FileHelper {

	public static String getExtension(File file){
		String fileExt;
		String fileName = file.getName();
		if(fileName.length() > 2 && fileName.indexOf(".") >= 0){
			// A limit of -1 keeps trailing empty pieces, so "photo." gives "" rather than "photo".
			String[] fileNamePieces = fileName.split("\\.", -1);
			fileExt = fileNamePieces[fileNamePieces.length-1];		
		}
		else fileExt = null;
		return fileExt;
	}

	public static String getExtension(String fileName){
		String fileExt;
		if(fileName.length() > 2 && fileName.indexOf(".") >= 0){
			String[] fileNamePieces = fileName.split("\\.", -1);
			fileExt = fileNamePieces[fileNamePieces.length-1];		
		}
		else fileExt = null;
		return fileExt;
	}

}
