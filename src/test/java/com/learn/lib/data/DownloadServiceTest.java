/*
 * Exercises the file service's download path end to end against local HTTP servers. One shared
 * listener records each progress pair and the result from either terminal callback, and each test
 * polls those fields with TestApp.await before asserting. The first test checks the written bytes
 * and the progress reports. The second serves a body that stalls mid-transfer so a download can be
 * cancelled while in flight. It then checks that a later download to the same path keeps its file.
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

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class DownloadServiceTest {
    /**
     * Entries are {transferred, total} pairs in arrival order.
     */
    private final List<int[]> progress = new ArrayList<>();
    /**
     * Set by success and failure alike, so a non-null value ends the wait either way.
     */
    private FileResult result;
    private final FileListener listener = new FileListener() {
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
    };

    @Test
    public void downloadWritesFileAndReportsProgress() throws Exception {
        // 250 KB of seeded random bytes gives a repeatable body large enough to produce the three
        // or more progress reports asserted below.
        byte[] content = new byte[250 * 1024];
        new Random(7).nextBytes(content);
        String url = TestApp.server().putFile("doc.pdf", content);
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "doc.pdf");
        RouterApplication.getInstance().getFileService().execute(GetRequest.create(url, target.getPath()), listener);
        TestApp.await(() -> result != null);
        assertEquals(0, result.getErrorCode());
        assertArrayEquals(content, FileUtils.readFile(target));
        assertTrue(progress.size() >= 3);
        int[] last = progress.get(progress.size() - 1);
        // The final report must cover the whole body, here {256000, 256000}.
        assertArrayEquals(new int[]{content.length, content.length}, last);
    }

    @Test
    public void cancelledDownloadLeavesTheReplacingOneItsFile() throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "update.apk");
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 takes any free port, bound to loopback with a backlog of one.
        ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Sends the first 1 KB of a chunked body, then breaks off once released.
        Thread serving = new Thread(() -> {
            try (Socket socket = slow.accept()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Skips the request headers up to the blank line that ends them.
                while (!reader.readLine().isEmpty()) {
                }
                OutputStream out = socket.getOutputStream();
                // The chunk size 400 is hexadecimal for the 1024 bytes written next, and no
                // closing zero-size chunk is ever sent, so the body stays unfinished.
                out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes());
                out.write(new byte[1024]);
                out.write("\r\n".getBytes());
                out.flush();
                // Keeps the connection open until the test releases it or ten seconds pass.
                release.await(10, TimeUnit.SECONDS);
            } catch (Exception ignored) {
            }
        });
        serving.start();
        FileRequest first = GetRequest.create("http://" + slow.getInetAddress().getHostAddress() + ":" + slow.getLocalPort() + "/update.apk", target.getPath());
        RouterApplication.getInstance().getFileService().execute(first, listener);
        // One progress report shows the first download is mid-transfer before it is cancelled.
        TestApp.await(() -> !progress.isEmpty());
        // The test expects the partial target file to be gone once this call returns.
        RouterApplication.getInstance().getFileService().cancel(first, listener, true);
        assertFalse(target.exists());

        byte[] content = "the new build".getBytes();
        RouterApplication.getInstance().getFileService().execute(GetRequest.create(TestApp.server().putFile("update.apk", content), target.getPath()), listener);
        TestApp.await(() -> result != null);
        assertEquals(0, result.getErrorCode());
        // The stalled connection breaks off only after the replacement has finished, which is when
        // the cancelled download could still touch the file.
        release.countDown();
        serving.join();
        slow.close();
        // Leaves time for any late effect of the broken connection to show up before the file
        // contents are compared.
        Thread.sleep(300);
        assertArrayEquals(content, FileUtils.readFile(target));
    }
}
