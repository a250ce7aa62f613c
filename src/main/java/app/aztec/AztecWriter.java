/*
 * Turns a string into an Aztec barcode bitmap at least as large as the requested size. The
 * five-argument encode reads optional hints for character set, error-correction percentage and
 * layer count. encodeWith then rejects any format other than AZTEC and builds the code with the
 * library Encoder. renderMatrix scales each module to a square block centred in the output. The
 * four-argument overload passes no hints, so the defaults apply.
 */
package app.aztec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;

import java.nio.charset.Charset;
import java.util.Map;

import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.aztec.encoder.Encoder;

import com.google.zxing.common.BitMatrix;

public final class AztecWriter implements Writer {

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
    return encode(contents, format, width, height, null);
  }

  @Override
  public BitMatrix encode(String contents,
                                      BarcodeFormat format,
                                      int width,
                                      int height,
                                      Map hints) {

    // Defaults used when hints is null or lacks a key: a null charset passed straight to the
    // encoder, 33 percent error correction and 0 layers.
    Charset charset = null;
    int eccPercent = 33;
    int layers = 0;
    if (hints != null) {
      if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
        // Hint values are read through toString, so any object whose text names a charset works;
        // an unsupported name makes Charset.forName throw before anything is encoded.
        charset = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
      }
      if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
        // parseInt throws NumberFormatException on non-numeric text; like the charset lookup, this
        // happens before the format check in encodeWith.
        eccPercent = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
      }
      if (hints.containsKey(EncodeHintType.AZTEC_LAYERS)) {
        layers = Integer.parseInt(hints.get(EncodeHintType.AZTEC_LAYERS).toString());
      }
    }
    return encodeWith(contents, format, width, height, charset, eccPercent, layers);
  }

  private static BitMatrix encodeWith(String contents,
                                                  com.google.zxing.BarcodeFormat format,
                                                  int width,
                                                  int height,
                                                  Charset charset,
                                                  int eccPercent,
                                                  int layers) {
    if (format != BarcodeFormat.AZTEC) {
      throw new IllegalArgumentException("Can only encode AZTEC, but got " + format);
    }

    AztecCode aztec = Encoder.encode(contents, eccPercent, layers, charset);

    return renderMatrix(aztec, width, height);
  }

  // Scales the code's matrix by a whole factor and centres it in the requested size.
  private static BitMatrix renderMatrix(AztecCode code, int width, int height) {
    BitMatrix input = code.getMatrix();
    // A null matrix has no size to scale from, so it is reported as an illegal state rather than
    // producing an empty image.
    if (input == null) {
      throw new IllegalStateException();
    }

    int inputWidth = input.getWidth();
    int inputHeight = input.getHeight();
    // The output is never smaller than the code, which keeps multiple at 1 or more; a 10x10
    // request for a 15x15 code gives a 15x15 output with no padding.
    int outputWidth = Math.max(width, inputWidth);
    int outputHeight = Math.max(height, inputHeight);

    // One factor for both axes keeps modules square. For a 15x15 code and a 100x80 request, min(6,
    // 5) = 5, so the code covers 75x75, leftPadding is 12 and topPadding is 2; an odd leftover
    // pixel falls on the right or bottom.
    int multiple = Math.min(outputWidth / inputWidth, outputHeight / inputHeight);
    int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
    int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

    BitMatrix output = new BitMatrix(outputWidth, outputHeight);

    // Each set module becomes a multiple-by-multiple block at its offset position; unset modules
    // stay clear in the new matrix.
    for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
      for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
        if (input.get(inputX, inputY)) {
          output.setRegion(outputX, outputY, multiple, multiple);
        }
      }
    }
    return output;
  }

}
