/*
 * Stream copying helpers, plus a whole-stream read. The read pre-sizes its buffer so that, when
 * the size estimate is exact, the internal array is returned without an extra copy. Neither copy
 * method closes or flushes the streams it is given.
 */
package com.learn.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {

  private static final int BUFFER_SIZE = 8 * 1024; // 8k
  private static final int NO_VALUE = -1;
  public static final byte[] EMPTY = new byte[0];

  public static void closeQuietly(Closeable closeable) {
    if (closeable == null)
      return;
    try {
      closeable.close();
    } catch (Exception e) {
    }
  }

  public static void copy(InputStream in, OutputStream out) throws IOException {
    copy(in, out, BUFFER_SIZE);
  }

  public static void copy(final InputStream in, final OutputStream out, int bufferSize)
      throws IOException {
    byte[] buffer = new byte[bufferSize];
    int count;
    // Loops until read returns -1; the streams are left open.
    while ((count = in.read(buffer)) != NO_VALUE) {
      out.write(buffer, 0, count);
    }
  }

  public static byte[] toByteArray2(InputStream in) throws IOException {
    // available() is only an estimate. When it is too small, the buffer grows as usual and a
    // trimmed copy is returned.
    return toByteArrayWithSize(in, in.available());
  }

  /**
   * 消除了多份copy帮助优化的toByteArray, 可通过 initialCapacity 数据来保证只使用一份空间
   */
  public static byte[] toByteArrayWithSize(InputStream in, final int initialCapacity)
      throws IOException {
    ByteArrayOutputStream buffer =
        new NoCopyByteArrayOutputStream(Math.max(0, initialCapacity));
    copy(in, buffer);
    return buffer.toByteArray();
  }

  public static class NoCopyByteArrayOutputStream extends ByteArrayOutputStream {

    public NoCopyByteArrayOutputStream(int size) {
      super(size);
    }

    @Override
    public synchronized byte[] toByteArray() {
      // When the buffer is exactly full, the internal array itself is returned. For example,
      // capacity 100 with 100 bytes written returns buf, while 60 bytes written returns a 60-byte
      // copy.
      if (this.count == this.buf.length) {
        return this.buf;
      } else {
        return super.toByteArray();
      }
    }
  }
}
