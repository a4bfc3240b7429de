/*
 * Runs a one-shot listening server. It binds a ServerSocket, trying two preset ports and then any
 * free port, and reports the bound port on the main thread through SocketPostCallback. It then
 * accepts clients until one sends a line equal to its own address as seen here, and answers OK.
 * When accept retries run out, the wait ends without a match. Either way the server socket is
 * closed and SocketCallback is posted with finishScanListener.
 */
package com.tools.SocketCallback;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ntk.util.FinishScanListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 监听本地socket端口的runnable
 */
public class SocketRunnable implements Runnable {

	
	private String logTag = "dana Socket";
	private Context mContext;
	/**
	 * Milliseconds for setSoTimeout; 0 lets accept block with no limit. It also sets the accept
	 * retry count in run.
	 */
	private int timeOut = 0;
	
	/**
	 * Tried in order, one per bind attempt, before falling back to any free port.
	 */
	private int ports[] = {7777,9999};

	private FinishScanListener finishScanListener;
	PostListener postListener;//发送port消息的listener
	String ip;
	
	public SocketRunnable(Context context, int time, FinishScanListener listener, PostListener postListener) {
		mContext = context;
		timeOut = time;
		Log.d(logTag, " set timeOut 3 = "+time);
		finishScanListener = listener;
		this.postListener = postListener;
	}

	@Override
	public void run() {
		ServerSocket serverSocket = null;
		boolean portBound = false; //是否口成功绑定
		int count =0;
		while(!portBound){ //直到端口绑定成功
			try {
				serverSocket = new ServerSocket();
				serverSocket.setReuseAddress(true);
				//预设端口都已尝试过，绑定任意可用端口
				if(count >1){
				serverSocket.bind(null);
				}else{
					Log.d(logTag, " set post = "+ports[count]);
					// count advances before bind runs, so a failed bind moves on: attempt 1 uses
					// ports[0], attempt 2 uses ports[1], and from attempt 3 on count stays at 2
					// and every retry binds any port.
					serverSocket.bind(new InetSocketAddress(ports[count++]));
				}
				serverSocket.setSoTimeout(timeOut);
				Log.d(logTag, " set timeOut 4 = "+timeOut);
				
				//发送port消息
				new Handler(mContext.getMainLooper()).post(new SocketPostCallback(serverSocket.getLocalPort(), postListener));
				portBound = true;
			
			} catch (IOException e) {
				e.printStackTrace();
				try {
					if (serverSocket != null) {
						serverSocket.close(); // the failed socket, before the next one is made
					}
					Thread.sleep(1000 * 1);
				} catch (IOException | InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		boolean ok = false;	
		Socket client = null;
		// count沿用端口绑定时的计数
		int maxCount = timeOut/(1000*12); //最多尝试次数
		while(!ok){
			Log.i(logTag, "Waiting for client connection...");
			try {
				client = serverSocket.accept();
			} catch (IOException e1) {
				e1.printStackTrace();
				// When retries run out, client stays null. The null branch then sets ok, so the
				// wait ends and the finish callback still runs.
				if(maxCount>count++){
					Log.i(logTag, " timeOut...");
					continue;
				}
				client = null;
			}
			Log.i(logTag, "Waiting for client ok...");
			
	        try {
	        	Log.i(logTag, "socket "+client);
	            if (client != null) {
	            	ip = client.getInetAddress().getHostAddress();
	                Log.i(logTag, "Accepted connection from " + client.getInetAddress().getHostAddress());
	                
	                InputStream inStream = client.getInputStream();
	                OutputStream outStream = client.getOutputStream();

	                DataInputStream in = new DataInputStream(inStream);
	                DataOutputStream out = new DataOutputStream(outStream);
	                
	                while (!client.isClosed()) {
	                    String line = in.readLine();
	                    Log.i(logTag, "Read client socket=["+ line + "]");
	                    // End of stream leaves ok false, so the outer loop closes this client and
	                    // accepts another.
	                    if (line == null) {
	                    	break;
	                    }
	                    // Only a line equal to the client's address as seen by this socket ends
	                    // the wait.
	                    if(line.equals(ip)){
	                    	Log.i(logTag, "ip right!");
	                    	ok = true;
	                    	// writeChars sends each char as two bytes, high byte first, with no
	                    	// line end.
	                    	out.writeChars("OK");
	                    	break;
	                    }
	                }

	                in.close();
	                outStream.close();
	                inStream.close();
	                Log.i(logTag, "Read data from client ok. Close connection from "+ client.getInetAddress().getHostAddress());
	            }else{
	            	ok = true;
	            }

	        }
	        catch (IOException e) {
	            e.printStackTrace();
	        }finally{
	        	try {
	        		Log.d(logTag, "socket close!");
	        		if(client!=null){
	        			client.close();
	        			client=null;
	        		}
					Log.d(logTag, "socket close!");
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
		}
		try {
			serverSocket.close(); // the wait is over: the port is let go
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Posted after the server socket is closed, both when a client matched and when retries
		// ran out.
		new Handler(mContext.getMainLooper()).post(new SocketCallback(this, finishScanListener));
	}
}
