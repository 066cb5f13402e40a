/*
 * Runs a JDK HttpServer on localhost port 8777 that answers each request path from the pages map
 * and counts requests per path in the requests map. start refills both maps with the default
 * pages, stops any running server and binds a new one, so a second start rebinds instead of
 * failing on the port. stop does nothing when no server is running. Tests edit pages between
 * requests to make a fetch fail or return new content.
 */
package com.dev.app.majd.alkasim;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Serves the playlists' remote addresses (http://localhost:8777/...) for the start and the tests. */
public final class LocalMediaServer
{
  public static final int PORT = 8777;
  public static final String BASE = "http://localhost:" + PORT;

  /**
   * Null while stopped; start and stop are synchronized on the class, so they cannot interleave
   * over this field.
   */
  private static HttpServer server;
  /** path -> body; a test may replace or remove one to make a request fail. */
  public static final Map<String, byte[]> pages = new ConcurrentHashMap<String, byte[]>();
  public static final Map<String, Integer> requests = new ConcurrentHashMap<String, Integer>();

  public static synchronized void start() throws IOException
  {
    reset();
    stop();
    server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
    server.createContext("/", LocalMediaServer::serve);
    // A null executor makes the server run each exchange on its own dispatcher thread, so requests
    // are handled one at a time.
    server.setExecutor(null);
    server.start();
  }

  /** Each test stops it: Robolectric may load this class again for the next test. */
  public static synchronized void stop()
  {
    if (server != null)
    {
      server.stop(0);
      server = null;
    }
  }

  public static void reset() throws IOException
  {
    pages.clear();
    requests.clear();
    // The path is relative to the working directory, so the server has to run from the module
    // root.
    byte[] clip = Files.readAllBytes(Paths.get("src/main/assets/clip1.wav"));
    pages.put("/media/track1.wav", clip);
    pages.put("/media/track2.wav", clip);
    pages.put("/media/track3.wav", clip);
    pages.put("/stream", clip);
    pages.put("/7.html", "<html><body>3,1,7,100,2,128,Morning Song</body></html>".getBytes(StandardCharsets.UTF_8));
    pages.put("/playlist.m3u", ("#EXTM3U\n#EXTINF:1,Remote One\n" + BASE + "/media/track2.wav\n"
        + "#EXTINF:1,Remote Two\n" + BASE + "/media/track3.wav\n").getBytes(StandardCharsets.UTF_8));
  }

  private static void serve(HttpExchange exchange) throws IOException
  {
    String path = exchange.getRequestURI().getPath();
    // The request is counted before the lookup, so a 404 also counts;
    // refreshesAnExpandablePlaylist compares these counts.
    requests.merge(path, 1, Integer::sum);
    byte[] body = pages.get(path);
    if (body == null)
    {
      // A response length of -1 means no body is sent.
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    // The exact length is declared before the body is written; closing the stream in the try block
    // ends the exchange.
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(body);
    }
  }
}
