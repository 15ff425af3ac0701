/*
 * Wraps the array as an enumeration for SequenceInputStream, which reads each stream to its end
 * before starting the next; an empty array reads as empty.
 */
package com.learn.lib.util;

import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Collections;

/**
 * Reads the given streams one after another, e.g. the parts of a multipart body; close closes
 * every part.
 */
public class ConcatInputStream extends SequenceInputStream {
    public ConcatInputStream(InputStream[] streams) {
        super(Collections.enumeration(Arrays.asList(streams)));
    }
}
