/*
 * Stand-in for the Wi-Fi dash camera, a device these machines lack. A plain HTTP server on
 * 127.0.0.1 that serves a folder as the camera's card (CARDV/MOVIE, its locked folder
 * CARDV/MOVIE/RO, and CARDV/PHOTO) and answers the commands that the SDK stand-in (com.ntk.*)
 * sends, each reply computed from the folder; and the camera's side of the handshake. An empty
 * folder gets a sample card.
 */
package standin;

import com.ntk.module.function.NovatekAPI;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class CameraServer implements HttpHandler {
  private static final long MINUTE = 60000L;
  private final File card;
  private final boolean paging;
  private HttpServer server;
  private ExecutorService executor;
  /** The commands received, in order. */
  public final List<Integer> commands = Collections.synchronizedList(new ArrayList<Integer>());
  /** The mode that the app set last; 0 before. */
  public volatile int mode;
  /** Bytes a second when a file is fetched, as over the camera's Wi-Fi; 0 sends at once. */
  public volatile int rate;
  private String pageQuery;
  private int pageCursor;

  /** Without paging, the paged list (8021) answers "-256". */
  public CameraServer(File card, boolean paging) throws IOException {
    this.card = card;
    this.paging = paging;
    String[] present = card.list();
    if (present == null || present.length == 0) {
      makeSampleCard(card);
    }
  }

  /** Starts listening on 127.0.0.1; returns the port. */
  public int start() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    executor = Executors.newCachedThreadPool();
    server.setExecutor(executor);
    server.createContext("/", this);
    server.start();
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  /**
   * The camera's side of the handshake: connects to the phone's port, sends the address that the
   * phone sees for it as one line, and is true when the phone answers "OK".
   */
  public static boolean handshake(int phonePort) throws IOException {
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), phonePort)) {
      OutputStream out = socket.getOutputStream();
      out.write((socket.getLocalAddress().getHostAddress() + "\n").getBytes(StandardCharsets.US_ASCII));
      byte[] answer = new byte[4];
      new DataInputStream(socket.getInputStream()).readFully(answer);
      return new String(answer, StandardCharsets.UTF_16BE).equals("OK");
    } catch (EOFException e) {
      return false;
    }
  }

  public void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    try {
      if (path.equals("/api")) {
        byte[] reply = command(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
      } else {
        // A file, or a photo's thumbnail (?thumb=1): the file's bytes.
        File file = new File(card, path);
        if (!file.isFile()) {
          exchange.sendResponseHeaders(404, -1);
          return;
        }
        exchange.sendResponseHeaders(200, file.length());
        send(file, exchange.getResponseBody());
      }
    } finally {
      exchange.close();
    }
  }

  private void send(File file, OutputStream out) throws IOException {
    try (InputStream in = new FileInputStream(file)) {
      byte[] chunk = new byte[8192];
      for (int n; (n = in.read(chunk)) != -1; ) {
        if (rate > 0) {
          try {
            Thread.sleep(n * 1000L / rate);
          } catch (InterruptedException e) {
            return;
          }
        }
        out.write(chunk, 0, n);
      }
    }
  }

  private String command(String query) throws IOException {
    int cmd = -1;
    List<String> args = new ArrayList<String>();
    for (String pair : query.split("&")) {
      String value = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "ISO-8859-1");
      if (pair.startsWith("cmd=")) {
        cmd = Integer.parseInt(value);
      } else {
        args.add(value);
      }
    }
    commands.add(cmd);
    switch (cmd) {
    case NovatekAPI.CMD_MODE:
      mode = Integer.parseInt(args.get(0));
      synchronized (this) {
        pageQuery = null;
      }
      return reply("0", null, "");
    case NovatekAPI.CMD_HEARTBEAT:
      return reply("0", null, "");
    case NovatekAPI.CMD_DELETE:
      return reply(fileOf(args.get(0)).delete() ? "0" : "-1", null, "");
    case 8011:
      return unlock(fileOf(args.get(0)));
    case 8013:
      return reply("0", null, items(files(args.get(0), args.get(1), null)));
    case 8021:
      return paging ? page(args) : reply("-256", null, "");
    default:
      return reply("-1", null, "");
    }
  }

  /** The next count files of a type in a range; a new type or range starts over. */
  private synchronized String page(List<String> args) {
    String type = args.get(3);
    int count = Integer.parseInt(args.get(2));
    String query = args.get(0) + " " + args.get(1) + " " + type;
    if (!query.equals(pageQuery)) {
      pageQuery = query;
      pageCursor = 0;
    }
    List<File> files = files(args.get(0), args.get(1), type);
    int from = Math.min(pageCursor, files.size());
    int to = Math.min(pageCursor + count, files.size());
    pageCursor = to;
    String end = to == files.size() ? "<file flag=\"1\"/>" : "";
    return reply("0", null, items(files.subList(from, to)) + end);
  }

  /** Moves a locked movie out of RO; its new path is the reply's string. */
  private String unlock(File file) {
    File unlocked = new File(file.getParentFile().getParentFile(), file.getName());
    if (!file.getParentFile().getName().equals("RO") || !file.renameTo(unlocked)) {
      return reply("-1", null, "");
    }
    return reply("0", cameraPath(unlocked), "");
  }

  /** Files of a type ("1" movies, "2" photos, null both) whose time is in [start, stop] seconds, newest first. */
  private List<File> files(String start, String stop, String type) {
    List<String> dirs = new ArrayList<String>();
    if (!"2".equals(type)) {
      dirs.add("CARDV/MOVIE");
      dirs.add("CARDV/MOVIE/RO");
    }
    if (!"1".equals(type)) {
      dirs.add("CARDV/PHOTO");
    }
    List<File> found = new ArrayList<File>();
    for (String dir : dirs) {
      File[] files = new File(card, dir).listFiles();
      for (File file : files == null ? new File[0] : files) {
        long time = file.lastModified() / 1000;
        if (file.isFile() && time >= Long.parseLong(start) && time <= Long.parseLong(stop)) {
          found.add(file);
        }
      }
    }
    Collections.sort(found, new Comparator<File>() {
      public int compare(File a, File b) {
        return Long.compare(b.lastModified(), a.lastModified());
      }
    });
    return found;
  }

  private String items(List<File> files) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
    StringBuilder items = new StringBuilder();
    for (File file : files) {
      items.append("<file name=\"").append(escape(file.getName()))
        .append("\" fpath=\"").append(escape(cameraPath(file)))
        .append("\" size=\"").append(file.length())
        .append("\" time=\"").append(format.format(new Date(file.lastModified())))
        .append("\" flag=\"0\"/>");
    }
    return items.toString();
  }

  private static String reply(String status, String string, String items) {
    return "<reply status=\"" + status + "\""
      + (string == null ? "" : " string=\"" + escape(string) + "\"") + ">" + items + "</reply>";
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
  }

  /** The path as the camera writes it: A:\CARDV\MOVIE\NAME. */
  private String cameraPath(File file) {
    String relative = card.toURI().relativize(file.toURI()).getPath();
    return "A:\\" + relative.replace('/', '\\');
  }

  private File fileOf(String cameraPath) {
    return new File(card, cameraPath.substring(3).replace('\\', '/'));
  }

  /**
   * Twelve movies, six on each of two days, seven minutes apart, the third newest locked; three
   * photos, two of the first day and one of the day before. Names as the camera writes them.
   */
  public static void makeSampleCard(File card) throws IOException {
    long now = System.currentTimeMillis();
    for (int i = 0; i < 12; i++) {
      long time = now - (i / 6) * 24 * 60 * MINUTE - (i % 6 + 1) * 7 * MINUTE;
      byte[] movie = new byte[(1 + i % 2) * 1048576 + 4096];
      java.util.Arrays.fill(movie, (byte) i);
      write(new File(card, i == 2 ? "CARDV/MOVIE/RO" : "CARDV/MOVIE"), name(time, i, ".MP4"), movie, time);
    }
    long[] photoTimes = { now - 3 * MINUTE, now - 10 * MINUTE, now - 24 * 60 * MINUTE - 5 * MINUTE };
    for (int i = 0; i < photoTimes.length; i++) {
      BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
      java.awt.Graphics graphics = image.getGraphics();
      graphics.setColor(new Color(0x1565C0 + i * 0x300000));
      graphics.fillRect(0, 0, 160, 120);
      java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
      ImageIO.write(image, "jpg", jpeg);
      write(new File(card, "CARDV/PHOTO"), name(photoTimes[i], i, ".JPG"), jpeg.toByteArray(), photoTimes[i]);
    }
  }

  private static String name(long time, int number, String extension) {
    return new SimpleDateFormat("yyyy_MMdd_HHmmss", Locale.US).format(new Date(time))
      + String.format(Locale.US, "_%03d", number + 1) + extension;
  }

  private static void write(File dir, String name, byte[] data, long time) throws IOException {
    dir.mkdirs();
    File file = new File(dir, name);
    try (OutputStream out = new FileOutputStream(file)) {
      out.write(data);
    }
    file.setLastModified(time);
  }
}
