/*
 * Checks the project's JSON parser by feeding it literal texts and reading values back with typed
 * getters. The checks cover nested objects and arrays, numbers, escapes, a write-then-parse round
 * trip, and the `JSONException` thrown for broken input or a root of the wrong kind.
 */
package info.codecheck.android.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The project's own streaming JSON scanner, parser and loader, as the service layer reads server answers. */
public class JSONLoaderTest {

    @Test
    public void parsesNestedObjectsArraysAndScalars() {
        // 4006381333931 is beyond int range, so it is read with `getLong`. -1.25e1 checks that the
        // sign and exponent are applied, giving -12.5. The JSON null inside the array must come
        // back as Java null from `get(1)`.
        JSONObject o = JSONLoader.parseObjectText(
                "{\"id\": 4006381333931, \"name\": \"Bio Milch\", \"price\": -1.25e1, \"vegan\": false,"
                        + " \"labels\": [{\"id\": 7}, null, true], \"empty\": {}}");
        assertEquals(4006381333931L, o.getLong("id"));
        assertEquals("Bio Milch", o.getString("name"));
        assertEquals(-12.5, o.getDouble("price"), 0.0);
        assertFalse(o.getBoolean("vegan"));
        JSONArray labels = o.getJSONArray("labels");
        assertEquals(7, labels.getJSONObject(0).getInt("id"));
        assertNull(labels.get(1));
        assertTrue(labels.getBoolean(2));
        assertEquals(0, o.getJSONObject("empty").length());
    }

    @Test
    public void decodesEscapesAndUnicode() {
        // The Java literal holds JSON escapes, and the expected string holds the same characters
        // as Java escapes, so both sides must match character for character. The `u` value carries
        // a non-ASCII character unescaped, checking that raw text passes through.
        JSONObject o = JSONLoader.parseObjectText("{\"t\": \"a\\\"b\\\\c\\n\\u00e4\\u20ac\", \"u\": \"Gr\u00fcn\"}");
        assertEquals("a\"b\\c\n\u00e4\u20ac", o.getString("t"));
        assertEquals("Gr\u00fcn", o.getString("u"));
    }

    @Test
    public void writtenTextParsesBackToTheSameValues() {
        // The round trip works only if `toString` escapes the quote and the newline; otherwise the
        // parse would fail or cut the string short.
        JSONObject o = new JSONObject();
        o.put("q", "say \"hi\"\n");
        o.put("n", 42);
        o.put("list", new JSONArray(new Object[] {"x", 2L}));
        JSONObject back = JSONLoader.parseObjectText(o.toString());
        assertEquals("say \"hi\"\n", back.getString("q"));
        assertEquals(42, back.getInt("n"));
        assertEquals("x", back.getJSONArray("list").getString(0));
        assertEquals(2L, back.getJSONArray("list").getLong(1));
    }

    @Test
    public void rejectsMalformedOrIncompleteInputAndTheWrongKind() {
        // Five broken texts: a missing value, an unclosed object, an unclosed array as root, a
        // missing colon, and a misspelt literal. Each must throw rather than return a partial
        // object.
        for (String bad : new String[] {"{\"a\": }", "{\"a\": 1", "[1, 2", "{\"a\" 1}", "{\"a\": tru}"}) {
            try {
                JSONLoader.parseObjectText(bad);
                fail("accepted " + bad);
            } catch (JSONException expected) {
                // the loader reports the error to its caller
            }
        }
        try {
            // Well-formed JSON of the wrong root kind must also throw.
            JSONLoader.parseArray("{\"a\": 1}");
            fail("an object was taken for an array");
        } catch (JSONException expected) {
            // parseArray insists on an array
        }
    }
}
