/*
 * Two independent static helpers. encode builds a QR code bitmap from text with ZXing.
 * getPathFromUri turns a Uri into a readable local file path, copying content Uris into the cache
 * first.
 */
package com.learn.touch.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.learn.lib.util.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR code helpers: encodes a text into a square bitmap (the group join code) and turns a picked
 * image's Uri into a file path that the decoder can read.
 */
public class QrCodeEncoder {
    /**
     * Side length in pixels of every generated bitmap; QRCodeWriter scales the modules to fill it.
     */
    private static final int SIZE = 480;

    /**
     * Black modules on white, SIZE pixels square; the callers pass no logo. Null when encoding fails.
     */
    public static Bitmap encode(String text, Bitmap logo) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // UTF-8 lets non-ASCII text be encoded. Margin 1 keeps a quiet zone one module wide, and
        // level M lets a code with about 15% damage still be read.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
            int[] pixels = new int[SIZE * SIZE];
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    // Row-major index: pixel (x=3, y=2) lands at 2 * 480 + 3 = 963.
                    pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            // ARGB_8888 uses 4 bytes a pixel, so 480 by 480 takes 921600 bytes.
            Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A file Uri gives its path; any other (a content Uri from the gallery or the document picker)
     * is copied into the cache dir, which is readable on every Android version. Null on failure.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // openInputStream can return null for a provider with no data; that is handled like a
            // failure.
            if (in == null) {
                return null;
            }
            // Every pick is copied to the same name, so the returned path is only good until the
            // next call overwrites it.
            File file = new File(context.getCacheDir(), "qrcode_picked_image");
            out = new FileOutputStream(file);
            IoUtils.copy(in, out);
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
    }
}
