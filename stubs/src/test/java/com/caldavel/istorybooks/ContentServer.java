package com.caldavel.istorybooks;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the books' content server (stubs/): serves the files of a folder on this machine,
 * 404 for a missing one, and gives a request without a Cookie a new JSESSIONID. It keeps the
 * headers of each request for tests to read.
 */
public class ContentServer implements HttpHandler {
   private final File root;
   private final HttpServer server;
   private final List<Headers> requests = Collections.synchronizedList(new ArrayList<Headers>());

   public ContentServer(File root, int port) throws IOException {
      this.root = root;
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/", this);
      server.start();
   }

   public List<Headers> getRequests() {
      return requests;
   }

   public void stop() {
      server.stop(0);
   }

   public void handle(HttpExchange exchange) throws IOException {
      requests.add(exchange.getRequestHeaders());
      if (!exchange.getRequestHeaders().containsKey("Cookie")) {
         exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + UUID.randomUUID() + "; Path=/");
      }
      File file = new File(root, exchange.getRequestURI().getPath());
      if (file.isFile()) {
         byte[] body = Files.readAllBytes(file.toPath());
         exchange.sendResponseHeaders(200, body.length);
         OutputStream os = exchange.getResponseBody();
         os.write(body);
         os.close();
      } else {
         exchange.sendResponseHeaders(404, -1);
      }
      exchange.close();
   }
}
