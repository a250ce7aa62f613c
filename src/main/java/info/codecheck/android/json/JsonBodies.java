package info.codecheck.android.json;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Serialises JSON values as text for preferences, as UTF-8 request bodies and into files. The
 * counterpart of JSONLoader, which reads them back.
 */
public final class JsonBodies
{
  private static final Charset UTF8 = Charset.forName ("UTF-8");

  private JsonBodies()
  {
  }

  public static String toJsonString (JSONArray array)
  {
    return array.toString ();
  }

  public static byte[] toArrayBody (JSONArray array)
  {
    return array.toString ().getBytes (UTF8);
  }

  public static byte[] toObjectBody (JSONObject object)
  {
    return object.toString ().getBytes (UTF8);
  }

  /**
   * Writes the object's UTF-8 text; the stream is neither flushed nor closed.
   */
  public static void write (OutputStream out, JSONObject object) throws IOException
  {
    out.write (toObjectBody (object));
  }
}
