/*
 * Supplies a new transfer when the download pool's createFileTransfer is called.
 */
package com.s4d.utils.files;

public interface FileTransferFactory {
    public FileTransfer createFileTransfer();
}
