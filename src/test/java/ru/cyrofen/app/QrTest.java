/*
 * Robolectric tests of the scanner button. A Camera shadow remembers the camera the scanner
 * opened. frame() builds NV21 preview buffers holding a QR code drawn by ZXing, and
 * invokePreviewCallback feeds them to the scanner. The tests cover an https address, another URI
 * scheme, plain text and a frame without a code, including whether the dialog closes and the
 * camera is released.
 */
package ru.cyrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/** Кнопка камеры на панели: кадры превью (NV21) подаются через ShadowCamera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QrTest.OpenedCamera.class)
public class QrTest {

    /** ShadowCamera, запоминающая открытую сканером камеру. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        /**
         * The field is static so the test can reach a camera opened inside the app; each open()
         * replaces it.
         */
        static Camera last;

        @Implementation
        protected static Camera open() {
            // The no-argument open used by the scanner is sent to camera 0, and the result is
            // kept.
            last = ShadowCamera.open(0);
            return last;
        }
    }

    @After
    public void tearDown() {
        Ui.stopAll();
    }

    private static Camera scan(MainActivity activity) {
        // The click opens the scanner. After the looper has run, last holds the camera that the
        // scanner opened.
        Ui.bar(activity, "Сканировать QR").performClick();
        Ui.idle();
        return OpenedCamera.last;
    }

    /** Кадр превью в NV21: яркость из QR-кода, нарисованного ZXing, цветность нейтральная. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds width×height luma bytes plus half as many chroma bytes: for 640×480 that is
        // 307200 + 153600 = 460800.
        byte[] data = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma. The luma plane is then overwritten with 255, so a frame without
        // text is plain white.
        Arrays.fill(data, (byte) 128);
        Arrays.fill(data, 0, size.width * size.height, (byte) 255);
        if (text != null) {
            // The code is drawn as a square as large as the shorter side, 480×480 at 640×480, in
            // the top-left corner.
            int side = Math.min(size.width, size.height);
            // The UTF-8 hint lets Cyrillic text survive both the encoding here and the scanner's
            // decode.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            for (int y = 0; y < side; y++) {
                // Dark modules become luma 0. Rows are stored one after another, so row y starts
                // at index y×width.
                for (int x = 0; x < side; x++) if (code.get(x, y)) data[y * size.width + x] = 0;
            }
        }
        return data;
    }

    @Test
    public void httpsCodeOpensInTheActiveWindow() throws Exception {
        MainActivity activity = Ui.start();
        Ui.addWindow(activity, "Telegram");
        Camera camera = scan(activity);
        Dialog scanner = ShadowDialog.getLatestDialog();
        assertTrue(scanner.isShowing());

        // A decoded https address loads in the visible window, and the scanner then closes and
        // releases the camera.
        shadowOf(camera).invokePreviewCallback(frame(camera, "https://web.telegram.org/a/#login"));
        Ui.idle();
        assertEquals("https://web.telegram.org/a/#login", Ui.url(Ui.visible(activity)));
        assertFalse(scanner.isShowing());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void otherSchemesOpenAppsTextIsShownEmptyFrameKeepsScanning() throws Exception {
        MainActivity activity = Ui.start();
        shadowOf(activity).clearNextStartedActivities();       // запрос разрешений при старте
        Camera camera = scan(activity);
        Dialog scanner = ShadowDialog.getLatestDialog();
        // A blank frame must leave the dialog open and the camera held, and start nothing, so
        // scanning goes on.
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        Ui.idle();
        assertTrue(scanner.isShowing());
        assertFalse(shadowOf(camera).isReleased());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A non-http scheme is handed to another app as an ACTION_VIEW intent.
        shadowOf(camera).invokePreviewCallback(frame(camera, "tg:resolve?domain=example"));
        Ui.idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("tg:resolve?domain=example", intent.getDataString());

        // The last decode released the camera, so this scan opens a new one. Text that is not a
        // URI is shown in a dialog titled QR-код.
        camera = scan(activity);
        shadowOf(camera).invokePreviewCallback(frame(camera, "Привет из QR"));
        Ui.idle();
        assertEquals("QR-код", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("Привет из QR", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
