/*
 * Checks AztecWriter against ZXing's Encoder: the charset, error-correction and layers hints must
 * give the same matrix as the matching Encoder call, a larger requested size must scale the symbol
 * by a whole factor and centre it, and any format but AZTEC must be refused.
 */
package app.barcode.aztec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.aztec.encoder.Encoder;
import com.google.zxing.common.BitMatrix;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.Test;

public class AztecWriterTest {
    private final AztecWriter writer = new AztecWriter();

    @Test
    public void readsCharsetErrorCorrectionAndLayersHints() {
        String text = "Grüße"; // 15 modules by default, 19 only in UTF-8 with 90% ECC, 23 in 3 layers
        // With width and height 0 the result must equal the unscaled Encoder matrix; 0 layers is
        // ZXing's automatic choice.
        assertEquals(Encoder.encode(text.getBytes(StandardCharsets.UTF_8), 90, 0).getMatrix(),
                writer.encode(text, BarcodeFormat.AZTEC, 0, 0,
                        Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.ERROR_CORRECTION, 90)));
        // The layers hint arrives as the string "-3" and must match Encoder's compact three-layer
        // symbol at 33 percent, the correction this test expects when no correction hint is given.
        assertEquals(Encoder.encode(text, 33, -3).getMatrix(),
                writer.encode(text, BarcodeFormat.AZTEC, 0, 0, Map.of(EncodeHintType.AZTEC_LAYERS, "-3")));
    }

    @Test
    public void scalesByAWholeFactorAndCentresInTheLeftOverSpace() {
        BitMatrix code = Encoder.encode("Aztec", 33, 0).getMatrix();
        assertEquals(15, code.getWidth());
        // 15 modules in 100x80: x5 (75x75), 25 and 5 cells over: 12 left, 2 on top.
        BitMatrix expected = new BitMatrix(100, 80);
        for (int y = 0; y < 15; y++) {
            for (int x = 0; x < 15; x++) {
                if (code.get(x, y)) {
                    // Each dark module becomes a 5x5 block, offset by the 12 and 2 cells of
                    // margin.
                    expected.setRegion(12 + 5 * x, 2 + 5 * y, 5, 5);
                }
            }
        }
        assertEquals(expected, writer.encode("Aztec", BarcodeFormat.AZTEC, 100, 80, null));
    }

    @Test
    public void refusesEveryOtherFormat() {
        for (BarcodeFormat format : BarcodeFormat.values()) {
            // Every BarcodeFormat constant other than AZTEC is tried with the same valid text and
            // size.
            if (format != BarcodeFormat.AZTEC) {
                assertThrows(IllegalArgumentException.class,
                        () -> writer.encode("Aztec", format, 100, 100, null));
            }
        }
    }
}
