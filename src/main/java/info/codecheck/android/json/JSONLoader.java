package info.codecheck.android.json;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * This class implements JSON loading using JSONParser.
 *
 * It handles stacking and manages the data structures (JSONArray
 * and JSONObject) to capture the incoming JSON values.
 */
public class JSONLoader implements JSONParser.ItemHandler
{
  private static final Charset UTF8 = Charset.forName ("UTF-8");

  private JSONParser parser;
  private int depth;
  private Object[] valueStack;
  private String[] keyStack;
  private int errorCode;
  private Object rootValue;

  /**
   * Constructs a loader object.
   */
  public JSONLoader()
  {
    valueStack = new Object[30];
    keyStack = new String[30];
    depth = 0;
    parser = new JSONParser (this);
  }

	/**
	 * Put the value on the current stack top.
	 * 
	 * This can be the root value, or a map value, or a collection value.
	 * 
	 * @param value
	 *            The value to add
	 */
  private void addValue (Object value)
  {
    if (depth == 0)
      {
        rootValue = value;
      }
    else
      {
        Object container = valueStack[depth - 1];
        String key = keyStack[depth];

        if (key != null)
          {
            keyStack[depth] = null;
            ((HashMap) container).put (key, value);
          }
        else
          {
            ((ArrayList) container).add (value);
          }
      }
  }

	/**
	 * Parse a part of the buffer as a number. Return an Integer, Long or Double object.
	 * 
	 * Integers and Longs are created where possible, Doubles otherwise.
	 * 
	 * @param buf
	 *            Array of bytes to take the number from
	 * @param offset
	 *            First the index of the first byte of the number representation
	 * @param len
	 *            The length of the number representation in the byte array
	 * @return A number object
	 */
  private static Number parseNumber (byte[] buf,
                                     int offset,
                                     int len)
  {
    // However a number is handed in to this function, it
    // is 100% valid according to the JSON syntax.
    int lastNeg = offset - 1;
    int lastFloat = offset - 1;
    int upto = offset + len;
    int mantissa = 0;
    long lmantissa = 0L;

    for (int i = upto - 1; i >= offset; i --)
      {
        byte c = buf[i];

        if (c == '.' || c == 'e' || c == 'E')
          lastFloat = i;
        else if (c == '-')
          lastNeg = i;
      }
    if (lastFloat >= offset || (upto-lastNeg+1) > 9)
      {
        if (lastFloat >= offset || (upto-lastNeg-1) > 18)
          {
            double dval = Double.parseDouble (new String (buf, offset, len));
            if (lastFloat >= offset
                || dval < Long.MIN_VALUE
                || dval > Long.MAX_VALUE)
              return (dval);
            return ((long) dval);
          }
        int i = lastNeg+1;

        while (i < upto)
          {
            byte c = buf[i];
            i ++;
            lmantissa = lmantissa * 10L + (long)(c - '0');
          }
        if (lastNeg == offset)
          lmantissa = -lmantissa;
        if (lmantissa < Integer.MIN_VALUE
            || lmantissa >= Integer.MAX_VALUE)
          return (lmantissa);
        mantissa = (int) lmantissa;
        return (mantissa);
      }
    else
      {
        int i = lastNeg+1;

        while (i < upto)
          {
            byte c = buf[i];
            i ++;
            mantissa = mantissa * 10 + (c - 48);
          }
        if (lastNeg == offset)
          mantissa = -mantissa;
        return (mantissa);
      }
  }

  private static String decodeString (byte[] buf,
                                      int offset,
                                      int length)
  {
    return (new String (buf, offset, length, UTF8));
  }

	/**
	 * Take an item off the stack.
	 * 
	 * @return The most recently pushed value
	 */
  private Object popValue()
  {
    int spi = --depth;
    Object val = valueStack[spi];
    valueStack[spi] = null;

    return val;
  }

	/**
	 * Push a value onto the stack.
	 * 
	 * This is used for values that can hold other values, like lists or maps.
	 * 
	 * @param value
	 *            The value to use
	 */
	private void pushValue ( final Object value )
		{
		if ( this.depth + 1 >= this.keyStack.length )
			{
			int newSize = 2 * this.keyStack.length;
			this.valueStack = Arrays.copyOf ( this.valueStack, newSize );
			this.keyStack = Arrays.copyOf ( this.keyStack, newSize );
			}
		this.valueStack[ this.depth ] = value;
		this.depth++;
		}

