package messaging;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.k0_2;
import com.google.protobuf.t0_2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import md.n_2;
import md.u_2;

/**
 * Holds either an unread message or a buffer of its bytes, never both. Bytes are produced only on
 * first read; afterwards the message is gone.
 */
final class MessageInputStream extends InputStream implements n_2, u_2 {
    private ByteArrayInputStream buffer;
    private k0_2 message;
    private final t0_2 schema;

    @Override
    public int read() {
        if (this.message != null) {
            // The first single-byte read moves the whole message into a buffer, and later reads
            // consume that buffer.
            this.buffer = new ByteArrayInputStream(this.message.d());
            this.message = null;
        }
        ByteArrayInputStream stream = this.buffer;
        if (stream != null) {
            return stream.read();
        }
        return -1;
    }

    @Override
    public int read(byte[] target, int off, int len) {
        k0_2 pending = this.message;
        if (pending != null) {
            int size = pending.c();
            // An empty message ends the stream at once with -1, not 0, and clears both fields.
            if (size == 0) {
                this.message = null;
                this.buffer = null;
                return -1;
            }
            // If len is smaller than size, the message is buffered instead. For size 100 and len
            // 40, 40 bytes are returned and 60 stay in the buffer.
            if (len >= size) {
                // The whole message fits, so serialize it straight into the caller's array.
                CodedOutputStream encoder = CodedOutputStream.c0(target, off, size);
                this.message.h(encoder);
                encoder.X();
                encoder.d();
                this.message = null;
                this.buffer = null;
                // Both fields are now null, so the next read returns -1.
                return size;
            }
            this.buffer = new ByteArrayInputStream(this.message.d());
            this.message = null;
        }
        ByteArrayInputStream stream = this.buffer;
        if (stream != null) {
            return stream.read(target, off, len);
        }
        return -1;
    }

    MessageInputStream(k0_2 message, t0_2 schema) {
        this.message = message;
        this.schema = schema;
    }

    @Override
    public int available() {
        k0_2 pending = this.message;
        if (pending != null) {
            // Before any read this reports the full message size, then what is left in the buffer,
            // and finally 0.
            return pending.c();
        }
        ByteArrayInputStream stream = this.buffer;
        if (stream != null) {
            return stream.available();
        }
        return 0;
    }

    @Override
    public int b(OutputStream target) throws IOException {
        int written;
        k0_2 pending = this.message;
        if (pending != null) {
            written = pending.c();
            this.message.writeTo(target);
            this.message = null;
        } else {
            written = 0;
            ByteArrayInputStream stream = this.buffer;
            if (stream != null) {
                written = (int) StreamUtils.copy(stream, target);
                this.buffer = null;
            }
        }
        return written;
    }

    /**
     * Works only until the first read or write consumes the message.
     */
    k0_2 requireMessage() {
        k0_2 pending = this.message;
        if (pending == null) {
            throw new IllegalStateException("message not available");
        }
        return pending;
    }

    t0_2 getSchema() {
        return this.schema;
    }
}
