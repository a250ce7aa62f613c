/*
 * Splits JSON bytes, fed in any number of chunks, into tokens and hands each one to a TokenSink.
 * The scan state machine saves its state and the length of a partly built token in fields between
 * calls, so a string, number or literal may span chunk boundaries. String and number bytes are
 * collected in one reused, growable buffer, with escapes turned into UTF-8, and the sink sees them
 * only during its call. Malformed input, or a nonzero return from the sink, puts the scanner into
 * an error state that every later scan call keeps reporting.
 */
package info.codecheck.android.json;

public class JSONScanner
{
  /**
   * Receives each finished token, and its return value becomes scan's error flag. For String and
   * Number, buf holds the token bytes from index 0 up to count; for every other type buf is null
   * and count is 0.
   */
  public interface TokenSink
  {
    public int onToken (TokenType type,
                        byte[] buf,
                        int offset,
                        int count);
  }

  /**
   * None is used inside scan only to mean that no token finished on the current byte, and it is
   * never passed to the sink.
   */
  public enum TokenType
  {
    None,
    String,
    Number,
    True,
    False,
    Null,
    Comma,
    Colon,
    LeftBrace,
    RightBrace,
    LeftBracket,
    RightBracket
  }

  private static final byte[] TRUE_BYTES = { 't', 'r', 'u', 'e' };
  private static final byte[] FALSE_BYTES = { 'f', 'a', 'l', 's', 'e' };
  private static final byte[] NULL_BYTES = { 'n', 'u', 'l', 'l' };

  /**
   * Holds the bytes of the string or number being scanned, starting at index 0; it is null until
   * the first growBuffer call.
   */
  private byte[] buffer;
  private TokenSink handler;
  private int hexDigitCount;
  private int hexValue;
  /**
   * State and token length are saved at the end of each scan call and restored at the start of the
   * next; bufferCapacity tracks buffer.length and is 0 while buffer is null.
   */
  private ScanState state;
  private int bufferPos;
  private int bufferCapacity;

  private enum ScanState
  {
    None,
    Error,
    InTrue,
    InFalse,
    InNull,
    InString,
    InEscape,
    InHexChar,
    InNumber
  }

  public JSONScanner(TokenSink handler)
  {
    this.handler = handler;
    state = ScanState.None;
    bufferPos = 0;
    bufferCapacity = 0;
  }

  /**
   * Checks the number bytes in buffer[0..length) against the grammar below and returns 0 if they
   * are valid, 1 if not. Example: "-0.5e+3" passes, "01" fails the leading-zero test, "1." fails
   * because a digit must follow the dot, and "1-2" fails at the final check.
   */
  private int validateNumber (int length)
  {
    /*
     * Current number syntax in JSON as per json.org:
     *
     * number
     *   int frac exp
     *
     * int
     *   digit
     *   digit1-9 digits
     *   - digit
     *   - digit1-9 digits
     *
     * frac
     *   '' 
     *   . digits
     *
     * exp
     *   '' 
     *   E sign digits
     *   e sign digits
     *
     * digits
     *   digit
     *   digit digits
     *
     * e
     *   e
     *   E
     * 
     * sign
     *   ''
     *   +
     *   -
     */

    int i = 0;

    // A 0 sentinel placed after the last byte stops every loop and test, so length must be below
    // the capacity; scan grows the buffer before calling here.
    buffer[length] = 0;

    if (buffer[i] == '-')
      i++;
    // A leading 0 may be followed only by a fraction, an exponent or the end, so "0" and "-0"
    // pass.
    if (buffer[i] == '0')
      {
        i++;
        if (buffer[i] >= '0' && buffer[i] <= '9')
          {
            /*
             * According to octet stream grammar, no leading zeroes.
             */
            return 1;
          }
      }
    else if (buffer[i] >= '1' && buffer[i] <= '9')
      {
        while (buffer[i] >= '0' && buffer[i] <= '9')
          i++;
      }
    else
      {
        return 1;
      }

    if (buffer[i] == '.')
      {
        i++;
        if (!(buffer[i] >= '0' && buffer[i] <= '9'))
          return 1;
        while (buffer[i] >= '0' && buffer[i] <= '9')
          i++;
      }

    if (buffer[i] == 'e' || buffer[i] == 'E')
      {
        i++;
        if (buffer[i] == '+' || buffer[i] == '-')
          i++;
        if (!(buffer[i] >= '0' && buffer[i] <= '9'))
          return 1;
        while (buffer[i] >= '0' && buffer[i] <= '9')
          i++;
      }

    // Anything left before the sentinel, such as a second sign or dot, makes the number invalid.
    if (buffer[i] != 0)
      return 1;

    return 0;
  }

