/*
 * Keeps its bytes in one array that is replaced on every append or removal. Appends copy the old
 * and new bytes into a fresh array, and removals copy off the front, so the remove methods read
 * data back from front to back in the order it was written.
 */
package com.elviren.smpp.util;

/**
 * Growing buffer of bytes for building and reading SMPP PDUs: integers are 4 bytes big-endian,
 * strings are C-strings ended by a zero byte.
 */
public class ByteBuffer {
    private byte[] buffer;

    public ByteBuffer() {
        buffer = new byte[0];
    }

    public ByteBuffer(byte[] data) {
        // The array is cloned, so later changes to the caller's array do not reach this buffer.
        buffer = (data == null) ? new byte[0] : data.clone();
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int length() {
        return buffer.length;
    }

    public void appendBytes(byte[] bytes) {
        byte[] joined = new byte[buffer.length + bytes.length];
        System.arraycopy(buffer, 0, joined, 0, buffer.length);
        System.arraycopy(bytes, 0, joined, buffer.length, bytes.length);
        buffer = joined;
    }

    public void appendBuffer(ByteBuffer other) {
        if (other != null) appendBytes(other.getBuffer());
    }

    public void appendInt(int value) {
        // Big-endian: 0x0000000B goes out as 00 00 00 0B.
        appendBytes(new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
    }

    public void appendCString(String string) {
        // String.getBytes uses the platform default charset; a null string writes only the zero
        // byte.
        if (string != null) appendBytes(string.getBytes());
        appendBytes(new byte[] { 0 });
    }

    public byte[] removeBytes(int count) throws NotEnoughDataInByteBufferException {
        // On failure nothing is removed, so the buffer stays as it was.
        if (count > buffer.length) {
            throw new NotEnoughDataInByteBufferException("Not enough data in byte buffer: "
                    + buffer.length + " of " + count + " bytes");
        }
        byte[] removed = new byte[count];
        System.arraycopy(buffer, 0, removed, 0, count);
        byte[] rest = new byte[buffer.length - count];
        System.arraycopy(buffer, count, rest, 0, rest.length);
        buffer = rest;
        return removed;
    }

    public int removeInt() throws NotEnoughDataInByteBufferException {
        byte[] b = removeBytes(4);
        // Masking with 0xFF stops sign extension: a byte 0x80 adds 128, not -128.
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    /**
     * Removes the bytes up to and including the terminating zero and returns them without it.
     */
    public String removeCString() throws NotEnoughDataInByteBufferException, TerminatingZeroNotFoundException {
        if (buffer.length == 0) throw new NotEnoughDataInByteBufferException("Buffer is empty");
        int zero = 0;
        while (zero < buffer.length && buffer[zero] != 0) zero++;
        if (zero == buffer.length) throw new TerminatingZeroNotFoundException();
        // For "ab", a zero byte, then "cd", the scan stops at index 2, three bytes are removed,
        // "ab" is returned and "cd" is left.
        byte[] string = removeBytes(zero + 1);
        return new String(string, 0, zero);
    }
}
