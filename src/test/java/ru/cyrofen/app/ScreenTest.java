/*
 * Robolectric tests of the main screen, driven through the Ui helper: windows and the bottom bar,
 * one-window mode, per-page WebView setup, notifications, mail filters and sign-out. Each test
 * starts its own activity, and tearDown stops them all. Tests that check a restart call Ui.stopAll
 * and Ui.start again, so they depend on state the app keeps between starts.
 */
package ru.cyrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Окна, режим одного окна, страницы, уведомления, фильтр почты и выход. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @After
    public void tearDown() {
        Ui.stopAll();
    }

    @Test
    public void windowsAddSwitchCloseAndSurviveRestart() {
        MainActivity activity = Ui.start();
        Ui.addWindow(activity, "Telegram");
        Ui.addWindow(activity, "Telegram");
        // A second window of the same service gets the suffix 2, and the bar ends with the scanner
        // and settings buttons.
        assertEquals(Arrays.asList("Telegram", "Telegram 2", "Сканировать QR", "Настройки"), Ui.bar(activity));

        Ui.bar(activity, "Telegram").performClick();
        List<WebView> windows = Ui.windows(activity);
        // Only the chosen window is VISIBLE and the other is GONE; selection on the bar follows
        // the same choice.
        assertEquals(View.VISIBLE, windows.get(0).getVisibility());
        assertEquals(View.GONE, windows.get(1).getVisibility());
        assertTrue(Ui.bar(activity, "Telegram").isSelected());
        assertFalse(Ui.bar(activity, "Telegram 2").isSelected());

        Ui.clickInRow(Ui.dialog(), "Telegram 2", "Закрыть");
        assertEquals(Arrays.asList("Telegram", "Сканировать QR", "Настройки"), Ui.bar(activity));

        for (int i = 0; i < 11; i++) Ui.addWindow(activity, "VK");
        // One window plus eleven more makes twelve. The bar then holds 14 entries: the 12 windows
        // and the two fixed buttons.
        assertEquals(14, Ui.bar(activity).size());
        Ui.addWindow(activity, "MAX");
        // A thirteenth window is refused with a toast, and the bar stays at 14.
        assertEquals("Максимум 12 окон", ShadowToast.getTextOfLatestToast());
        assertEquals(14, Ui.bar(activity).size());

        // The first twelve bar entries are all the windows, so closing them leaves none and brings
        // up the welcome screen.
        for (String name : Ui.bar(activity).subList(0, 12)) Ui.clickInRow(Ui.dialog(), name, "Закрыть");
        assertTrue(Ui.welcomeShown(activity));
        Ui.stopAll();

        // Окон нет — запуск открывает сервисы, которыми уже пользовались.
        MainActivity again = Ui.start();
        // The twelve windows covered two services, and the restart opens one window for each,
        // showing the first.
        assertEquals(Arrays.asList("Telegram", "VK", "Сканировать QR", "Настройки"), Ui.bar(again));
        assertEquals("https://web.telegram.org/a/", Ui.url(Ui.visible(again)));
    }

    @Test
    public void oneWindowModeShowsUsedServicesAndRemembersTheChoice() {
        MainActivity activity = Ui.start();
        Ui.addWindow(activity, "Telegram");
        Ui.addWindow(activity, "VK");
        // Switching this option off turns on one-window mode: a single WebView shows the last
        // added service, while the bar keeps an entry for each service used.
        Ui.click(Ui.dialog(), "Несколько окон одновременно");

        assertEquals(1, Ui.windows(activity).size());
        assertEquals("https://vk.com/im", Ui.url(Ui.visible(activity)));
        assertEquals(Arrays.asList("Telegram", "VK", "Сканировать QR", "Настройки"), Ui.bar(activity));
        // Choosing another service loads it in that same single window.
        Ui.bar(activity, "Telegram").performClick();
        Ui.idle();
        assertEquals("https://web.telegram.org/a/", Ui.url(Ui.visible(activity)));
        Ui.stopAll();

        MainActivity again = Ui.start();
        // After a restart both the mode and the last chosen service come back.
        assertEquals(1, Ui.windows(again).size());
        assertEquals("https://web.telegram.org/a/", Ui.url(Ui.visible(again)));
        assertTrue(Ui.bar(again, "Telegram").isSelected());
    }

    @Test
    public void pagesGetTheirAgentShimExternalLinksAndPopups() {
        MainActivity activity = Ui.start();
        Ui.addWindow(activity, "Telegram");
        Ui.addWindow(activity, "VK");
        WebView telegram = Ui.windows(activity).get(0);
        WebView vk = Ui.windows(activity).get(1);
        // Each service gets its own user agent: one contains the fixed version string checked
        // here, and the other has neither the ; wv marker nor that version.
        assertTrue(telegram.getSettings().getUserAgentString().contains("Chrome/120.0.0.0 Mobile"));
        assertFalse(vk.getSettings().getUserAgentString().contains("; wv"));
        assertFalse(vk.getSettings().getUserAgentString().contains("Chrome/120"));

        WebViewClient client = shadowOf(vk).getWebViewClient();
        // Starting a page injects a script that calls the CyroFenNotify.notify bridge.
        client.onPageStarted(vk, "https://vk.com/im", null);
        assertTrue(shadowOf(vk).getLastEvaluatedJavascript().contains("CyroFenNotify.notify"));

        // A link on the same site stays in the WebView (false). Another scheme is consumed (true)
        // and sent out as an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(vk, request("https://vk.com/feed")));
        assertTrue(client.shouldOverrideUrlLoading(vk, request("tg:resolve?domain=example")));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("tg:resolve?domain=example", external.getDataString());

        // Камеру и микрофон страница получает только с согласия пользователя.
        String[] answer = {null};
        PermissionRequest camera = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://vk.com/"); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer[0] = resources[0]; }
            @Override public void deny() { answer[0] = "deny"; }
        };
        shadowOf(vk).getWebChromeClient().onPermissionRequest(camera);
        Ui.idle();
        // Nothing is answered until the user replies in the dialog. The negative button denies; a
        // second request accepted with the positive button grants exactly the requested resource.
        assertNull(answer[0]);
        Ui.dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("deny", answer[0]);
        shadowOf(vk).getWebChromeClient().onPermissionRequest(camera);
        Ui.idle();
        Ui.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, answer[0]);

        // The transport carries the popup WebView back to the page. onCreateWindow must show a
        // dialog and fill the transport, and back then closes that popup.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, vk.new WebViewTransport());
        shadowOf(vk).getWebChromeClient().onCreateWindow(vk, false, true, message);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertNotNull(((WebView.WebViewTransport) message.obj).getWebView());
        activity.onBackPressed();
        Ui.idle();
        assertFalse(popup.isShowing());
    }

    /**
     * A main-frame GET made with a user gesture, which is all that shouldOverrideUrlLoading reads
     * here.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void notificationsRespectFiltersAndOpenTheirWindow() throws Exception {
        MainActivity activity = Ui.start();
        Ui.addWindow(activity, "Telegram");
        Ui.addWindow(activity, "VK");
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Ui.notify(Ui.windows(activity).get(0), "Анна", "Привет");
        Ui.notify(Ui.windows(activity).get(0), "Анна", "Повтор");          // чаще 400 мс — отброшено
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Анна", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Привет", posted.get(0).extras.getString(Notification.EXTRA_TEXT));

        // Нажатие открывает окно своего уведомления, даже когда после него пришло другое.
        Thread.sleep(450);
        // The 450 ms pause passes the 400 ms throttle. The tap uses the first notification's saved
        // intent and must open its own window, even though a later notification came from the
        // other window.
        Ui.notify(Ui.windows(activity).get(1), "Борис", "Из VK");
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        Ui.deliver(activity, shadowOf(posted.get(0).contentIntent).getSavedIntent());
        assertEquals("https://web.telegram.org/a/", Ui.url(Ui.visible(activity)));

        // The quiet word is lowercase, yet it silences a title that starts with it capitalized, so
        // no third notification is posted.
        Ui.click(Ui.settings(activity), "Тихие чаты");
        Ui.type(Ui.dialog(), "спам");
        Ui.dialogButton(AlertDialog.BUTTON_POSITIVE);
        Thread.sleep(450);
        Ui.notify(Ui.windows(activity).get(1), "Спам-рассылка", "Купите");
        assertEquals(2, shadowOf(manager).getAllNotifications().size());

        // Turning notifications off suppresses all later ones, so the count stays at 2.
        Ui.click(Ui.settings(activity), "Показывать уведомления");
        Thread.sleep(450);
        Ui.notify(Ui.windows(activity).get(1), "Борис", "Ещё");
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void mailFilterTurnsIntoSearchAddresses() {
        MainActivity activity = Ui.start();
        Ui.addWindow(activity, "Gmail");
        Ui.addWindow(activity, "Mail.ru");
        WebView gmail = Ui.windows(activity).get(0);
        WebView mailru = Ui.windows(activity).get(1);

        // Item 2 takes a comma-separated list of senders. Each address becomes a from term, and
        // the terms are joined with OR and percent-encoded: : as %3A, @ as %40, space as %20. The
        // second service also wraps each address in quotes (%22).
        chooseMail(activity, 2, "a@x.ru, b@y.ru");
        assertEquals("https://mail.google.com/mail/u/0/#search/from%3Aa%40x.ru%20OR%20from%3Ab%40y.ru", Ui.url(gmail));
        assertEquals("https://e.mail.ru/search/?q=from%3A%22a%40x.ru%22%20OR%20from%3A%22b%40y.ru%22", Ui.url(mailru));

        // Item 1 becomes a label search on one service and a quoted search under a keyword of its
        // own on the other.
        chooseMail(activity, 1, "Work");
        assertEquals("https://mail.google.com/mail/u/0/#search/label%3AWork", Ui.url(gmail));
        assertEquals("https://e.mail.ru/search/?q=%D0%BF%D0%B0%D0%BF%D0%BA%D0%B0%3A%22Work%22", Ui.url(mailru));

        // Item 0 needs no input and sends both windows back to their inbox pages.
        chooseMail(activity, 0, null);
        assertEquals("https://mail.google.com/mail/u/0/#inbox", Ui.url(gmail));
        assertEquals("https://e.mail.ru/inbox/", Ui.url(mailru));
    }

    /**
     * Items 1 and 2 open an input dialog that must be filled and confirmed; a null value skips
     * that step for item 0.
     */
    private static void chooseMail(MainActivity activity, int item, String value) {
        Ui.click(Ui.settings(activity), "Показывать:");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Ui.idle();
        if (value == null) return;
        Ui.type(Ui.dialog(), value);
        Ui.dialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void signOutClearsCookiesAndReloadsWindows() {
        MainActivity activity = Ui.start();
        Ui.addWindow(activity, "Telegram");
        WebView telegram = Ui.visible(activity);
        telegram.loadUrl("https://web.telegram.org/a/#777");
        CookieManager.getInstance().setCookie("https://web.telegram.org/a/", "stel=1");

        // Sign-out is picked in another service's row, yet the first window's cookie is cleared
        // too. That window reloads its start address without the fragment and has its cache
        // cleared.
        Ui.clickInRow(Ui.settings(activity), "VK", "Выйти");
        Ui.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertNull(CookieManager.getInstance().getCookie("https://web.telegram.org/a/"));
        assertEquals("https://web.telegram.org/a/", Ui.url(telegram));
        assertTrue(shadowOf(telegram).wasClearCacheCalled());
    }
}
