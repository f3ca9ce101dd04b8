/*
 * Keeps the most recent strings up to a fixed count, newest at index 0.
 */
package com.liulishuo.sprout.utils;

import androidx.collection.CircularArray;

public class RingBuffer {
    private int size;
    private CircularArray<String> buffer;

    public RingBuffer(int size) {
        this.size = size;
        buffer = new CircularArray<>(size);
    }

    public void append(String str) {
        buffer.addFirst(str);
        // Once over capacity, drops the oldest entry, e.g. with size 3 a fourth append removes
        // one.
        buffer.removeFromEnd(buffer.size() - size);
    }

    public String get(int i) {
        return buffer.get(i);
    }

    public int getSize() {
        return buffer.size();
    }
}
