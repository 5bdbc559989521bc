package com.fenvolin.yun.mySrc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.fenvolin.yun.server.UploadServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start. React Native is not served here, so this plays its part and the JS side's, on
// Robolectric's Android:
//   mvn -q test -Dtest=UploadExample -Dfiles=a.bin,b.bin [-DsliceSize=N] [-DuploadUrl=URL -Dtoken=T]
// Without -DuploadUrl it uploads to the upload server stand-in on a free loopback port.
@RunWith(RobolectricTestRunner.class)
public class UploadExample {

  @Test
  public void run() throws Exception {
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    context.setJSSide((name, data) -> System.out.println("event " + name + " " + data));
    UploaderModule module = (UploaderModule) new UploaderPackage().createNativeModules(context).get(0);
    System.out.println("constants " + module.getConstants());

    int sliceSize = Integer.parseInt(System.getProperty("sliceSize", "1048576"));
    String uploadUrl = System.getProperty("uploadUrl");
    UploadServer server = null;
    if (uploadUrl == null) {
      File storage = Files.createTempDirectory("uploads").toFile();
      server = new UploadServer(0, storage);
      uploadUrl = server.getUrl();
      System.out.println("upload server stand-in at " + uploadUrl + ", stored files in " + storage);
    }
    for (String path : System.getProperty("files", "").split(",")) {
      byte[] data = Files.readAllBytes(new File(path).toPath());
      String token = System.getProperty("token", UUID.randomUUID().toString());
      module.startUpload(path, new File(path).getName(), UploadServer.md5(data), uploadUrl, token, sliceSize,
        sliceHashes(data, sliceSize), new Answer("startUpload " + path));
    }

    // Delivers the events until every task has ended, and once more for those its end posted.
    Answer uploading = new Answer(null);
    boolean running;
    do {
      module.getUploadingTasks(uploading);
      running = ((ReadableArray) uploading.value).size() > 0;
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    } while (running);
    module.getUploadingTasks(new Answer("uploading tasks"));
    module.getCompletedTasks(new Answer("completed tasks"));
    if (server != null) {
      server.stop();
    }
  }

  // The slices' MD5s, as the JS side computes them before it calls startUpload.
  static WritableArray sliceHashes(byte[] data, int sliceSize) {
    WritableArray hashes = Arguments.createArray();
    for (int at = 0; sliceSize > 0 && at < data.length; at += sliceSize) {
      hashes.pushString(UploadServer.md5(Arrays.copyOfRange(data, at, Math.min(data.length, at + sliceSize))));
    }
    return hashes;
  }

  // A JS promise; with a label it prints what it is given.
  static class Answer implements Promise {
    private final String label;
    Object value;
    String code;

    Answer(String label) {
      this.label = label;
    }

    @Override
    public void resolve(Object value) {
      this.value = value;
      if (label != null) {
        System.out.println(label + ": " + value);
      }
    }

    @Override
    public void reject(String code, String message) {
      this.code = code;
      System.out.println(label + " rejected " + code + ": " + message);
    }
  }
}
