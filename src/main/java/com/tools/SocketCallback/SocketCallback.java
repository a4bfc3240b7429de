/*
 * A Runnable that passes a SocketRunnable's ip field to a FinishScanListener when it runs. The
 * field is read at run time, not at construction, so the listener gets whatever value the runnable
 * holds then. A null listener makes the run do nothing.
 */
package com.tools.SocketCallback;

import com.ntk.util.FinishScanListener;

/**
 * Hands the address of the camera that SocketRunnable accepted to its listener; posted to the main
 * thread when the handshake ends.
 */
public class SocketCallback implements Runnable {

	private SocketRunnable socketRunnable;
	private FinishScanListener finishScanListener;

	public SocketCallback(SocketRunnable socketRunnable, FinishScanListener finishScanListener) {
		this.socketRunnable = socketRunnable;
		this.finishScanListener = finishScanListener;
	}

	@Override
	public void run() {
		if (finishScanListener != null) {
			finishScanListener.onFinishScan(socketRunnable.ip);
		}
	}
}
