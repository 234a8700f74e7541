/*
 * Copies an input stream to an output stream on a new thread in 1024-byte chunks, counting bytes
 * against an expected total. The status moves from READY to WRITING and ends as COMPLETE,
 * CANCELLED or FAILED. start acts only from READY, so each instance copies at most once. Observers
 * hear of the start on the caller's thread, then of each chunk and of the end on the copying
 * thread.
 */
package com.s4d.utils.files;

import com.s4d.utils.Observable;
import com.s4d.utils.Observer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AsyncDataWriterWithStatus implements Observable{

	private Set<Observer> observers = new CopyOnWriteArraySet<Observer>();

	private InputStream in;
	private OutputStream out;
	private long totalBytes;
	private final int BUFFER_SIZE = 1024;
	private long bytesTransfered = 0;

	private boolean forceStop = false;
	private TransferStatus status = TransferStatus.READY;

	public AsyncDataWriterWithStatus(InputStream in, OutputStream out, long totalBytes){
		this.in = in;
		this.out = out;
		this.totalBytes = totalBytes;
	}

	public TransferStatus getStatus(){
		return status;
	}

	public float getProgress(){
		// Fraction of the total copied, e.g. 512 of 2048 bytes gives 0.25; a total of 0 gives NaN
		// or infinity from float division.
		return (float) bytesTransfered / totalBytes;
	}

	public void start(){
		if(status == TransferStatus.READY){
			status = TransferStatus.WRITING;
			new Thread(new Runnable() {
				@Override
				public void run() {
					doTransfer();				
				}
			}).start();
			notifyObservers();
		}
	}

	private void doTransfer(){
		try{
			byte[] buffer = new byte[BUFFER_SIZE];
			int bytesRead;
			mainLoop: while((bytesRead = in.read(buffer)) >= 0){
				// The flag is checked after a read, so on a stop the chunk just read is dropped
				// rather than written.
				if(forceStop){
					status = TransferStatus.CANCELLED;
					break mainLoop;
				}
				out.write(buffer, 0, bytesRead);
				bytesTransfered += bytesRead;
				notifyObservers();
				Thread.yield();
			}
		}
		catch(IOException e){
			status = TransferStatus.FAILED;
		}
		// A copy that ran to the end of the stream is COMPLETE only when the byte count matches
		// totalBytes; a short or long stream is FAILED. CANCELLED and FAILED stay as they are.
		if(status == TransferStatus.WRITING) status = bytesTransfered == totalBytes ? TransferStatus.COMPLETE : TransferStatus.FAILED;
		notifyObservers();
	}

	public void stop(){
		if(status == TransferStatus.WRITING) forceStop = true;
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
		for(Observer o : observers){
			o.update();
		}
	}
}
