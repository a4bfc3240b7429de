/*
 * A Runnable that carries a port, fixed at construction, to a PostListener; with a null listener,
 * running it does nothing.
 */
package com.tools.SocketCallback;

/**
 * Hands the bound port to its listener; posted to the main thread by SocketRunnable.
 */
public class SocketPostCallback implements Runnable {

	private int port;
	private PostListener postListener;

	public SocketPostCallback(int port, PostListener postListener) {
		this.port = port;
		this.postListener = postListener;
	}

	@Override
	public void run() {
		if (postListener != null) {
			postListener.onPost(port);
		}
	}
}
