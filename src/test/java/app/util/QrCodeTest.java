/*
 * Renders text as a QR bitmap with AppUtils and reads it back with the ZXing reader, so each test
 * shows the image holds exactly the text given. Robolectric's native graphics mode is needed for
 * the bitmap to carry real drawn pixels.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valsavo.launcher.TvTestBase;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeTest extends TvTestBase {

    private static String decode(String text) throws Exception {
        Bitmap bitmap = AppUtils.createQrBitmap(text, 300);
        // The ARGB pixel array feeds RGBLuminanceSource, and HybridBinarizer turns it into the
        // black-and-white matrix the reader decodes.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void wifiPayloadWithSpecialCharactersDecodesBack() throws Exception {
        String payload = AppUtils.buildWifiQrPayload("Casa \"Sol\";1", "pa:ss,wo\\rd", "wpa");
        // Quote, semicolon, colon, comma and backslash in the name and password are each escaped
        // with a backslash. The security type is upper-cased to WPA.
        assertEquals("WIFI:T:WPA;S:Casa \\\"Sol\\\"\\;1;P:pa\\:ss\\,wo\\\\rd;;", payload);
        assertEquals(payload, decode(payload));
    }

    @Test
    public void urlAndUtf8TextDecodeBack() throws Exception {
        assertEquals("http://192.168.1.20:8080", decode("http://192.168.1.20:8080"));
        assertEquals("Добро пожаловать · ようこそ", decode("Добро пожаловать · ようこそ"));
        assertEquals("12345678901234567890", decode("12345678901234567890"));
        assertEquals("HELLO WORLD 42", decode("HELLO WORLD 42"));
    }

    @Test
    public void emptyTextGivesNoBitmap() {
        // Empty text yields null rather than a blank image.
        assertNull(AppUtils.createQrBitmap("", 300));
    }
}
