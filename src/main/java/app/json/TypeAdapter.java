package app.json;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.JsonElement;
import com.google.gson.internal.bind.JsonTreeWriter;

import com.google.gson.JsonIOException;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

/**
 * Converts objects to and from JSON.
 */
public abstract class TypeAdapter {

    /**
     * Converts {@code value} to a JSON document.
     *
     * @param value the Java object to convert. May be {@code null}.
     */
    public abstract void write(JsonWriter out, Object value) throws IOException;

    /**
     * Converts {@code value} to a JSON document and returns resulting document as {@link
     * JsonElement}. It uses {@link #write(JsonWriter, Object)} internally which is implemented by
     * subclasses.
     */
    public final JsonElement toJsonTree(final Object value) {
        // A failure while writing the in-memory tree is rethrown unchecked, so callers need not
        // handle IOException.
        try {
            final JsonTreeWriter jsonWriter = new JsonTreeWriter();
            write(jsonWriter, value);
            return jsonWriter.get();
        } catch (final IOException e) {
            throw new JsonIOException(e);
        }
    }

    /**
     * Converts the JSON document in {@code in} to a Java object.
     */
    public abstract Object read(JsonReader in) throws IOException;

    /**
     * Returns a wrapper around this adapter that reads a JSON null as {@code null} and writes
     * {@code null} as a JSON null, delegating everything else to this adapter.
     */
    public final TypeAdapter nullSafe() {
        return new TypeAdapter() {
            @Override
            public void write(final JsonWriter out, final Object value) throws IOException {
                // A null value never reaches the wrapped adapter's write.
                if (value == null) {
                    out.nullValue();
                } else {
                    TypeAdapter.this.write(out, value);
                }
            }

            @Override
            public Object read(final JsonReader reader) throws IOException {
                // Peeks first so only an actual JSON null is handled here; any other token is left
                // in place for the wrapped adapter.
                if (reader.peek() == JsonToken.NULL) {
                    // The null token must be consumed, otherwise the reader would still be
                    // positioned on it.
                    reader.nextNull();
                    return null;
                }
                return TypeAdapter.this.read(reader);
            }
        };
    }
}
