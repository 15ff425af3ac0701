/*
 * Receives the target view and whether a load succeeded, posted on the main thread.
 */
package com.learn.lib.glide;

import android.widget.ImageView;

public interface LoadListener {
    void onLoadComplete(ImageView iv, boolean success);
}
