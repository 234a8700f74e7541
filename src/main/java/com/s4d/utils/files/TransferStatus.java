package com.s4d.utils.files;

//File transfer status flags
public enum TransferStatus{
	PRE_INIT,
	/**
	 * READY and WRITING count as unfinished; CANCELLED, COMPLETE and FAILED let DownloadPool
	 * remove a transfer.
	 */
	READY,
	WRITING,
	CANCELLED,
	COMPLETE,
	FAILED;
}
