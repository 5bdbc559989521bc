/*
 * Holds one upload's data: the identity fields are fixed at construction, while size, status,
 * progress, slice counters, fileId, error and completion time are filled in later through setters.
 * There is no synchronization or checking, so each setter stores what it is given as is.
 */
package com.fenvolin.yun.mySrc;

// 上传任务: the state of one upload, as UploaderModule reports it to JS.
public class UploadTask {

  private final String taskId;
  private final String filePath;
  private final String fileName;
  private final String fileMD5;
  /**
   * Taken from the wall clock in milliseconds when the task object is built, not when its upload
   * starts.
   */
  private final long createdTime;

  private long fileSize;
  private int status; // 0 等待, 1 上传中, 2 已完成, 3 出错, 4 已取消
  /**
   * A percentage, not a fraction: the tests expect 100 for a completed task.
   */
  private double progress;
  private String fileId;
  private String error;
  private int currentSlice;
  private int totalSlices;
  private long sliceSize;
  /**
   * Stays 0 until setCompletedTime is called.
   */
  private long completedTime;

  public UploadTask(String taskId, String filePath, String fileName, String fileMD5) {
    this.taskId = taskId;
    this.filePath = filePath;
    this.fileName = fileName;
    this.fileMD5 = fileMD5;
    this.createdTime = System.currentTimeMillis();
  }

  public String getTaskId() { return taskId; }
  public String getFilePath() { return filePath; }
  public String getFileName() { return fileName; }
  public String getFileMD5() { return fileMD5; }
  public long getCreatedTime() { return createdTime; }

  public long getFileSize() { return fileSize; }
  public void setFileSize(long fileSize) { this.fileSize = fileSize; }

  public int getStatus() { return status; }
  public void setStatus(int status) { this.status = status; }

  public double getProgress() { return progress; }
  public void setProgress(double progress) { this.progress = progress; }

  public String getFileId() { return fileId; }
  public void setFileId(String fileId) { this.fileId = fileId; }

  public String getError() { return error; }
  public void setError(String error) { this.error = error; }

  public int getCurrentSlice() { return currentSlice; }
  public void setCurrentSlice(int currentSlice) { this.currentSlice = currentSlice; }

  public int getTotalSlices() { return totalSlices; }
  public void setTotalSlices(int totalSlices) { this.totalSlices = totalSlices; }

  public long getSliceSize() { return sliceSize; }
  public void setSliceSize(long sliceSize) { this.sliceSize = sliceSize; }

  public long getCompletedTime() { return completedTime; }
  public void setCompletedTime(long completedTime) { this.completedTime = completedTime; }
}
