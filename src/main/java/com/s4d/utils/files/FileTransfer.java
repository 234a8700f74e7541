package com.s4d.utils.files;

import com.s4d.utils.Observable;

/**
 * A transfer that DownloadPool can start, stop and observe for status changes.
 */
public interface FileTransfer extends Observable {
	String getName();
	//Abstract start method, individual implementations of the interface specify what inputs are required and if it is async or blocking or what
	void start() throws Exception;
	void stop();
	float getProgress();
	TransferStatus getStatus();
}
