// Stand-in for the cloud drive's upload server, which can't be had here: a small working server on
// loopback that takes slices by POST, checks each one's MD5, keeps them per upload token and joins
// them in order into one file named by its MD5 (the fileId) once all are in.
package com.fenvolin.yun.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class UploadServer {

  private final HttpServer server;
  private final File storage;
  private final Map<String, byte[][]> slicesByToken = new HashMap<>();

  // Port 0 picks a free one; joined files are stored in the storage folder.
  public UploadServer(int port, File storage) throws IOException {
    this.storage = storage;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/upload", this::handle);
    server.start();
  }

  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
  }

  public void stop() {
    server.stop(0);
  }

  public static String md5(byte[] bytes) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    Headers headers = exchange.getRequestHeaders();
    String token = headers.getFirst("X-Upload-Token");
    byte[] body = exchange.getRequestBody().readAllBytes();
    int status = 200;
    String answer = "{}";
    if (token == null || token.isEmpty()) {
      status = 401;
      answer = "{\"error\":\"missing upload token\"}";
    } else {
      int index = Integer.parseInt(headers.getFirst("X-Slice-Index"));
      int count = Integer.parseInt(headers.getFirst("X-Slice-Count"));
      if (!md5(body).equalsIgnoreCase(headers.getFirst("X-Slice-MD5"))) {
        status = 400;
        answer = "{\"error\":\"slice " + index + " MD5 mismatch\"}";
      } else {
        byte[][] slices = slicesByToken.computeIfAbsent(token, t -> new byte[count][]);
        slices[index] = body;
        String fileId = join(slices);
        if (fileId != null) {
          slicesByToken.remove(token);
          answer = "{\"fileId\":\"" + fileId + "\"}";
        }
      }
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  // Stores the joined file and returns its fileId, or null while a slice is still missing.
  private String join(byte[][] slices) throws IOException {
    ByteArrayOutputStream joined = new ByteArrayOutputStream();
    for (byte[] slice : slices) {
      if (slice == null) {
        return null;
      }
      joined.write(slice);
    }
    byte[] file = joined.toByteArray();
    String fileId = md5(file);
    Files.write(new File(storage, fileId).toPath(), file);
    return fileId;
  }
}
