/*
 * Callback receiving a decoded scan: the raw ZXing result, its parsed form, and the barcode
 * bitmap.
 */
package com.mylhyl.zxing.scanner;

import android.graphics.Bitmap;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

public interface OnScanResultListener {
    public void onScanResult(Result rawResult, ParsedResult result, Bitmap barcode);
}
