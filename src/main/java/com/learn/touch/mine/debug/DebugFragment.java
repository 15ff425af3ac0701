/*
 * Debug screen with one button that writes a city data file: a tap deletes any existing file of
 * that name in the canvas directory and writes the CodecUtils-encoded bytes of an empty input in
 * its place.
 */
package com.learn.touch.mine.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.learn.lib.util.CodecUtils;
import com.learn.touch.R;
import com.learn.touch.app.BaseFragment;
import com.learn.touch.common.ConfigManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 调试信息.
 */
public class DebugFragment extends BaseFragment implements View.OnClickListener {

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.debug_fragment, container, false);
        view.findViewById(R.id.debug_city_data).setOnClickListener(this);
        return view;
    }

    @Override
    public String getPageName() {
        return "debug";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getTitleView().setText(R.string.debug_title);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.debug_city_data) {
            saveCityFile("city.data");
        }
    }

    /**
     * The path is the canvas directory string with the name appended and no separator added. The
     * old file is removed first, so when the encoder returns null or no bytes the method returns
     * with no file left behind.
     */
    private void saveCityFile(String file) {
        File data = new File(ConfigManager.getInstance().getCanvasDir() + file);
        if (data.exists()) {
            data.delete();
        }
        // 加密的内容为空字符串
        byte[] buffer = CodecUtils.encode("".getBytes());
        if (buffer == null || buffer.length <= 0) {
            return;
        }
        // Write errors are only printed. The finally block closes the stream whenever it was
        // opened, even if write or flush threw.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(data);
            fos.write(buffer);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
