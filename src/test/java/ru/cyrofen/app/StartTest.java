/*
 * Checks two launches in Robolectric. On the first, the welcome shows and camera, microphone and
 * notification permissions are asked in one request, in this order. On the second, after two
 * windows were added through settings and the screens destroyed, those windows come back.
 */
package ru.cyrofen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        Ui.stopAll();
    }

    @Test
    public void freshStartWelcomesAndRestartRestoresWindows() {
        MainActivity activity = Ui.start();
        assertTrue(Ui.welcomeShown(activity));
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        Ui.addWindow(activity, "Telegram");
        Ui.addWindow(activity, "WhatsApp");
        // Destroying every started screen stands in for closing the app, so the next Ui.start
        // begins with a new activity.
        Ui.stopAll();

        MainActivity again = Ui.start();
        // The bar lists service windows in the order they were added, then the QR-scan and
        // settings buttons.
        assertEquals(Arrays.asList("Telegram", "WhatsApp", "Сканировать QR", "Настройки"), Ui.bar(again));
        assertFalse(Ui.welcomeShown(again));
        assertEquals("https://web.whatsapp.com/", Ui.url(Ui.visible(again)));
        assertTrue(Ui.bar(again, "WhatsApp").isSelected());
    }
}
