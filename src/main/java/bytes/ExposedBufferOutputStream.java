/*
 * A ByteArrayOutputStream whose internal buffer can be read without a copy; only the first size()
 * bytes of buffer() are valid.
 */
package bytes;

import java.io.ByteArrayOutputStream;

public final class ExposedBufferOutputStream extends ByteArrayOutputStream {
    public ExposedBufferOutputStream(int size) {
        super(size);
    }

    public byte[] buffer() {
        return buf;
    }
}
