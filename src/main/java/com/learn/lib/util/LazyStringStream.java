/*
 * A LazyInputStream over a String: the text is encoded only when a read first calls openStream,
 * not at construction. The text and charset are its whole state; they are written to a Parcel and
 * read back in that same order, and the CREATOR rebuilds instances from a Parcel.
 */
package com.learn.lib.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.UnsupportedCharsetException;

/**
 * 字符串流, 耗时操作在使用时, 才开始加载
 */
public class LazyStringStream extends LazyInputStream  implements Parcelable {
    private String text;
    private String charset;

    protected LazyStringStream(Parcel in) {
        // Must read in the same order writeToParcel writes: text, then charset.
        text = in.readString();
        charset =  in.readString();
    }

    public LazyStringStream(String text) {
        // Defaults to UTF-8.
        this(text, "UTF-8");
    }

    public LazyStringStream(String text, String charset) {
        super();
        this.text = text;
        this.charset = charset;
    }

    @Override
    protected InputStream openStream() throws IOException {
        try {
            // An unknown charset name throws UnsupportedEncodingException, which is already an
            // IOException and propagates unchanged. The catch below wraps
            // UnsupportedCharsetException. A null text throws here on the first read.
            byte[] bytes = text.getBytes(charset);
            InputStream is = new ByteArrayInputStream(bytes);
            return is;
        } catch (UnsupportedCharsetException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Returns the source text, whatever the current read position.
        return text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(charset);
    }

    public static final Parcelable.Creator<LazyStringStream> CREATOR =
            new Parcelable.Creator<LazyStringStream>() {
                @Override
                public LazyStringStream createFromParcel(Parcel source) {
                    return new LazyStringStream(source);
                }

                @Override
                public LazyStringStream[] newArray(int size) {
                    return new LazyStringStream[size];
                }
            };

}
