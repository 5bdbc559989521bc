/*
 * Runs UploaderModule end to end under Robolectric against a loopback UploadServer that stores
 * into a temporary folder. Uploads run on their own threads and their events are posted to the
 * main looper, so the tests idle that looper, mostly through waitForEnd, before checking the
 * recorded events. Promise-based module methods are read through call, which takes the answer's
 * value right after the call returns and so sees only what the module resolved synchronously.
 */
package com.fenvolin.yun.mySrc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.fenvolin.yun.mySrc.UploadExample.Answer;
import com.fenvolin.yun.server.UploadServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploaderModuleTest {

  /**
   * Deleted after each test; the server stores under its server subfolder, which is where the
   * joined file is read back from.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Parallel lists: recorded event i has name eventNames[i] and payload eventParams[i], and the
   * cast means each event must carry a map.
   */
  private final List<String> eventNames = new ArrayList<>();
  private final List<ReadableMap> eventParams = new ArrayList<>();
  private List<NativeModule> modules;
  private UploaderModule module;
  private UploadServer server;

  // The module as the app gets it: from UploaderPackage, with a JS side that records the events.
  @Before
  public void setUp() throws Exception {
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    context.setJSSide((name, data) -> {
      eventNames.add(name);
      eventParams.add((ReadableMap) data);
    });
    modules = new UploaderPackage().createNativeModules(context);
    module = (UploaderModule) modules.get(0);
    // Port 0 lets the server pick a free loopback port for each test.
    server = new UploadServer(0, tmp.newFolder("server"));
  }

  @After
  public void tearDown() {
    server.stop();
  }

  @Test
  public void registersOneModuleWithItsConstants() {
    assertEquals(1, modules.size());
    assertEquals("UploaderModule", module.getName());
    assertSame(module, UploaderModule.getInstance());
    Map<String, Object> constants = module.getConstants();
    assertEquals(13, constants.size());
    assertEquals("uploadSliceError", constants.get("EVENT_UPLOAD_SLICE_ERROR"));
    assertEquals(4, constants.get("TASK_STATUS_CANCELLED"));
  }

  @Test
  public void uploadsAFileInSlices() throws Exception {
    byte[] data = bytes(2500);
    // The Answer's value is the task map that startUpload resolved before returning.
    ReadableMap started = (ReadableMap) upload(data, 1000, server.getUrl(), null).value;
    assertEquals(1000, started.getInt("sliceSize"));
    assertEquals(2500, started.getDouble("fileSize"), 0);

    // Status 2 is completed; 2500 bytes in 1000-byte slices make slices 0, 1 and 2.
    assertEquals(2, waitForEnd(started.getString("taskId")).getInt("status"));
    assertEquals(Arrays.asList(0, 1, 2), sliceIndexes("uploadSliceStart"));
    assertEquals(Arrays.asList(0, 1, 2), sliceIndexes("uploadSliceComplete"));
    String fileId = events("taskCompleted").get(0).getString("fileId");
    // The server names the joined file by its MD5, which is the fileId it returns.
    assertArrayEquals(data, Files.readAllBytes(new File(tmp.getRoot(), "server/" + fileId).toPath()));

    ReadableMap completed = only(tasks(module::getCompletedTasks));
    assertEquals(fileId, completed.getString("fileId"));
    assertEquals(100, completed.getDouble("progress"), 0);
    assertEquals(3, completed.getInt("totalSlices"));
    assertEquals(1000, completed.getDouble("sliceSize"), 0);
  }

  // The uploader threads change the id lists while the main thread sends them: no list event is lost.
  @Test
  public void sendsEveryListChangeOfParallelUploads() throws Exception {
    List<String> taskIds = new ArrayList<>();
    // Sizes 500 to 539 each fit in one 1000-byte slice; each task should give two uploading-list
    // events (start and end) and one completed-list event, hence 80 and 40.
    for (int i = 0; i < 40; i++) {
      taskIds.add(start(bytes(500 + i), server.getUrl()));
    }
    for (String taskId : taskIds) {
      waitForEnd(taskId);
    }
    // Picks up list events posted after the last waitForEnd saw its end.
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(80, events("uploadingTasksChanged").size());
    assertEquals(40, events("completedTasksChanged").size());
  }

  @Test
  public void sendsAnExactMultipleAsThatManySlices() throws Exception {
    // 2000 bytes split exactly into two slices, with no empty third one.
    waitForEnd(start(bytes(2000), server.getUrl()));
    assertEquals(Arrays.asList(0, 1), sliceIndexes("uploadSliceComplete"));
    List<ReadableMap> progress = events("uploadSliceProgress");
    assertEquals(2000, progress.get(progress.size() - 1).getDouble("totalUploaded"), 0);
  }

  @Test
  public void rejectsOrFailsBadUploads() throws Exception {
    // A slice size of 0 is rejected synchronously, so the Answer holds only the error code.
    assertEquals("INVALID_SLICE_SIZE", upload(bytes(10), 0, server.getUrl(), null).code);

    byte[] data = bytes(2500);
    byte[] changed = data.clone();
    // Byte 1500 lies in slice 1 (bytes 1000 to 1999), so only that slice's MD5 fails on the
    // server, which answers 400 with "slice 1" in its error.
    changed[1500]++;
    Answer answer = upload(data, 1000, server.getUrl(), UploadExample.sliceHashes(changed, 1000));
    ReadableMap failed = waitForEnd(((ReadableMap) answer.value).getString("taskId"));
    assertEquals(3, failed.getInt("status"));
    assertTrue(failed.getString("error").contains("slice 1"));
    assertEquals(Arrays.asList(1), sliceIndexes("uploadSliceError"));
    // A failed task is listed as neither uploading nor completed.
    assertEquals(0, tasks(module::getUploadingTasks).size() + tasks(module::getCompletedTasks).size());

    Answer missing = new Answer(null);
    // A path that does not exist fails in the upload thread, so the task still starts and then
    // ends with status 3 and an error text.
    module.startUpload(tmp.getRoot() + "/none.bin", "none.bin", "", server.getUrl(), "t", 1000,
      UploadExample.sliceHashes(data, 1000), missing);
    ReadableMap ended = waitForEnd(((ReadableMap) missing.value).getString("taskId"));
    assertEquals(3, ended.getInt("status"));
    assertNotEquals("", ended.getString("error"));
  }

  @Test
  public void cancelsARunningUpload() throws Exception {
    // Accepts the connection but never answers, so the uploader stays blocked waiting for the
    // response until it is cancelled.
    try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      String taskId = start(bytes(2500), "http://127.0.0.1:" + silent.getLocalPort() + "/upload");
      assertEquals(taskId, only(tasks(module::getUploadingTasks)).getString("taskId"));
      silent.setSoTimeout(5000);
      // The 5-second timeouts make the test fail rather than hang if no slice arrives.
      Socket slice = silent.accept();
      slice.setSoTimeout(5000);
      Thread.sleep(300); // the slice is sent by now and the uploader waits for the answer

      assertEquals(true, call(promise -> module.cancelUpload(taskId, promise)));
      slice.getInputStream().readAllBytes(); // ends only once the uploader has dropped the connection
      assertEquals(4, waitForEnd(taskId).getInt("status"));
      assertEquals(0, tasks(module::getUploadingTasks).size());
      // Cancelling an unknown id also resolves true.
      assertEquals(true, call(promise -> module.cancelUpload("unknown", promise)));
      Thread.sleep(200);
      shadowOf(Looper.getMainLooper()).idle();
      // After the cancel, neither a slice completion nor a slice error has been sent.
      assertEquals(0, events("uploadSliceComplete").size() + events("uploadSliceError").size());
    }
  }

  @Test
  public void removesACompletedTaskAndClearsAll() throws Exception {
    String done = start(bytes(1500), server.getUrl());
    waitForEnd(done);
    assertEquals(true, call(promise -> module.removeCompletedTask(done, promise)));
    assertEquals(0, tasks(module::getCompletedTasks).size());
    shadowOf(Looper.getMainLooper()).idle();
    // Removal also posts a completed-list event, carrying an empty tasks array.
    assertEquals(0, last("completedTasksChanged").getArray("tasks").size());

    waitForEnd(start(bytes(1500), server.getUrl()));
    try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      // Left uploading against the silent socket, so clearAllTasks has both a completed and a
      // running task to clear.
      start(bytes(2500), "http://127.0.0.1:" + silent.getLocalPort() + "/upload");
      assertEquals(true, call(module::clearAllTasks));
      assertEquals(0, tasks(module::getUploadingTasks).size() + tasks(module::getCompletedTasks).size());
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(0, last("uploadingTasksChanged").getArray("tasks").size());
      assertEquals(0, last("completedTasksChanged").getArray("tasks").size());
    }
  }

  // Writes the bytes to a file and starts its upload, hashing the slices as JS would.
  private Answer upload(byte[] data, int sliceSize, String url, WritableArray hashes) throws Exception {
    File file = tmp.newFile();
    Files.write(file.toPath(), data);
    Answer answer = new Answer(null);
    module.startUpload(file.getPath(), file.getName(), UploadServer.md5(data), url, "token-" + file.getName(),
      sliceSize, hashes != null ? hashes : UploadExample.sliceHashes(data, sliceSize), answer);
    return answer;
  }

  private String start(byte[] data, String url) throws Exception {
    // Always uses 1000-byte slices and assumes startUpload resolved.
    return ((ReadableMap) upload(data, 1000, url, null).value).getString("taskId");
  }

  private static byte[] bytes(int size) {
    byte[] data = new byte[size];
    // Seeding with the size gives the same bytes for the same size on every run and different
    // bytes across sizes.
    new Random(size).nextBytes(data);
    return data;
  }

  // Delivers events until the task's end has been sent: a taskUpdate with status 2, 3 or 4 followed
  // by the uploadingTasksChanged that the end posts last; returns that taskUpdate.
  private ReadableMap waitForEnd(String taskId) throws InterruptedException {
    // Ten-second deadline with a 10 ms pause per round; each round rescans every recorded event.
    for (long stop = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < stop; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
      ReadableMap end = null;
      for (int i = 0; i < eventNames.size(); i++) {
        ReadableMap params = eventParams.get(i);
        if (eventNames.get(i).equals("taskUpdate") && params.getString("taskId").equals(taskId)
            && params.getInt("status") >= 2) {
          end = params;
        } else if (end != null && eventNames.get(i).equals("uploadingTasksChanged")) {
          return end;
        }
      }
    }
    // fail throws, so the return below is never reached.
    fail("task did not end: " + taskId);
    return null;
  }

  private List<ReadableMap> events(String name) {
    List<ReadableMap> found = new ArrayList<>();
    for (int i = 0; i < eventNames.size(); i++) {
      if (eventNames.get(i).equals(name)) {
        found.add(eventParams.get(i));
      }
    }
    return found;
  }

  private ReadableMap last(String name) {
    List<ReadableMap> found = events(name);
    // Throws IndexOutOfBoundsException when no event of that name was recorded.
    return found.get(found.size() - 1);
  }

  private List<Integer> sliceIndexes(String name) {
    List<Integer> indexes = new ArrayList<>();
    for (ReadableMap params : events(name)) {
      indexes.add(params.getInt("sliceIndex"));
    }
    return indexes;
  }

  private static ReadableMap only(ReadableArray tasks) {
    // Asserts exactly one task before taking it.
    assertEquals(1, tasks.size());
    return tasks.getMap(0);
  }

  private static ReadableArray tasks(Consumer<Promise> method) {
    return (ReadableArray) call(method);
  }

  /**
   * Reads the value straight after the call, so it is null if the method has not resolved by then.
   */
  private static Object call(Consumer<Promise> method) {
    Answer answer = new Answer(null);
    method.accept(answer);
    return answer.value;
  }
}
