/*
 * Carries a download's outcome: error code, message, local file path and elapsed milliseconds;
 * toString formats all four for the debug log.
 */
package com.learn.lib.data.file.download;

import com.learn.lib.R;
import com.learn.lib.app.RouterApplication;
import com.learn.lib.data.value.AbstractResponse;
import com.learn.lib.data.file.FileResult;

public class FileResultImpl extends AbstractResponse implements FileResult {

    public long errorCode;
    public String errorMessage;
    public String fileName;
    private long durationMs;

    public FileResultImpl(String fileName, long errorCode, String errorMessage, long durationMs) {
        super(null);
        this.fileName = fileName;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.durationMs = durationMs;
    }

    public static FileResult createFailure() {
        // Used when the URL or local path is empty: it has code -1, no file name, zero duration
        // and its message from the file_error_1 string resource.
        return new FileResultImpl(null, -1, RouterApplication.getInstance().getString(R.string.file_error_1), 0);
    }

    @Override
    public long getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "errno=" + errorCode + ", errmsg=" + errorMessage + ", runloop=" + durationMs + "ms, filename=" + fileName;
    }

}
