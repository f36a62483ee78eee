/*
 * Turns a string into an Aztec barcode bitmap using ZXing's Aztec encoder. encode reads optional
 * hints for character set, error-correction percentage and layer count. It falls back to the
 * encoder's defaults and ISO-8859-1 for any hint that is absent. encodeAztec then checks the
 * format, encodes the bytes and passes the module matrix to renderMatrix. renderMatrix scales the
 * matrix by a whole factor and centres it on a grid at least as large as requested.
 */
package app.barcode.aztec;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import app.barcode.BarcodeWriter;
import com.google.zxing.EncodeHintType;

import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.aztec.encoder.Encoder;

import com.google.zxing.common.BitMatrix;

/**
 * Has no fields and does all its work in static helpers, so one instance can serve any number of
 * calls.
 */
public final class AztecWriter implements BarcodeWriter {

  private static BitMatrix encodeAztec(String contents,
                                       BarcodeFormat format,
                                       int width,
                                       int height,
                                       Charset charset,
                                       int eccPercent,
                                       int layers) {
    // The format is checked before any encoding, so a wrong format fails with no work done.
    if (format != BarcodeFormat.AZTEC) {
      throw new IllegalArgumentException("Can only encode AZTEC, but got " + format);
    }
    // Content becomes bytes in the chosen charset first; String.getBytes replaces characters the
    // charset cannot map rather than rejecting them.
    AztecCode aztec = Encoder.encode(contents.getBytes(charset), eccPercent, layers);
    return renderMatrix(aztec, width, height);
  }

  private static BitMatrix renderMatrix(AztecCode aztec, int width, int height) {
    BitMatrix matrix = aztec.getMatrix();
    if (matrix == null) {
      throw new IllegalStateException();
    }
    int codeWidth = matrix.getWidth();
    int codeHeight = matrix.getHeight();
    // The output never shrinks below the code itself: a 10x10 request for a 23-module code yields
    // 23x23 at scale 1, so multiple is never zero.
    int outputWidth = Math.max(width, codeWidth);
    int outputHeight = Math.max(height, codeHeight);

    // Integer scale, so modules stay square. Example: a 23-module code in 100x80 gives min(4, 3) =
    // 3, with 31 and 11 cells left over.
    int multiple = Math.min(outputWidth / codeWidth, outputHeight / codeHeight);
    // Leftover space is split evenly for centring; from 31 left over, the left padding is 15 and 16
    // remain on the right.
    int leftPadding = (outputWidth - (codeWidth * multiple)) / 2;
    int topPadding = (outputHeight - (codeHeight * multiple)) / 2;

    // A new BitMatrix starts all clear, so only dark modules are written and the padding stays
    // blank.
    BitMatrix output = new BitMatrix(outputWidth, outputHeight);

    // Each source module becomes a multiple-by-multiple block whose corner advances by multiple
    // per step; with scale 3 and top padding 4, source row 2 starts at output row 10.
    for (int inputY = 0, outputY = topPadding; inputY < codeHeight; inputY++, outputY += multiple) {
      // Write the contents of this row of the barcode
      for (int inputX = 0, outputX = leftPadding; inputX < codeWidth; inputX++, outputX += multiple) {
        if (matrix.get(inputX, inputY)) {
          output.setRegion(outputX, outputY, multiple, multiple);
        }
      }
    }
    return output;
  }

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height,
                          Map<EncodeHintType, ?> hints) {
    // Defaults hold when hints is null or lacks a key. Present values are read through toString,
    // so a hint may be a String or a number. A bad charset name or non-numeric text throws here.
    int eccPercent = Encoder.DEFAULT_EC_PERCENT;
    int layers = Encoder.DEFAULT_AZTEC_LAYERS;
    Charset charset = StandardCharsets.ISO_8859_1;
    if (hints != null) {
      if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
        charset = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
      }
      if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
        eccPercent = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
      }
      if (hints.containsKey(EncodeHintType.AZTEC_LAYERS)) {
        layers = Integer.parseInt(hints.get(EncodeHintType.AZTEC_LAYERS).toString());
      }
    }
    return encodeAztec(contents, format, width, height, charset, eccPercent, layers);
  }
}
