/*
 * Tests SocketRunnable both directly and through WiFiApService, against CameraServer. run starts
 * one on a new thread with the given time-out, keeping the bound port in port and the finish
 * result in found. The cases cover a full handshake with the list already open, ports 7777 and
 * 9999 occupied beforehand, a peer announcing a different address, and a time-out that ends the
 * wait with null.
 */
package com.tools.SocketCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ntk.util.FinishScanListener;
import com.ntk.util.Util;
import com.tools.wifiListener.WiFiApService;
import com.tutk.RTSP.P2PCam264.DELUX.AppStart;
import com.tutk.RTSP.P2PCam264.DELUX.CameraTestBase;
import com.tutk.RTSP.P2PCam264.DELUX.LiveViewActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.CameraServer;

public class SocketRunnableTest extends CameraTestBase {
  private int port;
  /**
   * Starts as "none" so that a null from the finish can be told apart from no call at all.
   */
  private String found = "none";

  private void run(int timeOut) {
    FinishScanListener finish = ip -> found = ip;
    new Thread(new SocketRunnable(RuntimeEnvironment.getApplication(), timeOut, finish, p -> port = p)).start();
  }

  @Test
  public void handshakeConnectsAndAnOpenListSwitchesToPlayback() throws Exception {
    String address = Util.getDeciceIP();
    System.setProperty("camera.address", address.replace("127.0.0.1", "localhost"));
    // Opened without the handshake, so the camera is still in mode 0.
    openList(false);
    assertEquals(0, camera.mode);
    WiFiApService.port = 0;
    Robolectric.buildService(WiFiApService.class).create().startCommand(0, 1);
    AppStart.waitFor(() -> WiFiApService.port != 0);
    assertTrue(CameraServer.handshake(WiFiApService.port));
    AppStart.waitFor(() -> camera.mode == 2);
    assertTrue(LiveViewActivity.isConnected);
    assertEquals(address, Util.getDeciceIP());
  }

  @Test
  public void presetPortsTakenBindsAnotherAndAnswersOnlyTheRightAddress() throws Exception {
    List<ServerSocket> taken = new ArrayList<ServerSocket>();
    // Occupies both ports; a port already held elsewhere counts as taken just the same.
    for (int preset : new int[] { 7777, 9999 }) {
      try {
        taken.add(new ServerSocket(preset));
      } catch (IOException alreadyTaken) {
        // taken all the same
      }
    }
    run(0);
    AppStart.waitFor(() -> port != 0);
    assertNotEquals(7777, port);
    assertNotEquals(9999, port);
    try (Socket other = new Socket(InetAddress.getLoopbackAddress(), port)) {
      other.getOutputStream().write("127.0.0.2\n".getBytes());
      other.shutdownOutput();
      InputStream in = other.getInputStream();
      // read returns -1 because the listener closed the socket without answering.
      assertEquals(-1, in.read()); // closed with no "OK"
    }
    assertEquals("none", found);
    assertTrue(CameraServer.handshake(port));
    AppStart.waitFor(() -> "127.0.0.1".equals(found));
    // After a good handshake the listener releases the port, so a new connection is refused.
    assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), port)); // let go
    for (ServerSocket socket : taken) {
      socket.close();
    }
  }

  @Test
  public void withATimeoutTheWaitEndsAndTheFinishStillRuns() {
    run(200);
    AppStart.waitFor(() -> found == null);
  }
}
