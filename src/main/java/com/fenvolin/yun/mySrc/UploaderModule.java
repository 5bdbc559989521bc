/*
 * Bridges a native chunked file uploader to React Native JavaScript. startUpload registers an
 * UploadTask under a random UUID, hands the file to a new FileUploader, and turns that uploader's
 * listener callbacks into task state changes and emitted events. Task records live in allTasks,
 * while uploadingTaskIds and completedTaskIds hold ordered id lists that the getters and the
 * list-changed events read back. Each emit is posted to the main looper and builds its payload
 * from the task when the post runs, so it carries the task's state at that moment. Only onComplete
 * puts a task on the completed list; errors and cancellations drop it from the uploading list but
 * keep its record.
 */
package com.fenvolin.yun.mySrc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

public class UploaderModule extends ReactContextBaseJavaModule {

  private static final String TAG = "UploaderModule";

  // 事件常量
  private static final String EVENT_TASK_UPDATE = "taskUpdate";
  /**
   * These names are also exported through getConstants, so JavaScript subscribes with the same
   * strings.
   */
  private static final String EVENT_TASK_COMPLETED = "taskCompleted";
  private static final String EVENT_UPLOADING_TASKS_CHANGED = "uploadingTasksChanged";
  private static final String EVENT_COMPLETED_TASKS_CHANGED = "completedTasksChanged";
  // 分片事件常量
  private static final String EVENT_UPLOAD_SLICE_START = "uploadSliceStart";
  private static final String EVENT_UPLOAD_SLICE_PROGRESS = "uploadSliceProgress";
  private static final String EVENT_UPLOAD_SLICE_COMPLETE = "uploadSliceComplete";
  private static final String EVENT_UPLOAD_SLICE_ERROR = "uploadSliceError";

  /**
   * Bound to the main looper; every event helper posts through it, so emits run on the main thread
   * in post order whichever thread the listener callback arrives on.
   */
  private final Handler mainHandler;

  // 任务管理
  private final Map<String, UploadTask> allTasks;
  /**
   * Holds live uploaders by task id; an entry is dropped on complete, error, cancel or clear.
   */
  private final Map<String, FileUploader> uploaders;
  /**
   * Ids in start order; CopyOnWriteArrayList lets the posted notify runnables iterate a snapshot
   * while callbacks add or remove ids, without ConcurrentModificationException.
   */
  private final List<String> uploadingTaskIds;
  /**
   * Ids in completion order, filled only by onComplete.
   */
  private final List<String> completedTaskIds;

  // 单例引用
  private static UploaderModule instance;

  public UploaderModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.mainHandler = new Handler(Looper.getMainLooper());
    this.allTasks = new ConcurrentHashMap<>();
    this.uploaders = new ConcurrentHashMap<>();
    this.uploadingTaskIds = new CopyOnWriteArrayList<>();
    this.completedTaskIds = new CopyOnWriteArrayList<>();

