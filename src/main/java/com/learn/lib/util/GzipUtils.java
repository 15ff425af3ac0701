/*
 * Converts between a String and gzip-compressed bytes entirely in memory, both directions using
 * the platform default charset. Each method prints any exception and returns null instead of
 * throwing.
 */
package com.learn.lib.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {
  public static String gunzip(byte[] data) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      GZIPInputStream gzipInputStream = new GZIPInputStream(bais);

      byte[] buf = new byte[1024];
      int len;
      // Reads 1 KB at a time until the gzip stream reports end of data.
      while ((len = gzipInputStream.read(buf, 0, buf.length)) > 0) {
        baos.write(buf, 0, len);
      }
      gzipInputStream.close();
      bais.close();
      baos.close();

      return baos.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public static byte[] gzip(String s) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      GZIPOutputStream gos = new GZIPOutputStream(baos);
      gos.write(s.getBytes());
      // Closing finishes the gzip trailer; taking the bytes before this would yield an incomplete
      // stream.
      gos.close();
      byte[] buf = baos.toByteArray();
      baos.flush();
      baos.close();
      return buf;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
}
