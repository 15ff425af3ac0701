package com.learn.lib.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * 输入流懒加载
 */
public abstract class LazyInputStream extends InputStream {

    private InputStream delegate;
    private IOException error;
    private int markCount;

    /**
     * The first open failure is cached, and later calls rethrow that same exception without
     * calling openStream again.
     */
    private synchronized InputStream resolveStream() throws IOException {
        if (error != null) {
            throw error;
        }
        if (delegate == null) {
            try {
                delegate = openStream();
            } catch (IOException e) {
                error = e;
                throw error;
            }
        }
        return delegate;
    }

    protected abstract InputStream openStream() throws IOException;

    /**
     * {@inheritDoc}
     */
    @Override
    public int available() throws IOException {
        // Unlike mark and markSupported, this opens the stream.
        return resolveStream().available();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        // Closes only an opened delegate, so closing never triggers openStream.
        if (delegate != null) {
            resolveStream().close();
        }
    }

    /**
     * {@inheritDoc}
     * <p/>
     * This method will not trigger stream resolving, thus this method call will not trigger actual
     * {@link LazyInputStream#openStream()} execution. (If actual openStream is not called prior to
     * this call.)
     */
    @Override
    public void mark(int readlimit) {
        if (delegate != null) {
            delegate.mark(readlimit);
            // Before the stream is opened, mark is a no-op and is not counted.
            markCount++;
        }
    }

    /**
     * {@inheritDoc}
     * <p/>
     * This method will not trigger stream resolving, thus this method call will not trigger actual
     * {@link LazyInputStream#openStream()} execution. (If actual openStream is not called prior to
     * this call.)
     */
    @Override
    public boolean markSupported() {
        // Reports true before opening because reset can always restart by reopening.
        return delegate == null ? true : delegate.markSupported();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        return resolveStream().read();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(byte[] buffer) throws IOException {
        return resolveStream().read(buffer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return resolveStream().read(buffer, offset, length);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * This method will not trigger stream resolving, thus this method call will not trigger actual
     * {@link LazyInputStream#openStream()} execution. (If actual openStream is not called prior to
     * this call, we simply re-set its state)
     */
    @Override
    public synchronized void reset() throws IOException {
        // With no counted mark, reset drops the delegate without closing it, and the next read
        // calls openStream again from the start.
        if (markCount == 0) {
            delegate = null;
        } else {
            // The mark stays, so each later reset returns to it again.
            resolveStream().reset();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long skip(long count) throws IOException {
        return resolveStream().skip(count);
    }
}