    // Static handle for getInstance; each construction overwrites it, so it points at the most
    // recently created module.
    instance = this;
  }

  @Override
  public String getName() {
    // JavaScript reaches this module through NativeModules under this name.
    return "UploaderModule";
  }

  @Override
  public Map<String, Object> getConstants() {
    // The status literals set below (1 uploading, 2 completed, 3 error, 4 cancelled) must stay
    // equal to these exported values.
    Map<String, Object> constants = new HashMap<>();
    constants.put("EVENT_TASK_UPDATE", EVENT_TASK_UPDATE);
    constants.put("EVENT_TASK_COMPLETED", EVENT_TASK_COMPLETED);
    constants.put("EVENT_UPLOADING_TASKS_CHANGED", EVENT_UPLOADING_TASKS_CHANGED);
    constants.put("EVENT_COMPLETED_TASKS_CHANGED", EVENT_COMPLETED_TASKS_CHANGED);
    // 分片事件常量
    constants.put("EVENT_UPLOAD_SLICE_START", EVENT_UPLOAD_SLICE_START);
    constants.put("EVENT_UPLOAD_SLICE_PROGRESS", EVENT_UPLOAD_SLICE_PROGRESS);
    constants.put("EVENT_UPLOAD_SLICE_COMPLETE", EVENT_UPLOAD_SLICE_COMPLETE);
    constants.put("EVENT_UPLOAD_SLICE_ERROR", EVENT_UPLOAD_SLICE_ERROR);

    // 任务状态值
    constants.put("TASK_STATUS_PENDING", 0);
    constants.put("TASK_STATUS_UPLOADING", 1);
    constants.put("TASK_STATUS_COMPLETED", 2);
    constants.put("TASK_STATUS_ERROR", 3);
    constants.put("TASK_STATUS_CANCELLED", 4);
    return constants;
  }

  // 开始上传文件
  @ReactMethod
  public void startUpload(
    String filePath,
    String fileName,
    String fileMD5,
    String uploadUrl,
    String uploadToken,
    int sliceSize,
    ReadableArray sliceHashes,
    Promise promise) {
    // The promise resolves as soon as the uploader has been started, not when the upload finishes;
    // completion and failure reach JavaScript only as events.
    try {
      // 验证参数
      if (sliceSize <= 0) {
        // Checked before any task is created, so a rejected call leaves no task or list entry
        // behind.
        promise.reject("INVALID_SLICE_SIZE", "分片大小必须大于0，当前为: " + sliceSize);
        return;
      }

      // 转换MD5列表
      String[] hashes = new String[sliceHashes.size()];
      // Order is kept, so hashes[i] is the hash JavaScript gave for slice i.
      for (int i = 0; i < sliceHashes.size(); i++) {
        hashes[i] = sliceHashes.getString(i);
      }

      // 创建上传任务
      String taskId = UUID.randomUUID().toString();
      // The UUID id keeps tasks started for the same file distinct.
      UploadTask task = new UploadTask(taskId, filePath, fileName, fileMD5);

      // 设置文件总大小
      try {
        File file = new File(filePath);
        // File.length() returns 0 rather than throwing for a missing file, so the task is still
        // registered and reports fileSize 0 in that case.
        long fileSize = file.length();
        task.setFileSize(fileSize);
        task.setSliceSize(sliceSize);
        Log.d(TAG, "文件大小已设置: " + fileSize + " (" + formatFileSize(fileSize) + ")");
      } catch (Exception e) {
        Log.e(TAG, "获取文件大小失败", e);
      }

      allTasks.put(taskId, task);

      Log.d(TAG, "开始上传任务: " + taskId + ", 文件: " + filePath);
      // The MB figure uses integer division and truncates, e.g. 5242880 logs 5 and 1048575 logs 0.
      Log.d(TAG, "分片大小: " + sliceSize + "字节 (" + (sliceSize / 1024 / 1024) + "MB)");

      // 添加到正在上传列表
      uploadingTaskIds.add(taskId);
      // The task is added and announced before the uploader starts, so listeners see it before its
      // first slice event.
      notifyUploadingTasksChanged();

      // 启动上传
      FileUploader uploader = new FileUploader();
      // Stored before starting, so the id maps to its uploader from the first callback on.
      uploaders.put(taskId, uploader);

      uploader.startUpload(filePath, uploadUrl, uploadToken, sliceSize, hashes,
        new FileUploader.UploadListener() {
          @Override
          public void onSliceStart(int sliceIndex, int totalSlices) {
            // Slices are reported zero-based but stored one-based: sliceIndex 0 of 4 makes
            // currentSlice 1.
            task.setTotalSlices(totalSlices);
            task.setCurrentSlice(sliceIndex + 1);
            sendSliceStartEvent(task, sliceIndex, totalSlices);
          }

          @Override
          public void onSliceProgress(int sliceIndex, long sliceUploaded, long sliceSize,
                                      int totalSlices, long totalUploaded, long totalFileSize) {
            // 计算总进度
            double totalProgress = (double) totalUploaded / totalFileSize * 100;
            task.setProgress(totalProgress);
            task.setCurrentSlice(sliceIndex + 1);
            // Status 1 is set only here, so a task shows as uploading once its first progress tick
            // arrives.
            task.setStatus(1); // 上传中
            sendSliceProgressEvent(task, sliceIndex, sliceUploaded, sliceSize, totalSlices, totalUploaded, totalFileSize);
            // Each progress tick sends both the slice event and the general task update.
            sendTaskUpdateEvent(task);
          }

          @Override
          public void onSliceComplete(int sliceIndex, int totalSlices) {
            task.setCurrentSlice(sliceIndex + 1);
            sendSliceCompleteEvent(task, sliceIndex, totalSlices);
          }

          @Override
          public void onSliceError(int sliceIndex, String error, int totalSlices) {
            task.setCurrentSlice(sliceIndex + 1);
            sendSliceErrorEvent(task, sliceIndex, error, totalSlices);
          }

          // Whole-file progress is derived in onSliceProgress instead, so this callback does
          // nothing.
          @Override
          public void onProgress(long uploaded, long total) {}

          @Override
          public void onComplete(String fileId) {
            task.setStatus(2); // 已完成
            // Progress is forced to 100 so the final update shows the task as done even if the
            // last tick reported less.
            task.setProgress(100);
            task.setFileId(fileId);
            task.setCompletedTime(System.currentTimeMillis());

            // The id moves between lists before the notifies are posted, and those runnables read
            // the lists when they run, so they see the final placement.
            uploadingTaskIds.remove(taskId);
            completedTaskIds.add(taskId);

            Log.d(TAG, "任务完成: " + taskId + ", 文件ID: " + fileId);
            sendTaskCompletedEvent(task);
            sendTaskUpdateEvent(task);
            notifyUploadingTasksChanged();
            notifyCompletedTasksChanged();

            // Removed last; after this, cancelUpload for this id finds only the task record.
            uploaders.remove(taskId);
          }

          @Override
          public void onError(String error) {
            // An errored task leaves the uploading list but joins no other list; its record stays
            // in allTasks until removeCompletedTask or clearAllTasks removes it.
            task.setStatus(3); // 出错
            task.setError(error);

            Log.e(TAG, "任务错误: " + taskId + ", 错误: " + error);

            uploadingTaskIds.remove(taskId);
            sendTaskUpdateEvent(task);
            notifyUploadingTasksChanged();

            uploaders.remove(taskId);
          }
        });

      // fileSize goes out as a double because WritableMap has no long setter.
      WritableMap result = Arguments.createMap();
      result.putString("taskId", taskId);
      result.putInt("sliceSize", sliceSize);
      result.putDouble("fileSize", task.getFileSize());
      promise.resolve(result);

    } catch (Exception e) {
      Log.e(TAG, "启动上传失败", e);
      promise.reject("UPLOAD_ERROR", e.getMessage());
    }
  }

  // 取消上传
  @ReactMethod
  public void cancelUpload(String taskId, Promise promise) {
    try {
      // ConcurrentHashMap rejects a null key, so a null taskId throws here and the promise is
      // rejected with CANCEL_ERROR.
      FileUploader uploader = uploaders.get(taskId);
      if (uploader != null) {
        uploader.cancel();
        uploaders.remove(taskId);
      }

      UploadTask task = allTasks.get(taskId);
      if (task != null) {
        // Cancelled tasks stay in allTasks but appear in neither list.
        task.setStatus(4); // 已取消
        uploadingTaskIds.remove(taskId);
        sendTaskUpdateEvent(task);
        notifyUploadingTasksChanged();
      }

      // Resolves true even when the id matched nothing.
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("CANCEL_ERROR", e.getMessage());
    }
  }

  // 获取正在上传的任务列表
  @ReactMethod
  public void getUploadingTasks(Promise promise) {
    try {
      WritableArray tasksArray = Arguments.createArray();
      // Ids whose task record is gone are skipped rather than failing the call.
      for (String taskId : uploadingTaskIds) {
        UploadTask task = allTasks.get(taskId);
        if (task != null) {
          tasksArray.pushMap(createTaskMap(task));
        }
      }
      promise.resolve(tasksArray);
    } catch (Exception e) {
      promise.reject("GET_UPLOADING_TASKS_ERROR", e.getMessage());
    }
  }

  // 获取已完成的任务列表
  @ReactMethod
  public void getCompletedTasks(Promise promise) {
    try {
      WritableArray tasksArray = Arguments.createArray();
      for (String taskId : completedTaskIds) {
        UploadTask task = allTasks.get(taskId);
        if (task != null) {
          tasksArray.pushMap(createTaskMap(task));
        }
      }
      promise.resolve(tasksArray);
    } catch (Exception e) {
      promise.reject("GET_COMPLETED_TASKS_ERROR", e.getMessage());
    }
  }

  // 从已完成任务中移除
  @ReactMethod
  public void removeCompletedTask(String taskId, Promise promise) {
    try {
      // allTasks is cleared by id whatever list the task was on, so this also drops the record of
      // an errored or cancelled task.
      completedTaskIds.remove(taskId);
      allTasks.remove(taskId);
      notifyCompletedTasksChanged();
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("REMOVE_TASK_ERROR", e.getMessage());
    }
  }

  // 清空所有任务
  @ReactMethod
  public void clearAllTasks(Promise promise) {
    try {
      // 取消所有正在进行的任务
      for (FileUploader uploader : uploaders.values()) {
        uploader.cancel();
      }

      allTasks.clear();
      uploadingTaskIds.clear();
      completedTaskIds.clear();
      uploaders.clear();

      // Both lists are announced empty.
      notifyUploadingTasksChanged();
      notifyCompletedTasksChanged();

      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("CLEAR_TASKS_ERROR", e.getMessage());
    }
  }

  // 创建任务Map
  private WritableMap createTaskMap(UploadTask task) {
    // Null fileId and error become empty strings so JavaScript always receives strings; sizes and
    // times go out as doubles.
    WritableMap map = Arguments.createMap();
    map.putString("taskId", task.getTaskId());
    map.putString("fileName", task.getFileName());
    map.putString("fileMD5", task.getFileMD5());
    map.putString("filePath", task.getFilePath());
    map.putDouble("fileSize", task.getFileSize()); // 文件大小
    map.putInt("status", task.getStatus());
    map.putDouble("progress", task.getProgress());
    map.putString("fileId", task.getFileId() != null ? task.getFileId() : "");
    map.putString("error", task.getError() != null ? task.getError() : "");
    map.putInt("currentSlice", task.getCurrentSlice());
    map.putInt("totalSlices", task.getTotalSlices());
    map.putDouble("sliceSize", task.getSliceSize());
    map.putDouble("createdTime", task.getCreatedTime());
    map.putDouble("completedTime", task.getCompletedTime());
    return map;
  }

  // 发送任务更新事件
  private void sendTaskUpdateEvent(UploadTask task) {
    // The map is built when the post runs, so several queued updates can all report the latest
    // progress rather than each tick's own value.
    mainHandler.post(() -> {
      try {
        Log.d(TAG, "发送任务更新事件: " + task.getTaskId() + ", 进度: " + task.getProgress() + "%");
        sendEvent(EVENT_TASK_UPDATE, createTaskMap(task));
      } catch (Exception e) {
        Log.e(TAG, "发送任务更新事件失败", e);
      }
    });
  }

  // 发送任务完成事件
  private void sendTaskCompletedEvent(UploadTask task) {
    mainHandler.post(() -> {
      try {
        sendEvent(EVENT_TASK_COMPLETED, createTaskMap(task));
      } catch (Exception e) {
        Log.e(TAG, "发送任务完成事件失败", e);
      }
    });
  }

  // 发送分片开始事件
  private void sendSliceStartEvent(UploadTask task, int sliceIndex, int totalSlices) {
    mainHandler.post(() -> {
      try {
        WritableMap params = Arguments.createMap();
        params.putString("taskId", task.getTaskId());
        params.putInt("sliceIndex", sliceIndex);
        params.putInt("totalSlices", totalSlices);
        params.putString("fileName", task.getFileName());
        params.putString("fileMD5", task.getFileMD5());
        sendEvent(EVENT_UPLOAD_SLICE_START, params);
      } catch (Exception e) {
        Log.e(TAG, "发送分片开始事件失败", e);
      }
    });
  }

  // 发送分片进度事件
  private void sendSliceProgressEvent(UploadTask task, int sliceIndex, long sliceUploaded, long sliceSize,
                                      int totalSlices, long totalUploaded, long totalFileSize) {
    mainHandler.post(() -> {
      try {
        WritableMap params = Arguments.createMap();
        params.putString("taskId", task.getTaskId());
        params.putString("fileName", task.getFileName());
        params.putString("fileMD5", task.getFileMD5());

        // 分片信息
        params.putInt("sliceIndex", sliceIndex);
        params.putDouble("sliceUploaded", sliceUploaded);
        params.putDouble("sliceSize", sliceSize);
        // sliceProgress is per slice: 262144 of 1048576 bytes gives 25.0.
        params.putDouble("sliceProgress", (double) sliceUploaded / sliceSize * 100);

        // 总体信息
        params.putInt("totalSlices", totalSlices);
        params.putDouble("totalUploaded", totalUploaded);
        params.putDouble("totalFileSize", totalFileSize);
        params.putDouble("totalProgress", (double) totalUploaded / totalFileSize * 100);

        sendEvent(EVENT_UPLOAD_SLICE_PROGRESS, params);
      } catch (Exception e) {
        Log.e(TAG, "发送分片进度事件失败", e);
      }
    });
  }

  // 发送分片完成事件
  private void sendSliceCompleteEvent(UploadTask task, int sliceIndex, int totalSlices) {
    mainHandler.post(() -> {
      try {
        WritableMap params = Arguments.createMap();
        params.putString("taskId", task.getTaskId());
        params.putInt("sliceIndex", sliceIndex);
        params.putInt("totalSlices", totalSlices);
        params.putString("fileName", task.getFileName());
        params.putString("fileMD5", task.getFileMD5());
        sendEvent(EVENT_UPLOAD_SLICE_COMPLETE, params);
      } catch (Exception e) {
        Log.e(TAG, "发送分片完成事件失败", e);
      }
    });
  }

  // 发送分片错误事件
  private void sendSliceErrorEvent(UploadTask task, int sliceIndex, String error, int totalSlices) {
    mainHandler.post(() -> {
      try {
        WritableMap params = Arguments.createMap();
        params.putString("taskId", task.getTaskId());
        params.putInt("sliceIndex", sliceIndex);
        params.putInt("totalSlices", totalSlices);
        params.putString("fileName", task.getFileName());
        params.putString("fileMD5", task.getFileMD5());
        params.putString("error", error);
        sendEvent(EVENT_UPLOAD_SLICE_ERROR, params);
      } catch (Exception e) {
        Log.e(TAG, "发送分片错误事件失败", e);
      }
    });
  }

  // 通知正在上传任务变化
  private void notifyUploadingTasksChanged() {
    // Sends the full current list rather than a change, so JavaScript can replace its copy
    // outright.
    mainHandler.post(() -> {
      try {
        WritableArray tasksArray = Arguments.createArray();
        for (String taskId : uploadingTaskIds) {
          UploadTask task = allTasks.get(taskId);
          if (task != null) {
            tasksArray.pushMap(createTaskMap(task));
          }
        }

        WritableMap params = Arguments.createMap();
        params.putArray("tasks", tasksArray);
        sendEvent(EVENT_UPLOADING_TASKS_CHANGED, params);
      } catch (Exception e) {
        Log.e(TAG, "发送正在上传任务变化事件失败", e);
      }
    });
  }

  // 通知已完成任务变化
  private void notifyCompletedTasksChanged() {
    mainHandler.post(() -> {
      try {
        WritableArray tasksArray = Arguments.createArray();
        for (String taskId : completedTaskIds) {
          UploadTask task = allTasks.get(taskId);
          if (task != null) {
            tasksArray.pushMap(createTaskMap(task));
          }
        }

        WritableMap params = Arguments.createMap();
        params.putArray("tasks", tasksArray);
        sendEvent(EVENT_COMPLETED_TASKS_CHANGED, params);
      } catch (Exception e) {
        Log.e(TAG, "发送已完成任务变化事件失败", e);
      }
    });
  }

  private void sendEvent(String eventName, @Nullable WritableMap params) {
    try {
      // Events are dropped while no JavaScript instance is active, e.g. during a reload, and the
      // caller is not told.
      if (getReactApplicationContext().hasActiveCatalystInstance()) {
        getReactApplicationContext()
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit(eventName, params);
      }
    } catch (Exception e) {
      Log.e(TAG, "发送事件失败: " + eventName, e);
    }
  }

  // 格式化文件大小
  private String formatFileSize(long bytes) {
    // Uses binary units with the default locale's formatting: 1536 gives 1.50 KB and 3221225472
    // gives 3.00 GB.
    if (bytes < 1024) {
      return bytes + " B";
    } else if (bytes < 1024 * 1024) {
      return String.format("%.2f KB", bytes / 1024.0);
    } else if (bytes < 1024 * 1024 * 1024) {
      return String.format("%.2f MB", bytes / (1024.0 * 1024));
    } else {
      return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }
  }

  // 获取实例
  public static UploaderModule getInstance() {
    // Returns null until the first module has been constructed.
    return instance;
  }
}
