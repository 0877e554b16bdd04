/*
 * Receives download progress as one int size value per call.
 */
package com.telvivo.moling.download;

public interface DownloadProgressListener {
	public void onDownloadSize(int size);
}
