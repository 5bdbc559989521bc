/*
 * Sends a local file as consecutive slices, each the raw body of its own POST with the upload
 * token, slice index, slice count and slice MD5 as headers. startUpload starts a thread that runs
 * upload, which loops over the slices through sendSlice, passes each stage to the UploadListener
 * and takes the fileId from the last slice's JSON answer. cancel sets a flag that both loops check
 * and disconnects the connection sendSlice last stored, so a blocked write or read fails and
 * upload returns without reporting it. The flag is never cleared.
 */
package com.fenvolin.yun.mySrc;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// 分片上传: sends a file to the upload server one slice per POST, in order, on a thread of its own.
public class FileUploader {

  /**
   * Chunk size for reading and writing inside a slice, and so the progress step: a 1000-byte slice
   * gives one progress callback, a 200 KiB slice four (64, 64, 64 and 8 KiB).
   */
  private static final int BUFFER_SIZE = 64 * 1024;

  /**
   * Volatile because cancel runs on the caller's thread while the upload thread reads both fields.
   */
  private volatile boolean cancelled;
  private volatile HttpURLConnection connection;

  public interface UploadListener {
    void onSliceStart(int sliceIndex, int totalSlices);

    void onSliceProgress(int sliceIndex, long sliceUploaded, long sliceSize,
                         int totalSlices, long totalUploaded, long totalFileSize);

    void onSliceComplete(int sliceIndex, int totalSlices);

    void onSliceError(int sliceIndex, String error, int totalSlices);

    void onProgress(long uploaded, long total);

    void onComplete(String fileId);

    void onError(String error);
  }

  // Returns at once; the listener is called from the upload thread.
  public void startUpload(String filePath, String uploadUrl, String uploadToken, int sliceSize,
                          String[] sliceHashes, UploadListener listener) {
    new Thread(() -> upload(filePath, uploadUrl, uploadToken, sliceSize, sliceHashes, listener),
      "FileUploader").start();
  }

  // 取消上传: drops the open connection; nothing more is sent and the listener hears nothing more.
  public void cancel() {
    cancelled = true;
    HttpURLConnection open = connection;
    if (open != null) {
      open.disconnect();
    }
  }

  private void upload(String filePath, String uploadUrl, String uploadToken, int sliceSize,
                      String[] sliceHashes, UploadListener listener) {
    try (RandomAccessFile file = new RandomAccessFile(filePath, "r")) {
      long fileSize = file.length();
      // Ceiling division: 2500 bytes in 1000-byte slices gives (2500 + 999) / 1000 = 3, and 2000
      // bytes gives exactly 2. A sliceSize of 0 throws ArithmeticException here, and the outer
      // catch reports it through onError.
      int totalSlices = (int) ((fileSize + sliceSize - 1) / sliceSize);
      String answer = null;
      for (int i = 0; i < totalSlices; i++) {
        if (cancelled) {
          return;
        }
        listener.onSliceStart(i, totalSlices);
        try {
          answer = sendSlice(file, fileSize, i, totalSlices, sliceSize, uploadUrl, uploadToken, sliceHashes[i],
            listener);
        } catch (IOException e) {
          // Cancel disconnects in the middle of a request, so an IOException after it is expected
          // and goes unreported.
          if (!cancelled) {
            listener.onSliceError(i, e.getMessage(), totalSlices);
            listener.onError(e.getMessage());
          }
          return;
        }
        if (cancelled) {
          return;
        }
        listener.onSliceComplete(i, totalSlices);
      }
      // Answers to earlier slices are discarded; a last answer without fileId throws JSONException
      // into the outer catch.
      listener.onComplete(new JSONObject(answer).getString("fileId"));
    } catch (Exception e) {
      if (!cancelled) {
        listener.onError(e.getMessage() != null ? e.getMessage() : e.toString());
      }
    }
  }

  // Sends slice i and returns the server's answer; a non-2xx answer is thrown with its body.
  private String sendSlice(RandomAccessFile file, long fileSize, int index, int totalSlices, int sliceSize,
                           String uploadUrl, String uploadToken, String sliceHash, UploadListener listener)
      throws IOException {
    // The long cast keeps index * sliceSize from overflowing int for files past 2 GiB.
    long offset = (long) index * sliceSize;
    // The last slice may be short: slice 2 of a 2500-byte file in 1000-byte slices is min(1000,
    // 500) = 500 bytes.
    int length = (int) Math.min(sliceSize, fileSize - offset);
    HttpURLConnection conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
    connection = conn;
    try {
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      // The body length is declared up front, so closing the stream after a cancel has cut the
      // loop short fails with an IOException rather than sending a partial slice.
      conn.setFixedLengthStreamingMode(length);
      conn.setRequestProperty("Content-Type", "application/octet-stream");
      conn.setRequestProperty("X-Upload-Token", uploadToken);
      conn.setRequestProperty("X-Slice-Index", String.valueOf(index));
      conn.setRequestProperty("X-Slice-Count", String.valueOf(totalSlices));
      conn.setRequestProperty("X-Slice-MD5", sliceHash);
      byte[] buffer = new byte[BUFFER_SIZE];
      file.seek(offset);
      try (OutputStream out = conn.getOutputStream()) {
        for (int sent = 0; sent < length && !cancelled; ) {
          int read = Math.min(buffer.length, length - sent);
          file.readFully(buffer, 0, read);
          out.write(buffer, 0, read);
          sent += read;
          // Overall bytes sent is the slice offset plus this slice's count: after all of slice 1
          // in 1000-byte slices it is 2000.
          listener.onSliceProgress(index, sent, length, totalSlices, offset + sent, fileSize);
          listener.onProgress(offset + sent, fileSize);
        }
      }
      int code = conn.getResponseCode();
      InputStream body = code / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
      String text = body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
      if (code / 100 != 2) {
        throw new IOException("HTTP " + code + ": " + text);
      }
      return text;
    } finally {
      conn.disconnect();
    }
  }
}
