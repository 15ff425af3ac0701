package com.learn.touch.tools;

import com.soundcloud.android.crop.CropImageActivity;

/**
 * Crops the image in the intent's data into the Uri given as MediaStore.EXTRA_OUTPUT. Answers
 * RESULT_OK, RESULT_CANCELED, or Crop.RESULT_ERROR with the error in the result (Crop.getError).
 */
public class CropPhotoActivity extends CropImageActivity {
}