  /**
   * Doubles the capacity, with a floor of 40 bytes, and keeps the first currentLength bytes, so
   * capacities go 0, 40, 80, 160.
   */
  private void growBuffer (int currentLength)
  {
    int newCapacity = 2 * bufferCapacity;

    if (newCapacity < 40)
      newCapacity = 40;
    byte[] newBuf = new byte[newCapacity];
    if (currentLength > 0)
      System.arraycopy (buffer, 0, newBuf, 0, currentLength);
    buffer = newBuf;
    bufferCapacity = newCapacity;
  }

  /**
   * Only String and Number tokens carry the buffer; the sink's return value is passed straight
   * back as the error flag.
   */
  private int emitToken (TokenType type,
                         int length)
  {
    byte[] buf = null;

    if (type == TokenType.String || type == TokenType.Number)
      buf = buffer;

    return handler.onToken (type, buf, 0, length);
  }

  /**
   * return error flag, 0 for fine, 1 for error.
   */
  public int scan (byte[] buf,
                   int offset,
                   int length)
  {
    int error = 0;
    // Local copies of the saved state and token length are written back at the end so that the
    // next call resumes mid-token.
    ScanState st = state;
    int ch;
    int l2s = bufferPos;

    // The loop stops at the first error, leaving the rest of the chunk unread; i walks the bytes
    // and l counts the bytes left.
    for (int i = offset, l = length; l > 0 && error == 0; l--)
      {
        // Bytes of 0x80 and above become negative ints here; outside strings they hit the default
        // error case, and inside strings the cast back to byte keeps them unchanged.
        ch = buf[i];
        i++;

        TokenType token = TokenType.None;
        switch (st)
          {
          case None:
            switch (ch)
              {
              case ':':
                token = TokenType.Colon;
                break;

              case ',':
                token = TokenType.Comma;
                break;

              case '{':
                token = TokenType.LeftBrace;
                break;

              case '}':
                token = TokenType.RightBrace;
                break;

              case '[':
                token = TokenType.LeftBracket;
                break;

              case ']':
                token = TokenType.RightBracket;
                break;

              // The opening quote is not stored, and the string bytes are counted from 0.
              case '"':
                st = ScanState.InString;
                l2s = 0;
                break;

              case '-':
              case '0':
              case '1':
              case '2':
              case '3':
              case '4':
              case '5':
              case '6':
              case '7':
              case '8':
              case '9':
                st = ScanState.InNumber;

                // growBuffer(0) copies nothing, because the new number replaces any earlier token
                // in the buffer.
                if (l2s >= bufferCapacity)
                  growBuffer (0); // The 0 is fine in here.

                buffer[0] = (byte) ch;
                l2s = 1;
                break;

              // The first letter of a literal is consumed here, so matching continues at index 1
              // of the expected bytes.
              case 't':
                st = ScanState.InTrue;
                l2s = 1;
                break;

              case 'f':
                st = ScanState.InFalse;
                l2s = 1;
                break;

              case 'n':
                st = ScanState.InNull;
                l2s = 1;
                break;

              case ' ':
              case '\t':
              case '\r':
              case '\n':
                break;

              // Any other byte outside a token, including non-ASCII bytes, is an error.
              default:
                error = 1;
              }
            break;

          // Once an error has been recorded, every later scan fails on its first byte.
          case Error:
            error = 1;
            break;

          // Each byte must match the expected spelling in order. The full length emits the token
          // without waiting for a delimiter, so "truex" yields True and then fails on "x".
          case InTrue:
            if (TRUE_BYTES[l2s] == ch)
              {
                l2s++;
                if (l2s == TRUE_BYTES.length)
                  {
                    token = TokenType.True;
                    st = ScanState.None;
                  }
              }
            else
              {
                error = 1;
              }
            break;

          case InFalse:
            if (FALSE_BYTES[l2s] == ch)
              {
                l2s++;
                if (l2s == FALSE_BYTES.length)
                  {
                    token = TokenType.False;
                    st = ScanState.None;
                  }
              }
            else
              {
                error = 1;
              }
            break;

          case InNull:
            if (NULL_BYTES[l2s] == ch)
              {
                l2s++;
                if (l2s == NULL_BYTES.length)
                  {
                    token = TokenType.Null;
                    st = ScanState.None;
                  }
              }
            else
              {
                error = 1;
              }
            break;

          // Maps the escape letter to the byte it stands for; a slash, backslash or quote keeps ch
          // unchanged.
          case InEscape:
            switch (ch)
              {
              case 'n':
                ch = '\n';
                break;
              case 'r':
                ch = '\r';
                break;
              case 't':
                ch = '\t';
                break;
              case 'f':
                ch = '\f';
                break;
              case 'b':
                ch = '\b';
                break;
              case '/':
              case '\\':
              case '"':
                break;
              case 'u':
                st = ScanState.InHexChar;
                hexDigitCount = 0;
                hexValue = 0;
                break;
              default:
                error = 1;
                break;
              }

            if (st == ScanState.InEscape && error == 0)
              {
                buffer[l2s] = (byte) ch;
                l2s++;
                st = ScanState.InString;
              }

            break;

          case InHexChar:
            if (ch >= '0' && ch <= '9')
              {
                hexValue = (hexValue << 4) | (ch - '0');
              }
            else if (ch >= 'a' && ch <= 'f')
              {
                hexValue = (hexValue << 4) | (ch - 'a' + 10);
              }
            else if (ch >= 'A' && ch <= 'F')
              {
                hexValue = (hexValue << 4) | (ch - 'A' + 10);
              }
            else
              {
                error = 1;
              }
            if (error == 0)
              {
                hexDigitCount++;

                if (hexDigitCount == 4)
                  {
                    // The value built up in hexValue now is
                    // a UNICODE BMP code point, that's 16
                    // bits. It is encoded in UTF-8, using
                    // one to three bytes.

                    if (hexValue <= 0x007F)
                      {
                        // This range needs just one byte.
                        //
                        buffer[l2s] = (byte) hexValue;
                        l2s ++;
                      }
                    else if (hexValue <= 0x07FF)
                      {
                        // This range needs two bytes. 11 bits
                        // to be distributed over two bytes
                        // via the following scheme:
                        //
                        // first byte:  110vvvvv
                        // second byte: 10vvvvvv
                        //

                        if (l2s + 1 >= bufferCapacity)
                          growBuffer (l2s);

                        // For 0xE9, 0xC0|(0xE9>>6) gives 0xC3 and 0x80|(0xE9&0x3F) gives 0xA9, so
                        // the stored bytes are C3 A9.
                        buffer[l2s] = (byte) (0xC0 | (hexValue >> 6));
                        l2s ++;
                        buffer[l2s] = (byte) (0x80 | (hexValue & 0x3F));
                        l2s ++;
                      }
                    else
                      {
                        // This range needs three bytes. 16
                        // bits to be distributed over three
                        // bytes via the following scheme:
                        //
                        // first byte:  1110vvvv
                        // second byte: 10vvvvvv
                        // third byte:  10vvvvvv
                        //
                        //

                        if (l2s + 2 >= bufferCapacity)
                          growBuffer (l2s);

                        // For 0x20AC the stored bytes are E0|0x2 = E2, 80|0x02 = 82 and 80|0x2C =
                        // AC.
                        buffer[l2s] = (byte) (0xE0 | (hexValue >> 12));
                        l2s ++;
                        buffer[l2s] = (byte) (0x80 | ((hexValue & 0x0FC0) >> 6));
                        l2s ++;
                        buffer[l2s] = (byte) (0x80 | (hexValue & 0x003F));
                        l2s ++;
                      }
                    st = ScanState.InString;
                  }
              }
            break;

          case InNumber:
            // Growing before each byte keeps l2s below capacity, which leaves room for
            // validateNumber's sentinel when the ending byte arrives.
            if (l2s >= bufferCapacity)
              growBuffer (l2s);

            // Collects any byte that can occur in a number, and validateNumber checks their order
            // only after the number ends. A number ends only when a later non-number byte, such as
            // a comma, bracket or space, arrives.
            if ((ch >= '0' && ch <= '9')
                || ch == 'e'
                || ch == 'E'
                || ch == '.'
                || ch == '+'
                || ch == '-')
              {
                buffer[l2s] = (byte) ch;
                l2s ++;
              }
            else
              {
                error = validateNumber (l2s);
                if (error == 0)
                  error = emitToken (TokenType.Number, l2s);

                if (error == 0)
                  {
                    // Complete number token and return to
                    // normal state. The character that ended
                    // the number is not part of the token,
                    // so rewind by one and scan it again.
                    //
                    st = ScanState.None;
                    // With continue, the loop's own l-- and i++ are offset, so the ending byte is
                    // scanned again in state None; in "12]" the ] becomes RightBracket.
                    l ++;
                    i --;
                    continue;
                  }
              }
            break;

          case InString:
            // Growing before the byte is handled also leaves room for the byte that a following
            // escape stores.
            if (l2s >= bufferCapacity)
              growBuffer (l2s);

            if (ch == '"')
              {
                st = ScanState.None;

                // Emits the collected bytes without the quotes; escapes are already decoded, and
                // all other bytes, including multi-byte UTF-8, are copied as they came.
                error = emitToken (TokenType.String, l2s);
              }
            else if (ch == '\\')
              {
                st = ScanState.InEscape;
              }
            else
              {
                // This just copies other character
                // bytes.
                //
                buffer[l2s] = (byte) ch;
                l2s++;
              }
          default:
            break;
          } // end case

        // Punctuation and literal tokens carry no bytes.
        if (token != TokenType.None)
          error = emitToken (token, 0);
      }

    // Saving Error makes a failure stick, and bufferPos keeps the length of any unfinished string,
    // number or literal for the next call.
    state = (error != 0) ? ScanState.Error : st;
    bufferPos = l2s;
    return error;
  }
}
