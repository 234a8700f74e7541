package com.s4d.utils.files.ftp;

import android.util.Log;

import com.s4d.utils.Observer;
import com.s4d.utils.files.AsyncDataWriterWithStatus;
import com.s4d.utils.files.FileTransfer;
import com.s4d.utils.files.TransferStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class AsyncFTPFileDownloader implements FileTransfer, Observer {
	private static final String TAG = "AsyncFTPFileDownloader";
	private FTPClient client;
	private File localFile;
	private FTPFile remoteFile;
	private String remoteSubdir;
	
	private Set<Observer> observers;
	
	private TransferStatus status;
	private AsyncDataWriterWithStatus dataWriter;
	
	InputStream in;
	OutputStream out;
	
	public AsyncFTPFileDownloader(FTPClient client, String remoteSubdir, FTPFile remoteFile, File localFile) {
		observers = new CopyOnWriteArraySet<Observer>();
		Log.d(TAG, "Creating AsyncFTPFileDownloader");
		this.client = client;
		this.remoteSubdir = remoteSubdir;
		this.remoteFile = remoteFile;
		this.localFile = localFile;
		
		status = TransferStatus.READY;
		
		try {
			init();
		} catch(IOException e) {
			Log.d(TAG, "Problem init'ing AsyncFTPFileDownloader...probably did not finish filling state");
			e.printStackTrace();
			status = TransferStatus.FAILED;
		}
	}
	
	public String getName() {
		return remoteFile.getName();
	}
	
	public void init() throws IOException {
		if(status == TransferStatus.READY) {
			localFile.createNewFile();
			client.changeWorkingDirectory(remoteSubdir);
			in = client.retrieveFileStream(remoteFile.getName());
			// A refused retrieve, e.g. of a missing file, gives no stream.
			if(in == null) throw new IOException("Could not retrieve " + getName() + ": " + client.getReplyString());
			out = new FileOutputStream(localFile);
			
			dataWriter = new AsyncDataWriterWithStatus(in, out, remoteFile.getSize());
			dataWriter.addObserver(this);
		}
	}

	public TransferStatus getStatus() {
		return status;
	}
	
	public float getProgress() {
		// A transfer whose init failed has no writer and no progress.
		return dataWriter == null ? 0 : dataWriter.getProgress();
	}
	
	public void start() {
		if(status == TransferStatus.READY) {
			Log.d(TAG, "Starting transfer on: " + getName());
			dataWriter.start();
		}
	}
	
	public void stop() {
		if(dataWriter != null) dataWriter.stop();
	}
	
	
	
	/**
	 *  Performs attribute cleanup and returns the FTPClient for re-use.
	 */
	public FTPClient destroy() {
		FTPClient retval;
		if(status == TransferStatus.WRITING) retval = null; // means we refuse to allow destruction to occur
		else {
			if(status == TransferStatus.READY) {
				// Never started: the opened streams are closed and the retrieve is finished, so the
				// client is handed back with no transfer pending.
				try {
					in.close();
					out.close();
					client.completePendingCommand();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
			retval = client;
			client = null;
			remoteSubdir = null;
			localFile = null;
			in = null;
			out = null;
		}
			
		return retval;
	}
	
	
	@Override
	public void addObserver(Observer o) {
		observers.add(o);
	}
	
	@Override
	public void removeObserver(Observer o) {
		observers.remove(o);
	}

	@Override
	public void notifyObservers() {
		for(Observer o : observers) o.update();
	}
	
	@Override
	public void update() {
		if(dataWriter.getStatus() == TransferStatus.COMPLETE) {
			try {
				in.close();
				out.close();
				client.completePendingCommand(); // this is here because of dataWriter takes ownership of in and out, but not client needed to complete pending ftp command
			} catch (IOException e) {
				Log.e(TAG, "Failed to close one or both of IN and OUT streams.");
				e.printStackTrace();
			}
		} else if(dataWriter.getStatus() == TransferStatus.CANCELLED) {
			Log.d(TAG, "Transfer was cancelled, handling it");
			try {
				client.abort(); // means FTP abort
				client.completePendingCommand();
				in.close();
				out.close();
			} catch(IOException e) {
				Log.e(TAG, "Failed to close one or both of IN and OUT streams.");
				e.printStackTrace();
			}
			
			Log.d(TAG, getName() + " cancelled.  Streams closed.");
		}
		status = dataWriter.getStatus();
		notifyObservers();
	}
}
