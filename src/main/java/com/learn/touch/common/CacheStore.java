/*
 * Keeps cache values in the app's default SharedPreferences and prefixes every key with
 * CACHE_VALUE_, which keeps them apart from other preference entries. Strings and ints are read at
 * once, while loadObject reads a stored JSON string on an AsyncTask background thread, parses it
 * into the requested class and hands the result to a callback on the main thread.
 */
package com.learn.touch.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.learn.lib.util.CommonUtils;

/**
 * 缓存存储
 */

public final class CacheStore {
    private SharedPreferences prefs;

    public CacheStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public interface LoadCallback {
        void onLoaded(Object value);
    }

    /**
     * Each load gets its own task, because an AsyncTask instance can be executed only once.
     */
    private class CacheLoadTask extends AsyncTask<Void, Integer, Object> {
        private Class valueClass;
        private LoadCallback callback;
        private String key;

        private CacheLoadTask(String key, Class valueClass, LoadCallback callback) {
            this.valueClass = valueClass;
            this.callback = callback;
            this.key = key;
        }

        /**
         * Runs on the background thread; a missing key passes a null string to
         * CommonUtils.fromJson.
         */
        protected Object loadValue(Void... params) {
            return CommonUtils.fromJson(getString(key), valueClass);
        }

        @Override
        protected Object doInBackground(Void... objects) {
            return loadValue((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object value) {
            // onPostExecute runs on the main thread, so the callback can touch views; with a null
            // callback the value is discarded.
            if(callback != null) {
                callback.onLoaded(value);
            }
        }

    }

    private void applyEditor(SharedPreferences.Editor editor){
        if(editor == null) return;

        // apply writes to disk asynchronously; if it throws, commit writes synchronously instead.
        try {
            editor.apply();
        }catch (Throwable e){
            editor.commit();
        }
    }

    public String getString(String key) {
        // Returns null for a key that was never stored.
        return prefs.getString("CACHE_VALUE_" + key, null);
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("CACHE_VALUE_" + key, value);
        applyEditor(editor);
    }

    /**
     * The path is used as the key, so it gets the same prefix as putString. AsyncTask.execute
     * expects to be called on the main thread.
     */
    public void loadObject(String path, Class valueClass, LoadCallback callback) {
        CacheLoadTask task = new CacheLoadTask(path, valueClass, callback);
        task.execute();
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("CACHE_VALUE_" + key, value);
        applyEditor(editor);
    }

    public int getInt(String key) {
        // Returns 0 for a missing key, so a stored 0 and an absent value look the same.
        return prefs.getInt("CACHE_VALUE_" + key, 0);
    }
}
