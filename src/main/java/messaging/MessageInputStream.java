/*
 * Presents a protobuf message as a one-pass InputStream that gRPC can size and drain. The message
 * stays unserialized until it is first consumed. A large enough read serializes it straight into
 * the caller's array, a smaller read or a single-byte read first turns it into an in-memory
 * buffer, and drainTo writes it directly to an OutputStream. available reports the full serialized
 * size until then. Once any path has consumed the message, the field is cleared and requireMessage
 * throws, while the parser is kept only so callers can fetch it.
 */
package messaging;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import io.grpc.Drainable;
import io.grpc.KnownLength;

final class MessageInputStream extends InputStream implements Drainable, KnownLength {
    /**
     * While the message is non-null the buffer is always null, and the buffer is only set at the
     * moment the message is cleared, so at most one of them holds data.
     */
    private ByteArrayInputStream buffer;
    private MessageLite message;
    private final Parser schema;

    @Override
    public int read() {
        // A single-byte read cannot use the direct path, so the whole message is serialized into
        // the buffer first.
        if (this.message != null) {
            this.buffer = new ByteArrayInputStream(this.message.toByteArray());
            this.message = null;
        }
        ByteArrayInputStream stream = this.buffer;
        if (stream != null) {
            return stream.read();
        }
        return -1;
    }

    @Override
    public int read(byte[] target, int off, int len) throws IOException {
        MessageLite pending = this.message;
        if (pending != null) {
            int size = pending.getSerializedSize();
            // An empty message ends the stream at once and returns -1 instead of 0.
            if (size == 0) {
                this.message = null;
                this.buffer = null;
                return -1;
            }
            // For example, with size 10 and len 16 exactly 10 bytes are written at off and 10 is
            // returned, and the next read returns -1; with len 4 the message goes into the buffer
            // and the first 4 bytes are returned.
            if (len >= size) {
                // The whole message fits, so serialize it straight into the caller's array.
                CodedOutputStream encoder = CodedOutputStream.newInstance(target, off, size);
                this.message.writeTo(encoder);
                encoder.flush();
                // Throws unless exactly size bytes were written, which catches a message that
                // serialized to a length other than the one it reported.
                encoder.checkNoSpaceLeft();
                this.message = null;
                this.buffer = null;
                return size;
            }
            this.buffer = new ByteArrayInputStream(this.message.toByteArray());
            this.message = null;
        }
        ByteArrayInputStream stream = this.buffer;
        if (stream != null) {
            return stream.read(target, off, len);
        }
        return -1;
    }

    MessageInputStream(MessageLite message, Parser schema) {
        this.message = message;
        this.schema = schema;
    }

    @Override
    public int available() {
        MessageLite pending = this.message;
        if (pending != null) {
            return pending.getSerializedSize();
        }
        ByteArrayInputStream stream = this.buffer;
        if (stream != null) {
            return stream.available();
        }
        return 0;
    }

    @Override
    public int drainTo(OutputStream target) throws IOException {
        int written;
        MessageLite pending = this.message;
        if (pending != null) {
            // The count comes from getSerializedSize rather than from the bytes written, and the
            // buffer is already null on this branch.
            written = pending.getSerializedSize();
            this.message.writeTo(target);
            this.message = null;
        } else {
            written = 0;
            ByteArrayInputStream stream = this.buffer;
            if (stream != null) {
                // Copies whatever the earlier reads left in the buffer, narrowing the long count
                // to int.
                written = (int) StreamUtils.copy(stream, target);
                this.buffer = null;
            }
        }
        return written;
    }

    /**
     * Only usable before the first read or drain, because every consuming path sets the message to
     * null.
     */
    MessageLite requireMessage() {
        MessageLite pending = this.message;
        if (pending == null) {
            throw new IllegalStateException("message not available");
        }
        return pending;
    }

    Parser getSchema() {
        return this.schema;
    }
}
