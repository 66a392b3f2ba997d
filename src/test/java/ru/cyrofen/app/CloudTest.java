/*
 * Robolectric tests that drive the settings screen against a local CloudServer stub. They check
 * profile sign-in, settings sync in both directions, moving sign-in cookies and the update offer.
 * setUp writes a version file and points CloudSync at the stub through the cyrofen.server
 * property. tearDown stops the activities and the stub, then points the property away from the
 * stopped stub.
 */
package ru.cyrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.CloudServer;

/** Профиль, синхронизация, перенос входа и обновление — с сервером-заменой из stubs/. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    private File version;
    private CloudServer server;

    @Before
    public void setUp() throws IOException {
        version = File.createTempFile("version", ".json");
        writeVersion(21);
        // port() gives the port the stub listens on, and the property uses it so that every
        // CloudSync call in the app reaches the stub.
        server = new CloudServer(0, version.toPath());
        System.setProperty("cyrofen.server", "http://127.0.0.1:" + server.port());
    }

    @After
    public void tearDown() {
        Ui.stopAll();
        server.stop();
        System.setProperty("cyrofen.server", "http://127.0.0.1:9");
        version.delete();
    }

    private void writeVersion(int code) throws IOException {
        // For code 22 this writes version "1.22" and a download url that is relative to the server
        // address.
        Files.write(version.toPath(), ("{\"android\":{\"code\":" + code + ",\"version\":\"1." + code
                + "\",\"url\":\"/CyroFen.apk\",\"file\":\"CyroFen.apk\"}}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The first two EditText fields of the settings view take the email and then the password.
     */
    private static void signIn(MainActivity activity, String email, String password) {
        View settings = Ui.settings(activity);
        Ui.all(settings, EditText.class).get(0).setText(email);
        Ui.all(settings, EditText.class).get(1).setText(password);
        Ui.click(settings, "Войти");
    }

    @Test
    public void profileKeepsSettingsForTheSameEmailAndPassword() throws Exception {
        // The test computes the same key the app must use for this email and password, so it can
        // read the server copy directly.
        String hash = CloudSync.hash("me@cyrofen.ru", "secret");
        MainActivity activity = Ui.start();
        // An email without @ and an empty password are each refused with the same toast.
        signIn(activity, "me-cyrofen.ru", "secret");
        assertEquals("Введите почту и пароль профиля", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        signIn(activity, "me@cyrofen.ru", "");
        assertEquals("Введите почту и пароль профиля", ShadowToast.getTextOfLatestToast());

        Ui.addWindow(activity, "Telegram");
        Ui.addWindow(activity, "Gmail");
        Ui.click(Ui.settings(activity), "Показывать:");
        // Menu item 1 asks for a label name, here Work, which later travels with the settings.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Ui.type(Ui.dialog(), "Work");
        Ui.dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Before sign-in the server holds nothing for this key, so the two panes seen next were
        // uploaded by the sign-in itself.
        assertNull(CloudSync.pull(hash));
        signIn(activity, "me@cyrofen.ru", "secret");
        Ui.await(() -> "Профиль подключён".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, CloudSync.pull(hash).getJSONObject("settings").getJSONArray("panes").length());
        Ui.stopAll();

        // Clearing the app preferences acts like a fresh install: the new activity shows the
        // welcome screen until sign-in pulls the saved settings.
        activity.getSharedPreferences("cyrofen", Context.MODE_PRIVATE).edit().clear().commit();
        MainActivity fresh = Ui.start();
        assertTrue(Ui.welcomeShown(fresh));
        signIn(fresh, "me@cyrofen.ru", "secret");
        // Four bar entries means the two restored windows plus the scanner and settings buttons.
        // The mail window then opens the saved label search, so the filter came back too.
        Ui.await(() -> Ui.bar(fresh).size() == 4);
        assertEquals(Arrays.asList("Telegram", "Gmail", "Сканировать QR", "Настройки"), Ui.bar(fresh));
        Ui.bar(fresh, "Gmail").performClick();
        Ui.idle();
        assertEquals("https://mail.google.com/mail/u/0/#search/label%3AWork", Ui.url(Ui.visible(fresh)));
    }

    @Test
    public void syncTakesTheNewerSide() throws Exception {
        String hash = CloudSync.hash("me@cyrofen.ru", "secret");
        MainActivity activity = Ui.start();
        Ui.addWindow(activity, "Telegram");
        signIn(activity, "me@cyrofen.ru", "secret");
        Ui.await(() -> "Профиль подключён".equals(ShadowToast.getTextOfLatestToast()));

        // С другого устройства пришли более новые настройки — применяем их.
        JSONObject newer = new JSONObject("{\"settings\":{\"panes\":[{\"id\":\"vk-1\",\"service\":\"vk\",\"name\":\"VK\"}]}}")
                .put("updatedAt", System.currentTimeMillis() + 60_000);
        // This server copy carries updatedAt one minute ahead of now. It is therefore newer than
        // the local settings, and the next sync replaces the open windows with its single pane.
        CloudSync.push(hash, newer);
        Ui.click(Ui.settings(activity), "Синхронизировать");
        Ui.await(() -> Ui.bar(activity).contains("VK") && !Ui.bar(activity).contains("Telegram"));

        // На сервере более старые — отправляем свои.
        CloudSync.push(hash, new JSONObject("{\"settings\":{\"panes\":[]}}").put("updatedAt", 1));
        // With updatedAt 1 the server copy is older than the local one, so this sync uploads the
        // local settings; the wait ends once the server timestamp has moved past 1.
        Ui.click(Ui.settings(activity), "Синхронизировать");
        Ui.await(() -> {
            try { return CloudSync.pull(hash).optLong("updatedAt") > 1; } catch (Exception e) { return false; }
        });
        assertEquals("vk", CloudSync.pull(hash).getJSONObject("settings").getJSONArray("panes")
                .getJSONObject(0).getString("service"));
        assertEquals(Arrays.asList("VK", "Сканировать QR", "Настройки"), Ui.bar(activity));
    }

    @Test
    public void loginTransferMovesCookiesOfOpenWindows() throws Exception {
        MainActivity activity = Ui.start();
        Ui.addWindow(activity, "Telegram");
        Ui.click(Ui.settings(activity), "Отправить вход");
        // Both transfer buttons need a connected profile; without one they only show this toast.
        assertEquals("Сначала подключите профиль", ShadowToast.getTextOfLatestToast());
        Ui.click(Ui.settings(activity), "Загрузить вход");
        assertEquals("Сначала подключите профиль", ShadowToast.getTextOfLatestToast());

        signIn(activity, "me@cyrofen.ru", "secret");
        Ui.await(() -> "Профиль подключён".equals(ShadowToast.getTextOfLatestToast()));
        CookieManager cookies = CookieManager.getInstance();
        // The cookie belongs to the open window's address. Sending uploads it, clearing removes it
        // locally, and loading must restore the exact same value.
        cookies.setCookie("https://web.telegram.org/a/", "stel_token=abc");
        Ui.click(Ui.settings(activity), "Отправить вход");
        Ui.await(() -> "Вход отправлен".equals(ShadowToast.getTextOfLatestToast()));

        cookies.removeAllCookies(null);
        assertNull(cookies.getCookie("https://web.telegram.org/a/"));
        Ui.click(Ui.settings(activity), "Загрузить вход");
        Ui.await(() -> "Вход загружен".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("stel_token=abc", cookies.getCookie("https://web.telegram.org/a/"));
    }

    @Test
    public void updateIsOfferedOnlyForANewerVersion() throws Exception {
        Ui.start();
        // The pause gives the start-up version check time to run before the test asserts that code
        // 21 brings no dialog.
        Thread.sleep(500);
        Ui.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Ui.stopAll();

        // With code 22 the next start offers the update. Accepting it queues exactly one download,
        // whose URI is the relative url joined to the server address.
        writeVersion(22);
        Ui.start();
        Ui.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Обновление CyroFen", shadowOf(dialog).getTitle());
        Ui.dialogButton(AlertDialog.BUTTON_POSITIVE);
        DownloadManager downloads = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("http://127.0.0.1:" + server.port() + "/CyroFen.apk",
                shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }
}
