// Stand-in for the ZxingScanner camera scanner library (com.mylhyl.zxing.scanner), which is not served.
// Decoding of an image file is real: zxing core reads the bitmap's pixels.
package com.mylhyl.zxing.scanner.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.mylhyl.zxing.scanner.OnScanResultListener;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class QRDecode {
    private QRDecode() {
    }

    /**
     * Decodes the QR code in the image file and reports on the calling thread: the result, its
     * parsed form and the image, or nulls when the file has no readable code.
     */
    public static void decodeQR(String picturePath, OnScanResultListener listener) {
        Bitmap bitmap = picturePath == null ? null : BitmapFactory.decodeFile(picturePath);
        Result result = decode(bitmap, Collections.singleton(BarcodeFormat.QR_CODE));
        if (result == null) {
            listener.onScanResult(null, null, null);
        } else {
            listener.onScanResult(result, ResultParser.parseResult(result), bitmap);
        }
    }

    /**
     * The code of one of the formats in the bitmap, or null.
     */
    public static Result decode(Bitmap bitmap, Collection<BarcodeFormat> formats) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            return new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (ReaderException e) {
            return null;
        }
    }
}
