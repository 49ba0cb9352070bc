/*
 * Fixed-size byte FIFO over a 2048-byte array, with separate read and write indexes that wrap
 * modulo the array length. One slot always stays empty, so equal indexes mean empty and the buffer
 * holds at most 2047 bytes. read and readAll consume data; write refuses new bytes when full.
 */
package com.zalderix.multylamp.helper;

public class ByteRingBuffer {
    private int readIndex = 0;
    private int writeIndex = 0;
    /**
     * Capacity is buffer.length - 1, because the full test leaves one slot between writeIndex and
     * readIndex.
     */
    private byte[] buffer = new byte[2 * 1024];

    private Boolean isEmpty() {
        return readIndex == writeIndex;
    }

    private Boolean isFull() {
        // Full when one more write would make writeIndex equal readIndex, which would then look
        // the same as empty.
        return (writeIndex + 1) % buffer.length == readIndex;
    }

    public byte read() {
        if (isEmpty()) {
            throw new IllegalArgumentException("Kai: get from empty buffer !!!!!!!!!!");
        }

        byte data = buffer[readIndex];
        readIndex = (readIndex + 1) % buffer.length;
        return data;
    }

    public Boolean write(byte data) {
        if (isFull()) {
            return false;
        }

        buffer[writeIndex] = data;
        writeIndex = (writeIndex + 1) % buffer.length;
        return true;
    }

    /**
     * Copies everything from readIndex up to a snapshot of writeIndex and consumes it; returns an
     * empty array when nothing is buffered.
     */
    public byte[] readAll() {
        if (isEmpty()) {
            return new byte[0];
        }

        int size;
        int tmp = writeIndex;

        if (readIndex < tmp) {
            size = tmp - readIndex;
        } else {
            // Wrapped case: with readIndex 2040 and writeIndex 5, size = 2048 - 2040 + 5 = 13,
            // copied as 8 tail bytes and then 5 head bytes.
            size = buffer.length - readIndex + tmp;            
        }

        byte[] data = new byte[size];
        if (readIndex < tmp) {
            for (int i = readIndex; i < tmp; i++) {
                data[i - readIndex] = buffer[i];
            }
        } else {
            for (int i = readIndex; i < buffer.length; i++) {
                data[i - readIndex] = buffer[i];
            }
            for (int i = 0; i < tmp; i++) {
                data[buffer.length - readIndex + i] = buffer[i];
            }             
        }

        // Moves only to the snapshot, so a byte written after the snapshot is left for the next
        // read.
        readIndex = tmp;
        return data;
    }
    
    /**
     * Uses the same wrap formula as readAll, for example 13 for readIndex 2040 and writeIndex 5.
     */
    public int size() {
    	if (writeIndex >= readIndex) {
    		return (writeIndex - readIndex);
    	} else {
    		return (buffer.length - readIndex + writeIndex);
    	}
    }
}
