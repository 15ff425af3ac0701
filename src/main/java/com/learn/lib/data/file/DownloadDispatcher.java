/*
 * Fixes the task dispatcher's type parameters to file requests, results and listeners.
 */
package com.learn.lib.data.file;

import com.learn.lib.data.TaskDispatcher;

public interface DownloadDispatcher extends TaskDispatcher<FileRequest, FileResult, FileListener> {

}
