/*
 * A one-method callback that receives an int port number.
 */
package com.tools.SocketCallback;

/**
 * Told the port that SocketRunnable bound, on the main thread.
 */
public interface PostListener {
	void onPost(int port);
}
