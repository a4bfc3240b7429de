package com.tools.SocketCallback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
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
	private int timeOut = 0;
	
	/**
	 * Preset ports, tried in this order before falling back to any free port.
	 */
	private int posts[] = {7777,9999};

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
		ServerSocket port = null;
		boolean postBind = false; //是否口成功绑定
		int count =0;
		// No limit on attempts: a failed bind is retried every second.
		while(!postBind){ //直到端口绑定成功
			try {
				port = new ServerSocket();
				port.setReuseAddress(true);
				//预设端口都已尝试过，绑定任意可用端口
				if(count >1){
				// Reached once both preset ports have failed. Passing null lets the system choose
				// a free port, which is why the real port is reported from getLocalPort.
				port.bind(null);
				}else{
					Log.d(logTag, " set post = "+posts[count]);
					port.bind(new InetSocketAddress(posts[count++]));
				}
				// This timeout applies to accept. A value of 0 makes accept wait without limit.
				port.setSoTimeout(timeOut);
				Log.d(logTag, " set timeOut 4 = "+timeOut);
				
				//发送port消息
				new Handler(mContext.getMainLooper()).post(new SocketPostCallback(port.getLocalPort(), postListener));
				postBind = true;
			
			} catch (IOException e) {
				e.printStackTrace();
				try {
					if (port != null) {
						port.close(); // the failed socket, before the next one is made
					}
					Thread.sleep(1000 * 1);
				} catch (IOException | InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		boolean ok = false;	
		Socket server = null;
		// count沿用端口绑定时的计数
		int maxCount = timeOut/(1000*12); //最多尝试次数
		while(!ok){
			Log.i(logTag, "Waiting for client connection...");
			try {
				server = port.accept();
			} catch (IOException e1) {
				e1.printStackTrace();
				// When retries run out, server stays null. The null branch then sets ok, so the
				// wait ends and the finish callback still runs.
				if(maxCount>count++){
					Log.i(logTag, " timeOut...");
					continue;
				}
				server = null;
			}
			Log.i(logTag, "Waiting for client ok...");
			
	        try {
	        	Log.i(logTag, "socket "+server);
	            if (server != null) {
	            	ip = server.getInetAddress().getHostAddress();
	                Log.i(logTag, "Accepted connection from " + server.getInetAddress().getHostAddress());
	                
	                InputStream inStream = server.getInputStream();
	                OutputStream olStream = server.getOutputStream();

	                DataInputStream in = new DataInputStream(inStream);
	                DataOutputStream out = new DataOutputStream(olStream);
	                
	                while (!server.isClosed()) {
	                    // A null result means the client closed the stream. The outer loop then
	                    // waits for a new client.
	                    String line = in.readLine();
	                    Log.i(logTag, "Read client socket=["+ line + "]");
	                    if (line == null) {
	                    	break;
	                    }
	                    // The client must send the address this side sees for it. writeChars sends
	                    // "OK" as two UTF-16 characters, which is four bytes.
	                    if(line.equals(ip)){
	                    	Log.i(logTag, "ip right!");
	                    	ok = true;
	                    	out.writeChars("OK");
	                    	break;
	                    }
	                }

	                in.close();
	                olStream.close();
	                inStream.close();
	                Log.i(logTag, "Read data from client ok. Close connection from "+ server.getInetAddress().getHostAddress());
	            }else{
	            	ok = true;
	            }

	        }
	        catch (IOException e) {
	            e.printStackTrace();
	        }finally{
	        	try {
	        		Log.d(logTag, "socket close!");
	        		if(server!=null){
	        			server.close();
	        			server=null;
	        		}
					Log.d(logTag, "socket close!");
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
		}
		try {
			port.close(); // the wait is over: the port is let go
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Posted to the main thread whether the handshake succeeded or the wait timed out.
		new Handler(mContext.getMainLooper()).post(new SocketCallback(this, finishScanListener));
	}
}
