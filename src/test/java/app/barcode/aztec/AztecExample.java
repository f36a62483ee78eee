package app.barcode.aztec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import org.junit.Test;

/** Example: encodes a text and prints the Aztec code as text art. Run: mvn -B test -Dtest=AztecExample */
public class AztecExample {
    @Test
    public void printsAnAztecCode() {
        BitMatrix code = new AztecWriter().encode("Hello, Aztec!", BarcodeFormat.AZTEC, 24, 24, null);
        for (int y = 0; y < code.getHeight(); y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < code.getWidth(); x++) {
                row.append(code.get(x, y) ? "##" : "  ");
            }
            System.out.println(row);
        }
    }
}
