package app.json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Creates type adapters for requested types.
 */
public interface TypeAdapterFactory {

    /**
     * Builds an adapter for the given type, with the Gson instance at hand.
     */
    TypeAdapter create(Gson gson, TypeToken type);
}