	/**
	 * Convert a string to a JSON array value.
	 * 
	 * @param input
	 *            The string to convert
	 * @return The JSON array created for the input
	 */
	public static JSONArray parseArray ( final String input )
		{
		byte[] octets = input.getBytes ( UTF8 );
		Object parsed = parseStream ( new ByteArrayInputStream ( octets ) );

		if ( !( parsed instanceof JSONArray ) )
			throw new JSONException ( "Expected JSON array but found JSON object" );

		return (JSONArray) parsed;
		}

	/**
	 * Convert an input stream into a JSON object.
	 * 
	 * @param input
	 *            The stream to use
	 * @return The JSON object for the stream data
	 */
	public static JSONObject parseObject ( final InputStream input )
		{
		Object parsed = parseStream ( input );

		if ( !( parsed instanceof JSONObject ) )
			throw new JSONException ( "Expected JSON object but found JSON array" );

		return (JSONObject) parsed;
		}

	/**
	 * Convert a string to a JSON object.
	 * 
	 * @param input
	 *            The string to use
	 * @return The JSON object for the stream data
	 */
	public static JSONObject parseObjectText ( final String input )
		{
		byte[] octets = input.getBytes ( UTF8 );
		Object parsed = parseStream ( new ByteArrayInputStream ( octets ) );

		if ( !( parsed instanceof JSONObject) )
			throw new JSONException ( "Expected JSON object but found JSON array" );

		return (JSONObject) parsed;
		}

  /**
   * Convert an input stream containing JSON octets to some
   * JSON structure, either an array or an object.
   */
  public static Object parseStream (InputStream inStream)
  {
    JSONLoader loader = new JSONLoader();
    byte[] buf = new byte[4096];

    try
      {
        for (;;)
          {
            int got;

            got = inStream.read (buf, 0, 1024);
            if (got < 0)
              break;
            loader.feed (buf, 0, got);
          }
      }
    catch (IOException e)
      {
        throw new JSONException (e);
      }
    finally
      {
        try
          {
            inStream.close();
          }
        catch (IOException e)
          {
          }
      }
    if (!loader.isComplete())
      throw new JSONException (loader.errorMessage());

    return (loader.result());
  }

  @Override
  public int onItem (JSONParser.Item item,
                     byte[] buf,
                     int offset,
                     int len)
  {
    switch (item)
      {
      case OpenObject:
        pushValue (new HashMap<String, Object>());
        break;

      case OpenArray:
        pushValue (new ArrayList<Object>());
        break;

      case CloseArray:
        addValue (JSONArray.wrap ((ArrayList) popValue()));
        break;

      case CloseObject:
        addValue (JSONObject.wrap ((HashMap) popValue()));
        break;

      case PutKey:
        keyStack[depth] = decodeString (buf, offset, len);
        break;

      case PutString:
        addValue (decodeString (buf, offset, len));
        break;

      case PutNumber:
        addValue (parseNumber (buf, offset, len));
        break;

      case PutTrue:
        addValue (true);
        break;

      case PutFalse:
        addValue (false);
        break;

      case PutNull:
        addValue (null);
        break;
      }

    return (0);
  }

	/**
	 * Consume a block of octets.
	 */
  public int feed (byte[] buf,
                   int offset,
                   int len)
  {
    return (parser.feed (buf, offset, len));
  }

	/**
	 * In case {@link #feed(byte[],int,int)} indicated an error, the error
	 * message can be retrieved with this method.
	 * 
	 * @return The error string, describing what went wrong with the data
	 */
  public String errorMessage()
  {
    switch (errorCode)
      {
      case 0:
        return ((rootValue == null) ? "No or incomplete JSON data received." : null);

      case 1:
        return ("Scanning error in JSON data.");
      case 2:
        return ("Syntax error in JSON data.");
      }

    return ("Unknown error in JSON data.");
  }

	/**
	 * After {@link #feed(byte[],int,int)} indicated completion, the JSON data
	 * can be retrieved with this method.
	 *
	 * If the JSON data isn't complete, this method throws a {@link JSONException}.
	 * 
	 * @return The full JSON data value that was fed into {@link #feed(byte[],int,int)}
	 */
  public Object result()
  {
    if (rootValue == null)
      throw new JSONException (errorMessage());

    return (rootValue);
  }

	/**
	 * Check if the complete JSON data captured so far is consistent and
	 * complete. That normally means the data is a complete JSON array or a
	 * complete JSON object.
	 * 
	 * @return <code>true</code>, if there is a consistent JSON data value; <code>false</code> otherwise
	 */
  public boolean isComplete()
  {
    return (errorCode == 0 && rootValue != null);
  }
}
