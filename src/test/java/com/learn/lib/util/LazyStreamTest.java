/*
 * Checks that LazyStringStream's reset returns to the marked position every time, including a
 * second reset after reading past the mark.
 */
package com.learn.lib.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LazyStreamTest {

    @Test
    public void everyResetReturnsToTheMark() throws Exception {
        LazyStringStream stream = new LazyStringStream("abcdef");
        assertEquals('a', stream.read());
        stream.mark(10);
        assertEquals('b', stream.read());
        stream.reset();
        assertEquals('b', stream.read());
        assertEquals('c', stream.read());
        stream.reset();
        assertEquals('b', stream.read());
    }
}
