// Old OCR paths of the backend stand-in (a stand-in for the app's backend, not the real one): photos
// uploaded to /bild/upload, the session's front, ingredients and cropped-ingredients photo chosen by
// id, and the product decoded from them. The stand-in reads no text from a photo, as no OCR is
// available here: the decoded product has the front photo and no ingredients.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import stubs.backend.BackendStub.Call;
import stubs.backend.BackendStub.Reply;
import stubs.backend.StubState.Session;

final class OldOcrRoutes {
    /** Uploaded photos by id, and each session's chosen photos (front, ingredients, cropped), per stand-in. */
    private static final Map<StubState, Map<Long, byte[]>> IMAGES = new WeakHashMap<>();
    private static final Map<Session, Long[]> CHOSEN = new WeakHashMap<>();

    private OldOcrRoutes() {}

    static void register(BackendStub.Router r) {
        r.map("POST", "/bild/upload", OldOcrRoutes::upload);
        r.map("GET", "/rest/ocr/frontImage", c -> choose(c, 0));
        r.map("GET", "/rest/ocr/ingredientsImage", c -> choose(c, 1));
        r.map("GET", "/rest/ocr/ingredientsCropImage", c -> choose(c, 2));
        r.api("GET", "/rest/ocr/process", OldOcrRoutes::process);
    }

    private static synchronized Map<Long, byte[]> images(Call c) {
        return IMAGES.computeIfAbsent(c.state(), s -> new HashMap<>());
    }

    /** One multipart file part (any name); answers the new image's id. */
    private static Reply upload(Call c) {
        c.requireSession();
        byte[] image = AccountRoutes.multipart(c).values().stream().filter(b -> b.length > 0).findFirst().orElse(null);
        if (image == null) return c.error(4102, "Image missing.");
        long id = c.state().nextId();
        synchronized (OldOcrRoutes.class) { images(c).put(id, image); }
        return c.ok(new JsonPrimitive(id));
    }

    /** Query imageId: an image uploaded before; it becomes the session's photo of that kind. */
    private static Reply choose(Call c, int kind) {
        Session s = c.requireSession();
        long id;
        try {
            id = Long.parseLong(c.param("imageId"));
        } catch (RuntimeException e) {
            return c.error(4103, "imageId missing.");
        }
        synchronized (OldOcrRoutes.class) {
            if (!images(c).containsKey(id)) return c.error(4103, "Unknown image.");
            CHOSEN.computeIfAbsent(s, x -> new Long[3])[kind] = id;
        }
        return c.ok(true);
    }

    /** Needs an ingredients photo (cropped or not) of the session; the product it decodes. */
    private static Reply process(Call c) {
        Session s = c.requireSession();
        Long[] chosen;
        synchronized (OldOcrRoutes.class) { chosen = CHOSEN.get(s); }
        if (chosen == null || (chosen[1] == null && chosen[2] == null)) return c.error(4104, "No ingredients photo.");
        JsonObject p = new JsonObject();
        if (chosen[0] != null) p.addProperty("imgId", chosen[0]);
        p.add("ingrList", new JsonArray());
        p.add("allergySumm", new JsonArray());
        return c.ok(p);
    }
}
