package com.s4d.utils.files;

import android.util.Log;

import com.s4d.utils.Observable;
import com.s4d.utils.Observer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Process-wide pool of file transfers; it observes each transfer and tells its own observers when
 * the list or the status changes.
 */
public class DownloadPool implements Observable, Observer {
	
	private static final String TAG = "DownloadPool";
	
	private static DownloadPool instance;
	
	public static DownloadPool getInstance(){
		if(instance == null) instance = new DownloadPool();
		return instance;
	}
	
	public enum DownloadStatus{
		IDLE,
		DOWNLOADING
	}

    private Set<Observer> observers = new HashSet<Observer>();
	private List<FileTransfer> transfers = new ArrayList<FileTransfer>();
	// The transfers the last start call ran; only these hold up cleanup.
	private List<FileTransfer> batch = new ArrayList<FileTransfer>();
	private DownloadStatus status = DownloadStatus.IDLE;

	private DownloadPool() {
	}
	
	public DownloadStatus getStatus(){
		return status;
	}

	private synchronized void addTransfer(FileTransfer transfer){
		transfers.add(transfer);
		notifyObservers();
	}

	public synchronized FileTransfer createFileTransfer(FileTransferFactory transferFactory){
		FileTransfer transfer = transferFactory.createFileTransfer();
		addTransfer(transfer);
		// The pool observes each transfer so it can clean up once all of them have finished.
		transfer.addObserver(this);
		return transfer;
	}

	public synchronized void startPendingTransfers() throws Exception{
		// This guard stops a second call from starting the same transfers again until
		// cleanTransfers resets the status to IDLE.
		if(status != DownloadStatus.DOWNLOADING){
			status = DownloadStatus.DOWNLOADING;
			batch = new ArrayList<FileTransfer>(transfers);
			//Start each transfer in its own thread
			Log.d(TAG,"Running all pending transfers - currently " + transfers.size() + " transfers in pool");
			for(final FileTransfer ft : transfers){
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Each transfer gets its own thread, so a blocking start holds up
							// neither this loop nor the pool's lock.
							ft.start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}, "File Download Thread").start();
				Thread.yield();

			}
			//Update observers with new info
			notifyObservers();
		}
	}
	
	public synchronized List<FileTransfer> getTransfers(){

		// Returns the live list, not a copy, so callers share it with the pool's threads.
		return transfers;
	}
	
	public synchronized void cleanTransfers(){
		if(this.status != DownloadStatus.IDLE){
			this.status = DownloadStatus.IDLE;
			if(transfers.size() != 0){
				Log.d(TAG,"Cleaning up transfers");
				// Iterates backwards so that remove(i) does not shift entries not yet visited.
				for (int i = transfers.size()-1 ; i >= 0; i--) {
					TransferStatus status = transfers.get(i).getStatus();
					Log.d(TAG,"Status: " + status);
					// Only finished transfers are removed; READY and WRITING ones stay in the
					// pool.
					if(status == TransferStatus.COMPLETE || status == TransferStatus.CANCELLED || status == TransferStatus.FAILED){
						Log.d(TAG," - Removing");
						transfers.get(i).removeObserver(this);
						Log.d(TAG, " - middle of the road");
						transfers.remove(i);
						Log.d(TAG, " - Removal done");
					}
				}
				Log.d(TAG,"Notifying observers transfers cleaned, " + transfers.size() + " transfers remaining");
				notifyObservers();
			}
		}
	}

	public synchronized void cancelTransfers(){
		for(FileTransfer ft : transfers){
			ft.stop();
		}
	}

	@Override
	public synchronized void update() {
		Log.d(TAG,"Updating download pool");
		//Are we in the middle of transfers? If so, do nothing, need to wait till they are finished
		for(FileTransfer ft : batch){
			// Any started transfer still READY or WRITING means the batch is not done, so cleanup
			// waits. One created during the batch stays READY for the next start call.
			if(ft.getStatus() == TransferStatus.READY || ft.getStatus() == TransferStatus.WRITING) return;
		}
		cleanTransfers();
		notifyObservers();
	}

	@Override
	public synchronized void addObserver(Observer o) {
		observers.add(o);		
	}

	@Override
	public synchronized void removeObserver(Observer o) {
		observers.remove(o);
	}

	@Override
	public synchronized void notifyObservers() {
		for(Observer o : observers){
			o.update();
		}
	}
}
