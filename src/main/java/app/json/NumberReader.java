/*
 * Reads one number from a Gson JsonReader and returns it as a Number.
 */
package app.json;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public interface NumberReader {
    Number readNumber(JsonReader jsonReader) throws IOException;
}
