/*
 * Robolectric test of the file service's download path. It serves random bytes from the test
 * server, downloads them into the cache dir, and checks the file, the result code and the progress
 * callbacks.
 */
package com.learn.lib.data;

import com.learn.lib.app.RouterApplication;
import com.learn.lib.data.file.FileListener;
import com.learn.lib.data.file.FileRequest;
import com.learn.lib.data.file.FileResult;
import com.learn.lib.data.file.download.GetRequest;
import com.learn.lib.util.FileUtils;
import com.learn.touch.AppTestRunner;
import com.learn.touch.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class DownloadServiceTest {
    /**
     * Filled by the listener callbacks and read by the test after await; each test instance starts
     * empty.
     */
    private final List<int[]> progress = new ArrayList<>();
    private FileResult result;

    @Test
    public void downloadWritesFileAndReportsProgress() throws Exception {
        byte[] content = new byte[250 * 1024];
        // A fixed seed makes the 256000 bytes the same on every run.
        new Random(7).nextBytes(content);
        String url = TestApp.server().putFile("doc.pdf", content);
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "doc.pdf");
        RouterApplication.getInstance().getFileService().execute(GetRequest.create(url, target.getPath()), new FileListener() {
            @Override
            public void onProgress(FileRequest request, int transferred, int total) {
                progress.add(new int[]{transferred, total});
            }

            @Override
            public void onSuccess(FileRequest request, FileResult fileResult) {
                result = fileResult;
            }

            @Override
            public void onFailure(FileRequest request, FileResult fileResult) {
                result = fileResult;
            }
        });
        // Either callback sets result, so the wait also ends on failure and the asserts then
        // report it.
        TestApp.await(() -> result != null);
        assertEquals(0, result.getErrorCode());
        assertArrayEquals(content, FileUtils.readFile(target));
        // At least three callbacks show that progress came in steps, not only at the end; the last
        // one must report 256000 of 256000 bytes.
        assertTrue(progress.size() >= 3);
        int[] last = progress.get(progress.size() - 1);
        assertArrayEquals(new int[]{content.length, content.length}, last);
    }
}
