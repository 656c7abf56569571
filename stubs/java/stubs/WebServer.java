package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;

/**
 * Stand-in for the news, YouTube, image and weather web servers, which these machines cannot
 * reach. It listens on 127.0.0.1 and, once it is the JVM's http proxy, answers each GET with the
 * document stored for its URL in a folder, or 404 when there is none. A document's file name is
 * its URL without "http://", URL-encoded as UTF-8 (see fileName).
 */
public class WebServer {

  private final HttpServer mServer;

  public WebServer(final File folder) throws IOException {
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    mServer.createContext("/", new HttpHandler() {

      @Override
      public void handle(HttpExchange exchange) throws IOException {
        File document = new File(folder, fileName(exchange.getRequestURI().toString()));
        if (document.isFile()) {
          byte[] body = Files.readAllBytes(document.toPath());
          exchange.sendResponseHeaders(200, body.length);
          OutputStream out = exchange.getResponseBody();
          out.write(body);
          out.close();
        } else {
          exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
      }
    });
    mServer.start();
  }

  public static String fileName(String url) throws UnsupportedEncodingException {
    return URLEncoder.encode(url.replaceFirst("^http://", ""), "UTF-8");
  }

  /**
   * Points the JVM's plain http connections at this server.
   */
  public void useAsProxy() {
    // Only http is proxied, so https requests would bypass this server.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", "" + mServer.getAddress().getPort());
  }

  public void stop() {
    mServer.stop(0);
  }
}
