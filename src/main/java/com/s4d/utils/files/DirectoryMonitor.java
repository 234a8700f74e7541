/*
 * Watches one directory for files created, deleted, or moved in or out, and calls each registered
 * observer on the thread that delivers the file events. One monitor per File is kept in a static
 * map. Watching starts with each added observer and stops when the last observer is removed.
 */
package com.s4d.utils.files;

import android.os.FileObserver;
import android.util.Log;

import com.s4d.utils.Observer;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DirectoryMonitor extends FileObserver {

	private static final String TAG = "DirectoryMonitor";

	private static Map<File, DirectoryMonitor> monitors = new HashMap<File,DirectoryMonitor>();

	public static DirectoryMonitor getMonitor(File dir){
		// The same directory always gets the same monitor, so adapters on one directory share a
		// single watch.
		if(!monitors.containsKey(dir)){
			monitors.put(dir, new DirectoryMonitor(dir));
		}
		return monitors.get(dir);
	}

	private Set<Observer> observers = new HashSet<Observer>();

	private DirectoryMonitor(File dir) {
		super(dir.getAbsolutePath(), FileObserver.CREATE | 
				FileObserver.DELETE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO);
	}

	@Override
	public void onEvent(int event, String file) {
		//Attached for CREATE, DELETE and move events
		Log.d(TAG,"Observed file event: " + event + ", file: " + file);
		// Events that carry no file name are ignored.
		if(file != null){
			notifyObservers();
		}
	}

	public synchronized void addObserver(Observer o) {
		observers.add(o);
		startWatching();
	}

	public synchronized void removeObserver(Observer o) {
		observers.remove(o);
		if(observers.size() == 0) stopWatching();
	}

	public synchronized void notifyObservers() {
		Log.d(TAG,"Notifying observers");
		for(Observer o : observers){
			o.update();
		}
	}
}
