/*
 * Adds byte-count progress callbacks to the success and failure callbacks.
 */
package com.learn.lib.data.file;

import com.learn.lib.data.TaskListener;

public interface FileListener extends TaskListener<FileRequest, FileResult> {

    void onProgress(FileRequest request, int transferedBytes, int totalBytes);

}
