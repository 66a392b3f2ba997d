/*
 * Runs several web messaging and mail clients in one activity, one WebView per open window, with a
 * strip of shortcut buttons that decides which WebView is visible. The window list, enabled
 * services, mode, mail filters and notification rules live in SharedPreferences; activate creates
 * a window's WebView on first use, hides the others and reapplies the local SOCKS5 proxy while the
 * tunnel is alive. Each page gets a JavaScript shim that sends its notifications through a bridge
 * into postNotification. Settings and, on request, cookies go to and from a cloud profile through
 * CloudSync on worker threads, which hand results back to the main thread through the ui Handler.
 */
package ru.cyrofen.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CyroFen — веб-клиенты мессенджеров и почты в одном окне.
 *
 * Каждое окно — отдельный WebView; трафик вкладок идёт через локальный
 * SOCKS5-туннель, когда он поднят.
 */
public class MainActivity extends Activity {

    /**
     * Fixed description of one supported web client: the id stored in prefs and panes, the display
     * name, the start URL and the drawable used for its nav button.
     */
    private static final class Service {
        final String id, name, url; final int icon;
        Service(String id, String name, String url, int icon) {
            this.id = id; this.name = name; this.url = url; this.icon = icon;
        }
    }

    /**
     * One open window. id is unique within panes and is the key into views and buttons; service
     * holds a Service id; name is only a display label.
     */
    private static final class Pane {
        final String id; final String service; String name;
        Pane(String id, String service, String name) {
            this.id = id; this.service = service; this.name = name;
        }
    }

    /**
     * findService searches this array linearly, and the settings dialog lists its rows in this
     * order. Only ids found here are accepted from prefs, remote payloads, intents and cookie
     * imports.
     */
    private static final Service[] SERVICES = new Service[] {
            new Service("telegram", "Telegram", "https://web.telegram.org/a/", R.drawable.ic_telegram),
            new Service("whatsapp", "WhatsApp", "https://web.whatsapp.com/",   R.drawable.ic_whatsapp),
            new Service("max",      "MAX",      "https://web.max.ru/",         R.drawable.ic_max),
            new Service("express",  "eXpress",  "https://corp.express/",       R.drawable.ic_express),
            new Service("vk",       "VK",       "https://vk.com/im",           R.drawable.ic_vk),
            new Service("mailru",   "Mail.ru",  "https://e.mail.ru/inbox/",    R.drawable.ic_mailru),
            new Service("gmail",    "Gmail",    "https://mail.google.com/mail/u/0/#inbox", R.drawable.ic_gmail)
    };

    private static final String CHANNEL_ID = "cyrofen";
    /**
     * Request code passed to requestPermissions when asking for the missing runtime permissions.
     */
    private static final int PERMISSIONS_REQUEST = 11;
    /**
     * Name of the single SharedPreferences file behind every key used here: enabled, panes,
     * single, multi, last, used_services, the mail_ and notify_ keys, and the uni_ profile keys.
     */
    private static final String PREFS = "cyrofen";
    // Версия APK для автообновления.
    private static final int VERSION_CODE = 21;
    // Подменяет Notification и showNotification страницы и пересылает уведомления в CyroFenNotify.
    private static final String NOTIFY_SHIM =
            "(function(){if(window.__uniNotifyInstalled)return;window.__uniNotifyInstalled=true;" +
                    "var emit=function(t,o){var s=o||{};try{CyroFenNotify.notify(String(t==null?'':t)," +
                    "String(s.body==null?'':s.body));}catch(e){}};" +
                    "function N(t,o){var s=o||{};this.title=String(t==null?'':t);" +
                    "this.body=String(s.body==null?'':s.body);this.tag=String(s.tag==null?'':s.tag);" +
                    "emit(this.title,s);var self=this;setTimeout(function(){" +
                    "if(typeof self.onshow==='function')self.onshow();},0);}" +
                    "N.permission='granted';N.requestPermission=function(cb){" +
                    "if(typeof cb==='function')cb('granted');return Promise.resolve('granted');};" +
                    "try{Object.defineProperty(window,'Notification',{configurable:true,writable:true,value:N});}" +
                    "catch(e){window.Notification=N;}" +
                    "try{var p=ServiceWorkerRegistration.prototype;if(p&&!p.__uniNotify){p.__uniNotify=true;" +
                    "p.showNotification=function(t,o){emit(t,o);return Promise.resolve();};}}catch(e){}})()";

    private SharedPreferences prefs;
    private NotificationManager notificationManager;

    /**
     * WebViews keyed by pane id in multi mode, or by bare service id in single mode. Entries are
     * created lazily by activate and destroyed on pane removal, mode switch, remote apply and
     * onDestroy; the LinkedHashMap keeps creation order.
     */
    private final Map<String, WebView> views = new LinkedHashMap<>();
    /**
     * Nav buttons keyed the same way as views, so activate can mark the selected one by comparing
     * keys. rebuildNav clears and refills it.
     */
    private final Map<String, ImageButton> buttons = new LinkedHashMap<>();
    /**
     * Distinct service ids in first-seen order. savePanes recomputes it from panes and persists it
     * as a comma-joined string under the enabled key.
     */
    private final List<String> enabled = new ArrayList<>();
    /**
     * Ordered window list, capped at 12 by addPane. Its first entry is the fallback whenever the
     * requested or active window is missing.
     */
    private final List<Pane> panes = new ArrayList<>();
    /**
     * Main-thread handler. Worker threads post UI changes through it, and it carries the tunnel
     * watchdog and cloud retry timers that onDestroy cancels with removeCallbacksAndMessages.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Created in onCreate after the first activate, so the tunnel null check in activate skips the
     * proxy on that first call; startTunnel's callback applies it instead.
     */
    private Tunnel tunnel;
    private BroadcastReceiver downloadReceiver;

    private FrameLayout stage;     // сюда встают WebView открытых сервисов
    private LinearLayout nav;      // панель ярлыков (горизонт. или вертик.)
    private Dialog popup;          // диалог для страниц, открытых в новом окне

    private LinearLayout welcome;

    /** Активное окно */
    private String activeId = "telegram";
    /**
     * Time in ms of the last notification actually posted; postNotification drops any notification
     * arriving within 400 ms of it, whichever window sends it.
     */
    private long lastNotificationAt = 0;
    /** true — полоса ярлыков снизу; false — вертикальная панель сбоку. */
    private boolean phoneLayout = false;
    /** Прокси через SOCKS5-туннель применён. */
    private boolean proxyApplied = false;

    /** Прокси хотя бы раз применён; при первом применении открытые вкладки перезагружаются. */
    private boolean proxyEverApplied = false;
    /**
     * Set while a Tunnel.start call is waiting for its callback, so a watchdog tick cannot start a
     * second attempt in parallel.
     */
    private boolean tunnelStarting = false;
    /**
     * Makes scheduleCloudRetry post its repeating runnable at most once per activity instance,
     * although onCreate and cloudSignIn can both call it.
     */
    private boolean retryScheduled = false;

    /**
     * Order matters here: prefs must exist before loadEnabled, and buildUi must create nav before
     * loadPanes, because addPane inside loadPanes calls rebuildNav, which clears and refills nav.
     * The startup branch then picks what to show, after which the tunnel, watchdog, launching
     * intent, download receiver, update check and cloud sync start.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        enabled.addAll(loadEnabled());
        buildUi();
        loadPanes();
        rebuildNav();
        createNotificationChannel();
        tunnel = new Tunnel(this);

        // Three startup cases: no windows shows only the welcome screen; multi mode restores the
        // pane saved under last, or the first pane; single mode hides the welcome screen and opens
        // the remembered single service, even when no panes exist.
        if (panes.isEmpty()) {
            showWelcome(true);
        } else if (multiMode()) {
            // When last is unset the empty string matches no pane, so the first pane is opened.
            Pane first = findPane(prefs.getString("last", ""));
            activate(first != null ? first.id : panes.get(0).id, true);
        } else {
            showWelcome(false);
            activate(singleService(), true);
        }
        requestRuntimePermissions();
        startTunnel();
        scheduleWatchdog();
        handleIntent(getIntent());
        registerDownloadReceiver();
        checkUpdate();
        // Облако: подтянуть настройки сразу и дальше повторять по таймеру.
        if (!prefs.getString("uni_hash", "").isEmpty()) {
            // Non-interactive sync: it runs without toasts, and the retry timer scheduled next
            // repeats it every 45 s.
            cloudSync(false);
            scheduleCloudRetry();
        }
    }

    /**
     * Notification taps arrive here, because postNotification launches this activity with
     * SINGLE_TOP and CLEAR_TOP. setIntent makes getIntent return the new intent afterwards.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * The messenger extra carries the pane id that postNotification put in. A matching pane is
     * activated in either mode; in single mode a bare service id switches the single service
     * instead. Anything else, including a pane id that no longer exists in single mode, is ignored
     * because switchSingle rejects ids that are not service ids.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        String messenger = intent.getStringExtra("messenger");
        if (messenger != null && findPane(messenger) != null) {
            activate(messenger, false);
        } else if (messenger != null && !multiMode()) {
            switchSingle(messenger);
        }
    }

    // ---- сохранение выбора -------------------------------------------------

    private List<String> loadEnabled() {
        // A missing enabled key marks a first run: the list is built from services already used,
        // plus last when that holds a bare service id. Otherwise the saved comma list is parsed,
        // and unknown or repeated ids are dropped; for example " vk, gmail,vk,foo" yields [vk,
        // gmail]. A saved empty string counts as a later run and yields an empty list.
        List<String> result = new ArrayList<>();
        String saved = prefs.getString("enabled", null);
        if (saved == null) {
            // Первый запуск: не включаем все мессенджеры автоматически.
            // Показываем, чем пользователь реально уже пользовался.
            for (String used : getUsedServices()) {
                if (!result.contains(used)) result.add(used);
            }
            String last = prefs.getString("last", "");
            // last usually holds a pane id such as "vk-1", which findService rejects; only a bare
            // service id saved by single-mode activation gets added here.
            if (!last.isEmpty() && findService(last) != null && !result.contains(last)) {
                result.add(last);
            }
            return result;
        }
        for (String part : saved.split(",")) {
            String id = part.trim();
            if (findService(id) != null && !result.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Writes enabled back in list order with no spaces, for example [vk, gmail] becomes
     * "vk,gmail"; an empty list writes "".
     */
    private void saveEnabled() {
        StringBuilder builder = new StringBuilder();
        for (String id : enabled) {
            if (builder.length() > 0) builder.append(',');
            builder.append(id);
        }
        prefs.edit().putString("enabled", builder.toString()).apply();
    }

    // ---- режим работы ------------------------------------------------------

    /** Многооконность (по умолчанию включена). Без неё — один активный сервис и
     *  иконки тех сервисов, которыми пользователь уже пользовался. */
    private boolean multiMode() {
        // A missing multi key counts as multi mode.
        return prefs.getBoolean("multi", true);
    }

    /**
     * The saved single id is used only if it names a known service; otherwise the first enabled
     * service is used, and "telegram" when none is enabled. For example, single="foo" with enabled
     * [vk, gmail] gives "vk".
     */
    private String singleService() {
        String value = prefs.getString("single", "");
        if (findService(value) == null) {
            value = enabled.isEmpty() ? "telegram" : enabled.get(0);
        }
        return value;
    }

    /**
     * Maps activeId to a service id whether it holds a pane id ("vk-2" gives "vk"), a bare service
     * id from single mode, or neither, in which case the single-mode choice is returned.
     */
    private String currentServiceId() {
        Pane pane = findPane(activeId);
        if (pane != null) return pane.service;
        if (findService(activeId) != null) return activeId;
        return singleService();
    }

    /**
     * Saves the choice first so that singleService and the later cloud payload see it; activate
     * then builds a transient pane whose id equals the service id.
     */
    private void switchSingle(String id) {
        if (findService(id) == null) return;
        prefs.edit().putString("single", id).apply();
        activate(id, false);
        cloudPushIfLinked();
    }

    /**
     * Switching on needs at least one pane: one is created from the current service if possible,
     * otherwise multi is written back to false and settings reopen. Switching off stores the
     * current service as the single choice. In both directions every WebView is destroyed, because
     * the two modes key views differently (pane id versus service id), and then nav, the visible
     * window and a fresh settings dialog are rebuilt.
     */
    private void setMultiWindow(boolean on) {
        if (on) {
            String id = currentServiceId();
            if (panes.isEmpty() && findService(id) != null) addPane(id, false);
            if (panes.isEmpty()) {
                toast("Сначала откройте хотя бы одно окно");
                prefs.edit().putBoolean("multi", false).apply();
                openSettings();
                return;
            }
        } else {
            prefs.edit().putString("single", currentServiceId()).apply();
        }
        for (WebView view : views.values()) {
            stage.removeView(view);
            view.destroy();
        }
        views.clear();
        prefs.edit().putBoolean("multi", on).apply();
        rebuildNav();
        if (on) {
            // panes cannot be empty here: the switching-on branch returned earlier when it was.
            activate(panes.get(0).id, true);
        } else {
            showWelcome(panes.isEmpty());
            activate(singleService(), true);
        }
        openSettings();
        cloudPushIfLinked();
    }

    /**
     * Pushes only when a profile hash is stored, so changes made without a profile stay local.
     */
    private void cloudPushIfLinked() {
        if (prefs.getString("uni_hash", "").isEmpty()) return;
        cloudPush();
    }

    private void cloudPush() {
        final String hash = prefs.getString("uni_hash", "");
        if (hash.isEmpty()) return;
        // Runs off the main thread; localPayload copies panes and enabled before reading them.
        // uni_ts is set to the payload's own updatedAt before the push, so a later cloudSync
        // treats an equal remote timestamp as already in sync. Any failure is swallowed; the retry
        // timer syncs later.
        new Thread(() -> {
            try {
                JSONObject local = localPayload();
                prefs.edit().putLong("uni_ts", local.optLong("updatedAt", 0)).apply();
                CloudSync.push(hash, local);
            } catch (Exception ignored) { }
        }).start();
    }

    /**
     * Reads used_services, a comma list of services ever opened as a window. An empty string
     * splits to [""], which findService rejects, so the result is empty.
     */
    private List<String> getUsedServices() {
        List<String> result = new ArrayList<>();
        String saved = prefs.getString("used_services", "");
        for (String part : saved.split(",")) {
            String id = part.trim();
            if (findService(id) != null && !result.contains(id)) result.add(id);
        }
        return result;
    }

    /**
     * Appends only new ids, so the list keeps first-use order; single-mode nav shows buttons in
     * that order.
     */
    private void markUsed(String id) {
        List<String> used = getUsedServices();
        if (used.contains(id)) return;
        used.add(id);
        StringBuilder b = new StringBuilder();
        for (String item : used) {
            if (b.length() > 0) b.append(',');
            b.append(item);
        }
        prefs.edit().putString("used_services", b.toString()).apply();
    }

    /**
     * Parses the saved JSON array and skips entries with an unknown service or an id already
     * loaded; an empty name takes the service name. A JSONException ends the parsing but keeps the
     * panes read so far. If nothing usable remains, panes are recreated from enabled and then from
     * used services.
     */
    private void loadPanes() {
        panes.clear();
        String saved = prefs.getString("panes", "");
        if (!saved.isEmpty()) {
            try {
                JSONArray array = new JSONArray(saved);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    String id = item.optString("id", "");
                    String serviceId = item.optString("service", "");
                    String name = item.optString("name", "");
                    if (findService(serviceId) != null && findPane(id) == null) {
                        panes.add(new Pane(id, serviceId, name.isEmpty() ? findService(serviceId).name : name));
                    }
                }
            } catch (JSONException ignored) {}
        }
        // Окон не сохранено — создаём их из списка включённых сервисов.
        if (panes.isEmpty()) {
            for (String id : enabled) addPane(id, false);
        }
        // Иначе — из сервисов, которыми уже пользовались.
        if (panes.isEmpty()) {
            // Reached only when enabled produced no panes either; each addPane call saves the list
            // and rebuilds nav immediately.
            for (String id : getUsedServices()) addPane(id, false);
        }
    }

    /**
     * Persists the panes as JSON, then rebuilds enabled as the distinct services of the panes in
     * order, so the two keys never disagree. For example, panes vk-1, telegram-1, vk-2 give
     * enabled "vk,telegram".
     */
    private void savePanes() {
        JSONArray array = new JSONArray();
        for (Pane pane : panes) {
            JSONObject item = new JSONObject();
            try {
                item.put("id", pane.id);
                item.put("service", pane.service);
                item.put("name", pane.name);
            } catch (JSONException ignored) {}
            array.put(item);
        }
        prefs.edit().putString("panes", array.toString()).apply();
        enabled.clear();
        for (Pane pane : panes) {
            if (!enabled.contains(pane.service)) enabled.add(pane.service);
        }
        saveEnabled();
    }

    /**
     * Linear search by pane id; an unknown, empty or null id returns null.
     */
    private Pane findPane(String id) {
        for (Pane pane : panes) if (pane.id.equals(id)) return pane;
        return null;
    }

    /**
     * Returns null for an unknown service or when 12 panes already exist. The id takes the lowest
     * free suffix from 1: with vk-1 and vk-3 present, n goes 1 to 2, giving "vk-2" named "VK 2";
     * the first window of a service keeps the plain service name. The service is also recorded as
     * used, the list is saved and nav rebuilt before the optional activation.
     */
    private Pane addPane(String serviceId, boolean activate) {
        Service service = findService(serviceId);
        if (service == null) return null;
        if (panes.size() >= 12) {
            toast("Максимум 12 окон");
            return null;
        }
        String id = serviceId + "-1";
        int n = 1;
        while (findPane(id) != null) { n++; id = serviceId + "-" + n; }
        String name = n > 1 ? service.name + " " + n : service.name;
        Pane pane = new Pane(id, serviceId, name);
        panes.add(pane);
        markUsed(serviceId);
        savePanes();
        rebuildNav();
        if (activate) activate(id, true);
        return pane;
    }

    /**
     * Destroys the window's WebView, if one was created, before dropping the pane. When the
     * removed pane was active, the first remaining pane takes over, or activeId becomes "" and the
     * welcome screen shows.
     */
    private void removePane(String id) {
        Pane pane = findPane(id);
        if (pane == null) return;
        WebView view = views.get(id);
        if (view != null) {
            stage.removeView(view);
            view.destroy();
            views.remove(id);
        }
        boolean wasActive = activeId.equals(id);
        panes.remove(pane);
        savePanes();
        rebuildNav();
        if (wasActive) {
            activeId = panes.isEmpty() ? "" : panes.get(0).id;
            showWelcome(panes.isEmpty());
            if (!panes.isEmpty()) activate(activeId, true);
        }
    }

    /**
     * Converts dp to pixels and truncates toward zero; for example 46 dp at density 2.625 is
     * 120.75, giving 120 px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    // ---- разметка ----------------------------------------------------------

    @SuppressLint("SetJavaScriptEnabled")
    private void buildUi() {
        // Set to true here before anything reads it, so the vertical root with a scrolling bottom
        // strip is what gets built; the side-panel branches take effect only if this value
        // changes.
        phoneLayout = true;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(phoneLayout ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        root.setBackgroundColor(Color.parseColor("#0B0F14"));

        nav = new LinearLayout(this);
        nav.setOrientation(phoneLayout ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        nav.setGravity(phoneLayout ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL);
        nav.setBackgroundColor(Color.parseColor("#0E141B"));
        if (phoneLayout) nav.setPadding(dp(6), 0, dp(6), 0);
        else nav.setPadding(0, dp(14), 0, dp(10));

        stage = new FrameLayout(this);
        stage.setBackgroundColor(Color.parseColor("#0B0F14"));

        if (phoneLayout) {
            // Zero height with weight 1 lets the stage fill all space above the fixed 58 dp strip.
            root.addView(stage, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            HorizontalScrollView navScroll = new HorizontalScrollView(this);
            navScroll.setHorizontalScrollBarEnabled(false);
            navScroll.addView(nav, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, dp(58)));
            root.addView(navScroll, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(58)));
        } else {
            root.addView(nav, new LinearLayout.LayoutParams(dp(64), LinearLayout.LayoutParams.MATCH_PARENT));
            root.addView(stage, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }

        setContentView(root);
        rebuildNav();

        // The welcome screen is added to stage before any WebView, so windows added later draw
        // over it; showWelcome toggles its visibility instead of removing it.
        welcome = new LinearLayout(this);
        welcome.setOrientation(LinearLayout.VERTICAL);
        welcome.setGravity(Gravity.CENTER);
        welcome.setBackgroundColor(Color.parseColor("#0B0F14"));
        TextView text = new TextView(this);
        text.setText("Здесь пока пусто\n\nВыберите мессенджеры, которыми пользуетесь");
        text.setTextColor(Color.parseColor("#8D96A8"));
        text.setTextSize(14);
        text.setGravity(Gravity.CENTER);
        welcome.addView(text);
        Button settings = new Button(this);
        settings.setAllCaps(false); settings.setText("Выбрать мессенджеры");
        settings.setOnClickListener(v -> openSettings());
        welcome.addView(settings, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        stage.addView(welcome, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        welcome.setVisibility(View.GONE);
    }

    /**
     * welcome is null only before buildUi finishes; early calls are then ignored.
     */
    private void showWelcome(boolean visible) {
        if (welcome != null) welcome.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Appends straight to nav, so the order of calls decides the order of buttons; margins depend
     * on phoneLayout, a left gap for the strip and a bottom gap for the side panel.
     */
    private ImageButton makeNavButton(String description, int iconRes, View.OnClickListener click) {
        ImageButton button = new ImageButton(this);
        button.setBackgroundResource(R.drawable.tile);
        button.setImageResource(iconRes);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pad = dp(8);
        button.setPadding(pad, pad, pad, pad);
        button.setContentDescription(description);
        button.setOnClickListener(click);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(46), dp(46));
        if (phoneLayout) params.leftMargin = dp(3); else params.bottomMargin = dp(10);
        nav.addView(button, params);
        return button;
    }

    /**
     * Multi mode gets one button per pane, keyed by pane id; single mode gets one per used
     * service, or per enabled service when none are recorded, keyed by service id. A spacer, the
     * QR button and the settings button follow. New buttons start unselected; only activate marks
     * the selected one.
     */
    private void rebuildNav() {
        nav.removeAllViews();
        buttons.clear();

        if (multiMode()) {
            for (Pane pane : panes) {
                Service service = findService(pane.service);
                if (service == null) continue;
                // The lambda captures the Pane object, so renaming or reordering panes later does
                // not change which window the button opens.
                ImageButton button = makeNavButton(pane.name, service.icon,
                        v -> activate(pane.id, false));
                buttons.put(pane.id, button);
            }
        } else {
            List<String> ids = getUsedServices();
            if (ids.isEmpty()) ids = new ArrayList<>(enabled);
            for (String id : ids) {
                Service service = findService(id);
                if (service == null) continue;
                ImageButton button = makeNavButton(service.name, service.icon,
                        v -> switchSingle(id));
                buttons.put(id, button);
            }

        }

        View spacer = new View(this);
        // In the strip the spacer is a fixed 8 dp gap; in the side panel its weight of 1 pushes
        // the QR and settings buttons to the bottom.
        if (phoneLayout) {
            nav.addView(spacer, new LinearLayout.LayoutParams(dp(8), 1));
        } else {
            nav.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1f));
        }

        // Сканирование QR доступно прямо с панели, без захода в настройки.
        ImageButton qr = new ImageButton(this);
        qr.setImageResource(android.R.drawable.ic_menu_camera);
        qr.setBackgroundColor(Color.TRANSPARENT);
        qr.setColorFilter(Color.parseColor("#8D96A8"));
        qr.setContentDescription("Сканировать QR");
        qr.setOnClickListener(v -> openQrScanner());
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(dp(44), dp(44));
        if (!phoneLayout) qrParams.bottomMargin = dp(4);
        nav.addView(qr, qrParams);

        ImageButton settings = new ImageButton(this);
        settings.setImageResource(android.R.drawable.ic_menu_preferences);
        settings.setBackgroundColor(Color.TRANSPARENT);
        settings.setColorFilter(Color.parseColor("#8D96A8"));
        settings.setContentDescription("Настройки");
        settings.setOnClickListener(v -> openSettings());
        LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(dp(44), dp(44));
        if (!phoneLayout) settingsParams.bottomMargin = dp(4);
        nav.addView(settings, settingsParams);
    }


    /**
     * Enabling adds one more window without opening it. Disabling closes every window of that
     * service; the loop walks a copy because removePane changes panes.
     */
    private void setServiceEnabled(String id, boolean value) {
        if (value) {
            addPane(id, false);
            toast("Окно добавлено");
        } else {
            // При выключении одного мессенджера закрываем все его окна.
            for (Pane pane : new ArrayList<>(panes)) {
                if (pane.service.equals(id)) removePane(pane.id);
            }
            toast("Окна закрыты");
        }
        rebuildNav();
    }

    // ---- QR-вход ------------------------------------------------------------

    private void openQrScanner() {
        // Opens the scanner with handleScanned as the callback for the decoded text.
        new QrScanner(this, this::handleScanned).open();
    }

    /**
     * Three cases: an http(s) link loads in the active window, or a toast asks to open one first;
     * the tg:, whatsapp:, mailto: and tel: schemes go to an external app through ACTION_VIEW; any
     * other text is just shown in a dialog. Empty or null content does nothing.
     */
    private void handleScanned(String content) {
        if (content == null || content.isEmpty()) return;
        if (content.startsWith("http://") || content.startsWith("https://")) {
            WebView view = views.get(activeId);
            if (view == null) { toast("Откройте мессенджер перед сканированием"); return; }
            view.loadUrl(content);
            toast("Ссылка из QR открыта");
            return;
        }
        if (content.startsWith("tg:") || content.startsWith("whatsapp:")
                || content.startsWith("mailto:") || content.startsWith("tel:")) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(content))); }
            catch (Throwable throwable) { toast("Не удалось открыть ссылку из QR"); }
            return;
        }
        // Произвольный текст — просто показываем.
        new AlertDialog.Builder(this).setTitle("QR-код").setMessage(content)
                .setPositiveButton("ОК", null).show();
    }

    // ---- вкладки -----------------------------------------------------------

    @SuppressLint("SetJavaScriptEnabled")
    private WebView createView(Service service, String paneId) {
        // Multiple-window support is on so that pages opening new windows reach onCreateWindow
        // below. paneId is captured by the bridge, so a notification from this page reopens this
        // window.
        WebView view = new WebView(this);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Telegram получает UA мобильного Chrome; у остальных из UA WebView
        // убирается маркер «; wv».
        if ("telegram".equals(service.id)) {
            // The telegram entry gets a fixed mobile browser user agent; every other service keeps
            // the WebView default with only the "; wv" marker removed.
            settings.setUserAgentString("Mozilla/5.0 (Linux; Android 13; Pixel 7) "
                    + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
        } else {
            settings.setUserAgentString(settings.getUserAgentString().replace("; wv", ""));
        }
        // The bridge object is exposed under the name the shim calls, CyroFenNotify. Methods
        // marked with @JavascriptInterface run on the WebView's JavaScript thread, not the main
        // thread, so postNotification runs there as well.
        view.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void notify(String title, String body) {
                postNotification(paneId, title, body);
            }
        }, "CyroFenNotify");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+: разрешаем алгоритмическое затемнение страниц.
            settings.setAlgorithmicDarkeningAllowed(true);
        }

        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                // Не-http(s) схемы (mailto:, tg:, tel:, intent: …) открываем
                // внешним приложением.
                Uri url = request.getUrl();
                // The scheme is lowercased, and a missing scheme becomes "", which falls through
                // to the external-app branch. Returning true cancels the load inside the WebView
                // even when no app could handle the link.
                String scheme = url.getScheme() == null ? "" : url.getScheme().toLowerCase();
                if (scheme.equals("http") || scheme.equals("https")) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, url)); }
                catch (Exception ignored) { }
                return true;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap icon) {
                // Injected on start and again on finish, since the early run may land before the
                // new document exists; the shim's __uniNotifyInstalled flag turns a second run on
                // the same page into a no-op. The shim replaces window.Notification with a
                // constructor that reports permission as granted and forwards title and body to
                // CyroFenNotify.notify, and patches
                // ServiceWorkerRegistration.prototype.showNotification to do the same.
                webView.evaluateJavascript(NOTIFY_SHIM, null);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                webView.evaluateJavascript(NOTIFY_SHIM, null);
                // Writes cookies to storage after every page load, so a login survives the process
                // being killed.
                CookieManager.getInstance().flush();
            }
        });

        view.setWebChromeClient(new WebChromeClient() {
            // The request arrives off the dialog's thread, so the prompt is posted to the main
            // handler. Allowing grants every resource the page asked for; denying or cancelling
            // the dialog denies them all.
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Камеру и микрофон странице даём только с согласия пользователя.
                ui.post(() -> new AlertDialog.Builder(MainActivity.this)
                        .setMessage(request.getOrigin() + " просит доступ к камере или микрофону")
                        .setPositiveButton("Разрешить", (dialog, which) -> request.grant(request.getResources()))
                        .setNegativeButton("Запретить", (dialog, which) -> request.deny())
                        .setOnCancelListener(dialog -> request.deny())
                        .show());
            }

            // Returning true tells the WebView that openPopup takes over the new window through
            // resultMsg.
            @Override
            public boolean onCreateWindow(WebView parent, boolean isDialog, boolean isUserGesture,
                                          Message resultMsg) {
                // Новые окна (например, вход через сторонний сервис) открываем
                // во всплывающем диалоге.
                openPopup(resultMsg);
                return true;
            }
        });
        // Mail services start at the URL built from the current mail filter; all others start at
        // their fixed URL.
        view.loadUrl(targetUrl(service));
        return view;
    }

    /**
     * Builds a plain WebView inside a title-less Dialog and gives it to the opening page through
     * the WebViewTransport; setWebView has to come before sendToTarget for the page to receive it.
     * The popup field lets onBackPressed close it, and dismissing it clears the field and destroys
     * the WebView.
     */
    private void openPopup(Message resultMsg) {
        WebView pop = new WebView(this);
        WebSettings s = pop.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSupportMultipleWindows(false);
        s.setUserAgentString(s.getUserAgentString().replace("; wv", ""));
        pop.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                // Не-http(s) схемы в попапе не загружаем.
                String scheme = request.getUrl().getScheme();
                // Returns true, blocking the load, for any scheme not starting with "http"; a link
                // with no scheme loads normally.
                return scheme != null && !scheme.startsWith("http");
            }
        });
        pop.setWebChromeClient(new WebChromeClient());
        popup = new Dialog(this);
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout frame = new FrameLayout(this);
        frame.addView(pop, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        popup.setContentView(frame);
        popup.setOnDismissListener(d -> { popup = null; pop.destroy(); });
        popup.show();
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(pop);
        resultMsg.sendToTarget();
    }

    /**
     * Resolves the id first: a pane id gives that pane; a service id in multi mode creates a new
     * pane through addPane; a service id in single mode gives a transient Pane("vk","vk","VK")
     * that is never added to panes; an unknown id falls back to the first pane, or shows the
     * welcome screen and returns when there are none. Then the window's WebView is created if
     * needed, shown alone, its button selected, and the id saved as last.
     */
    private void activate(String id, boolean firstStartup) {
        Pane pane = findPane(id);
        if (pane == null) {
            Service serviceOnly = findService(id);
            if (serviceOnly == null) {
                if (panes.isEmpty()) showWelcome(true);
                else pane = panes.get(0);
            } else if (multiMode()) {
                pane = addPane(id, false);
            } else {
                pane = new Pane(id, id, serviceOnly.name);
            }
        }
        if (pane == null) return;
        Service service = findService(pane.service);
        if (service == null) return;
        showWelcome(false);
        WebView view = views.get(pane.id);
        if (view == null) {
            view = createView(service, pane.id);
            views.put(pane.id, view);
            stage.addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        // Only the chosen window stays VISIBLE; the others go GONE but keep their pages loaded.
        for (Map.Entry<String, WebView> entry : views.entrySet()) {
            entry.getValue().setVisibility(entry.getKey().equals(pane.id) ? View.VISIBLE : View.GONE);
        }
        for (Map.Entry<String, ImageButton> entry : buttons.entrySet()) {
            entry.getValue().setSelected(entry.getKey().equals(pane.id));
        }
        activeId = pane.id;
        // Stored so onCreate can reopen this window on the next launch.
        prefs.edit().putString("last", activeId).apply();
        view.requestFocus();
        // Reapplies the proxy override on every switch while the tunnel is alive, not only when it
        // first comes up.
        if (tunnel != null && tunnel.isAlive()) applyProxy(true);
    }

    /**
     * Linear search of SERVICES; an unknown or null id returns null.
     */
    private Service findService(String id) {
        for (Service service : SERVICES) if (service.id.equals(id)) return service;
        return null;
    }

    /**
     * Поднимает локальный SOCKS5-туннель; по его состоянию трафик окон
     * направляется через него (ProxyController) или прокси снимается.
     */
    private void startTunnel() {
        // Guarded by tunnelStarting until the callback arrives. The result is posted to the main
        // thread before tunnelStarting and the proxy state are touched.
        if (tunnelStarting) return;
        tunnelStarting = true;
        tunnel.start((running, info) -> ui.post(() -> {
            tunnelStarting = false;
            applyProxy(running);
        }));
    }

    private void applyProxy(boolean tunnelRunning) {
        if (tunnelRunning) {
            try {
                ProxyConfig config = new ProxyConfig.Builder()
                        .addProxyRule("socks5://127.0.0.1:" + Tunnel.PORT)
                        .addBypassRule("127.0.0.1")   // локальные адреса мимо прокси
                        .addBypassRule("localhost")
                        .build();
                ProxyController.getInstance().setProxyOverride(config, executor(),
                        () -> {
                            proxyApplied = true;
                            // При первом применении прокси перезагружаем уже открытые вкладки.
                            if (!proxyEverApplied) {
                                proxyEverApplied = true;
                                for (WebView view : views.values()) {
                                    try { view.reload(); } catch (Throwable ignored) { }
                                }
                            }
                        });
            } catch (Throwable throwable) {
                proxyApplied = false;
            }
        } else if (proxyApplied) {
            try {
                ProxyController.getInstance().clearProxyOverride(executor(),
                        () -> proxyApplied = false);
            } catch (Throwable throwable) {
                proxyApplied = false;
            }
        }
    }

    /**
     * Runs ProxyController callbacks on the main thread, where proxyApplied and views are read and
     * changed.
     */
    private Executor executor() {
        return ui::post;
    }

    /** Раз в две минуты проверяем туннель и поднимаем, если умер. */
    private void scheduleWatchdog() {
        // First check after 120 000 ms (2 minutes), then the runnable re-posts itself every 2
        // minutes until onDestroy clears the handler.
        ui.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!tunnel.isAlive()) startTunnel();
                ui.postDelayed(this, 120_000);
            }
        }, 120_000);
    }

    // ---- уведомления -------------------------------------------------------

    private void createNotificationChannel() {
        // Registers the single channel that all notifications use; calling this again with the
        // same id keeps the existing channel.
        if (notificationManager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                "CyroFen", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Уведомления мессенджеров");
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Drops the notification when notifications are turned off, when any muted phrase appears
     * case-insensitively in title plus body, or when it comes within 400 ms of the last one. For
     * example, muted "Work chat, Spam" and the title "Spam bot" give the needle "spam", which is
     * found, so nothing is shown. Otherwise a notification opens this pane through the messenger
     * extra.
     */
    private void postNotification(String paneId, String title, String body) {
        if (!prefs.getBoolean("notify_enabled", true)) return;
        String haystack = ((title == null ? "" : title) + "\n" + (body == null ? "" : body)).toLowerCase();
        // notify_muted is split on runs of newlines, commas and semicolons; blank pieces are
        // skipped so they cannot match everything.
        for (String item : prefs.getString("notify_muted", "").split("[\\n,;]+")) {
            String needle = item.trim().toLowerCase();
            if (!needle.isEmpty() && haystack.contains(needle)) return;
        }
        long now = System.currentTimeMillis();
        // Уведомления чаще раза в 400 мс отбрасываем как повторы.
        if (now - lastNotificationAt < 400) return;
        lastNotificationAt = now;
        Pane pane = findPane(paneId);
        // A missing pane, such as one closed after the page reported, leaves service null, and the
        // title then falls back to "CyroFen".
        Service service = pane == null ? null : findService(pane.service);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("messenger", paneId);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the pane id's hash as request code keeps one PendingIntent per window, and
        // FLAG_UPDATE_CURRENT refreshes its extras; the same hash as notification id makes a newer
        // notification from one window replace the older one.
        PendingIntent pending = PendingIntent.getActivity(this, paneId.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title == null || title.isEmpty() ? (service == null ? "CyroFen" : service.name) : title)
                .setContentText(body == null ? "" : body)
                .setContentIntent(pending)
                .setAutoCancel(true);
        // Any failure in posting, such as a denied notification permission, is swallowed.
        try { notificationManager.notify(paneId.hashCode(), builder.build()); }
        catch (Throwable throwable) { }
    }

    // ---- почта: пользовательские фильтры поверх web-клиентов -------------

    private String mailUrl(Service service) {
        // Senders are split on commas, semicolons and newlines, blanks dropped, and at most 10
        // kept. In folder or senders mode with an empty value, the plain inbox is used. For
        // example, gmail with senders "a@x, b@y" builds "from:a@x OR from:b@y", which Uri.encode
        // turns into from%3Aa%40x%20OR%20from%3Ab%40y after #search/.
        String mode = prefs.getString("mail_mode", "all");
        String folder = prefs.getString("mail_folder", "").trim();
        String senders = prefs.getString("mail_senders", "").trim();
        List<String> list = new ArrayList<>();
        for (String item : senders.split("[,;\\n]")) {
            String value = item.trim();
            if (!value.isEmpty() && list.size() < 10) list.add(value);
        }
        if (service.id.equals("gmail")) {
            if (mode.equals("folder") && !folder.isEmpty()) {
                return "https://mail.google.com/mail/u/0/#search/label%3A" + Uri.encode(folder);
            }
            if (mode.equals("senders") && !list.isEmpty()) {
                StringBuilder b = new StringBuilder();
                for (String value : list) {
                    if (b.length() > 0) b.append(" OR ");
                    b.append("from:").append(value);
                }
                return "https://mail.google.com/mail/u/0/#search/" + Uri.encode(b.toString());
            }
            return "https://mail.google.com/mail/u/0/#inbox";
        }
        // Mail.ru takes the filter as the q parameter of its search page; folder names and senders
        // are wrapped in double quotes.
        if (service.id.equals("mailru")) {
            if (mode.equals("folder") && !folder.isEmpty()) {
                return "https://e.mail.ru/search/?q=" + Uri.encode("папка:\"" + folder + "\"");
            }
            if (mode.equals("senders") && !list.isEmpty()) {
                StringBuilder b = new StringBuilder();
                for (String value : list) {
                    if (b.length() > 0) b.append(" OR ");
                    b.append("from:\"").append(value).append("\"");
                }
                return "https://e.mail.ru/search/?q=" + Uri.encode(b.toString());
            }
            return "https://e.mail.ru/inbox/";
        }
        // Reached only for services that are neither gmail nor mailru; targetUrl sends only those
        // two here.
        return service.url;
    }

    private String targetUrl(Service service) {
        return service.id.equals("gmail") || service.id.equals("mailru") ? mailUrl(service) : service.url;
    }

    /**
     * Reloads only mail windows that already have a WebView; the others build the new filter URL
     * when activate first creates them.
     */
    private void reloadMail() {
        for (Pane pane : panes) {
            if (pane.service.equals("gmail") || pane.service.equals("mailru")) {
                WebView view = views.get(pane.id);
                Service service = findService(pane.service);
                if (view != null && service != null) view.loadUrl(targetUrl(service));
            }
        }
    }

    // ---- настройки ---------------------------------------------------------

    private void openSettings() {
        // Builds a new dialog from current prefs and panes on each call, with nothing cached; that
        // is why handlers that change state call openSettings again to show the result.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), dp(8));

        TextView mailTitle = new TextView(this);
        mailTitle.setText("Почта");
        mailTitle.setTextColor(Color.parseColor("#E8ECF4"));
        mailTitle.setTextSize(15);
        mailTitle.setPadding(0, dp(8), 0, dp(6));
        box.addView(mailTitle);

        Button mailMode = new Button(this);
        mailMode.setAllCaps(false); mailMode.setText(mailModeLabel());
        mailMode.setOnClickListener(v -> chooseMailMode());
        box.addView(mailMode, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView mailHint = new TextView(this);
        mailHint.setText("Gmail и Mail.ru открываются в официальных веб-клиентах. "
                + "Фильтр — это запрос веб-клиента: папка или список отправителей.");
        mailHint.setTextColor(Color.parseColor("#8D96A8")); mailHint.setTextSize(12);
        mailHint.setPadding(0, dp(6), 0, dp(14));
        box.addView(mailHint);

        TextView windowTitle = new TextView(this);
        windowTitle.setText("Окна");
        windowTitle.setTextColor(Color.parseColor("#E8ECF4")); windowTitle.setTextSize(15);
        windowTitle.setPadding(0, dp(14), 0, dp(4));
        box.addView(windowTitle);

        TextView hint = new TextView(this);
        hint.setText(multiMode()
                ? "Каждый сервис можно открыть в нескольких окнах — с разными аккаунтами."
                : "Сейчас одно окно. Сервисы слева — те, в которые вы уже входили.");
        hint.setTextColor(Color.parseColor("#8D96A8")); hint.setTextSize(12);
        hint.setPadding(0, 0, 0, dp(8));
        box.addView(hint);

        CheckBox multiCheck = new CheckBox(this);
        multiCheck.setAllCaps(false); multiCheck.setText("Несколько окон одновременно");
        multiCheck.setTextColor(Color.parseColor("#E8ECF4"));
        multiCheck.setChecked(multiMode());
        // Checking or unchecking runs setMultiWindow, which rebuilds the views and opens another
        // settings dialog itself.
        multiCheck.setOnCheckedChangeListener((buttonView, isChecked) -> setMultiWindow(isChecked));
        box.addView(multiCheck);

        for (Service service : SERVICES) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView nameView = new TextView(this);
            nameView.setText(service.name);
            nameView.setTextColor(Color.parseColor("#E8ECF4"));
            nameView.setTextSize(13);
            row.addView(nameView, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            Button add = new Button(this);
            add.setAllCaps(false);
            add.setText(multiMode() ? "+ окно" : "Открыть");
            // In multi mode this opens a new window of the service at once; in single mode it
            // marks the service enabled and used, then makes it the single service.
            add.setOnClickListener(v -> {
                if (multiMode()) addPane(service.id, true);
                else {
                    if (!enabled.contains(service.id)) enabled.add(service.id);
                    markUsed(service.id);
                    saveEnabled();
                    switchSingle(service.id);
                }
                openSettings();
            });
            row.addView(add);
            box.addView(row);
            // Only multi mode lists the existing windows of each service, each with its own close
            // button.
            if (multiMode()) {
                List<Pane> servicePanes = new ArrayList<>();
                for (Pane pane : panes) if (pane.service.equals(service.id)) servicePanes.add(pane);
                for (Pane pane : servicePanes) {
                    LinearLayout paneRow = new LinearLayout(this);
                    paneRow.setOrientation(LinearLayout.HORIZONTAL);
                    paneRow.setGravity(Gravity.CENTER_VERTICAL);
                    paneRow.setPadding(dp(14), 0, 0, 0);
                    TextView paneName = new TextView(this);
                    paneName.setText(pane.name);
                    paneName.setTextColor(Color.parseColor("#8D96A8"));
                    paneName.setTextSize(12);
                    paneRow.addView(paneName, new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                    Button close = new Button(this);
                    close.setAllCaps(false); close.setText("Закрыть");
                    close.setOnClickListener(v -> {
                        removePane(pane.id);
                        openSettings();
                    });
                    paneRow.addView(close);
                    box.addView(paneRow);
                }
            }
        }

        TextView profileTitle = new TextView(this);
        profileTitle.setText("Единый профиль CyroFen");
        profileTitle.setTextColor(Color.parseColor("#E8ECF4")); profileTitle.setTextSize(15);
        profileTitle.setPadding(0, dp(14), 0, dp(4));
        box.addView(profileTitle);
        EditText email = new EditText(this);
        email.setHint("Почта профиля"); email.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setText(prefs.getString("uni_email", ""));
        box.addView(email, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        EditText password = new EditText(this);
        password.setHint("Пароль профиля");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(password, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout profileActions = new LinearLayout(this);
        profileActions.setOrientation(LinearLayout.HORIZONTAL);
        Button signIn = new Button(this);
        signIn.setAllCaps(false); signIn.setText("Войти");
        // The email is trimmed but the password is passed exactly as typed.
        signIn.setOnClickListener(v -> cloudSignIn(email.getText().toString().trim(),
                password.getText().toString()));
        profileActions.addView(signIn);
        Button sync = new Button(this);
        sync.setAllCaps(false); sync.setText("Синхронизировать");
        sync.setOnClickListener(v -> cloudSync());
        profileActions.addView(sync);
        Button sendSession = new Button(this);
        sendSession.setAllCaps(false); sendSession.setText("Отправить вход");
        sendSession.setOnClickListener(v -> pushSession());
        profileActions.addView(sendSession);
        Button receiveSession = new Button(this);
        receiveSession.setAllCaps(false); receiveSession.setText("Загрузить вход");
        receiveSession.setOnClickListener(v -> pullSession());
        profileActions.addView(receiveSession);
        box.addView(profileActions);
        TextView profileHint = new TextView(this);
        String savedEmail = prefs.getString("uni_email", "");
        profileHint.setText(savedEmail.isEmpty()
                ? "Профиль не подключён"
                : "Профиль: " + savedEmail + " · настройки синхронизируются");
        profileHint.setTextColor(Color.parseColor("#8D96A8")); profileHint.setTextSize(12);
        profileHint.setPadding(0, dp(4), 0, dp(8));
        box.addView(profileHint);

        TextView notifyTitle = new TextView(this);
        notifyTitle.setText("Уведомления");
        notifyTitle.setTextColor(Color.parseColor("#E8ECF4")); notifyTitle.setTextSize(15);
        notifyTitle.setPadding(0, dp(14), 0, dp(4));
        box.addView(notifyTitle);
        CheckBox notify = new CheckBox(this);
        notify.setAllCaps(false); notify.setText("Показывать уведомления");
        notify.setTextColor(Color.parseColor("#E8ECF4"));
        notify.setChecked(prefs.getBoolean("notify_enabled", true));
        notify.setOnCheckedChangeListener((button, checked) ->
                prefs.edit().putBoolean("notify_enabled", checked).apply());
        box.addView(notify);
        Button mute = new Button(this);
        mute.setAllCaps(false); mute.setText(muteLabel());
        // Edits the notify_muted list read by postNotification; the new value applies to the next
        // notification.
        mute.setOnClickListener(v -> askText("Тихие чаты", "Рабочий чат, Спам",
                "notify_muted"));
        box.addView(mute, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView sessionTitle = new TextView(this);
        sessionTitle.setText("Сессии");
        sessionTitle.setTextColor(Color.parseColor("#E8ECF4")); sessionTitle.setTextSize(15);
        sessionTitle.setPadding(0, dp(8), 0, dp(2));
        box.addView(sessionTitle);
        TextView sessionHint = new TextView(this);
        sessionHint.setText("Вход выполняется в самой вкладке — по QR-коду или номеру телефона. "
                + "Сессии хранятся только на этом телефоне.");
        sessionHint.setTextColor(Color.parseColor("#8D96A8")); sessionHint.setTextSize(12);
        sessionHint.setPadding(0, 0, 0, dp(10));
        box.addView(sessionHint);
        for (Service service : SERVICES) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(4), 0, dp(4));
            TextView name = new TextView(this);
            name.setText(service.name); name.setTextColor(Color.parseColor("#E8ECF4"));
            name.setTextSize(14);
            row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            Button logout = new Button(this);
            logout.setAllCaps(false);
            logout.setText("Выйти");
            // Sign-out is offered per service, but confirmLogout clears sessions for every
            // service.
            logout.setOnClickListener(v -> confirmLogout(service));
            row.addView(logout, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            box.addView(row);
        }

        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        new AlertDialog.Builder(this).setTitle("Настройки").setView(scroll)
                .setPositiveButton("Готово", null).show();
    }

    /**
     * Builds the button label from the saved mode, showing a placeholder when that mode's value is
     * empty.
     */
    private String mailModeLabel() {
        String mode = prefs.getString("mail_mode", "all");
        String folder = prefs.getString("mail_folder", "").trim();
        String senders = prefs.getString("mail_senders", "").trim();
        if (mode.equals("folder")) return "Показывать: папка " + (folder.isEmpty() ? "(не задана)" : folder);
        if (mode.equals("senders")) return "Показывать: отправители " + (senders.isEmpty() ? "(не заданы)" : senders);
        return "Показывать: все письма";
    }

    /**
     * Choosing all mail applies and reloads at once; the other two choices change mail_mode only
     * when askValue's dialog is saved, so cancelling keeps the old mode.
     */
    private void chooseMailMode() {
        String[] modes = {"Все письма", "Из папки", "От отправителей"};
        new AlertDialog.Builder(this).setTitle("Что показывать в почте")
                .setItems(modes, (dialog, index) -> {
                    if (index == 0) {
                        prefs.edit().putString("mail_mode", "all").apply();
                        reloadMail();
                        toast("Почта: все письма");
                    } else if (index == 1) {
                        askValue("Папка или метка", "Работа", "mail_folder", "folder");
                    } else {
                        askValue("Отправители", "boss@company.example, friend@mail.example",
                                "mail_senders", "senders");
                    }
                }).show();
    }

    /**
     * Saves the trimmed value and the matching mode in one edit, then reloads the mail windows
     * with the new filter.
     */
    private void askValue(String title, String hint, String key, String mode) {
        EditText input = new EditText(this); input.setHint(hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setText(prefs.getString(key, ""));
        LinearLayout box = new LinearLayout(this); box.setPadding(dp(20), dp(8), dp(20), 0);
        box.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(this).setTitle(title).setView(box)
                .setPositiveButton("Сохранить", (d, w) -> {
                    prefs.edit().putString(key, input.getText().toString().trim())
                            .putString("mail_mode", mode).apply();
                    reloadMail();
                    toast("Фильтр почты сохранён");
                }).setNegativeButton("Отмена", null).show();
    }

    private String muteLabel() {
        String list = prefs.getString("notify_muted", "").trim();
        return list.isEmpty() ? "Тихие чаты: не заданы" : "Тихие чаты: " + list;
    }

    /**
     * Same dialog as askValue, but it saves only the trimmed text under key and changes no mode.
     */
    private void askText(String title, String hint, String key) {
        EditText input = new EditText(this); input.setHint(hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setText(prefs.getString(key, ""));
        LinearLayout box = new LinearLayout(this); box.setPadding(dp(20), dp(8), dp(20), 0);
        box.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(this).setTitle(title).setView(box)
                .setPositiveButton("Сохранить", (d, w) -> {
                    prefs.edit().putString(key, input.getText().toString().trim()).apply();
                    toast("Сохранено");
                }).setNegativeButton("Отмена", null).show();
    }

    /**
     * The title names the chosen service, yet confirming runs clearSessions for all of them.
     */
    private void confirmLogout(Service service) {
        new AlertDialog.Builder(this)
                .setTitle(service.name)
                .setMessage("Удалить сессии всех сервисов с этого телефона? "
                        + "Придётся войти заново во всех вкладках.")
                .setPositiveButton("Выйти", (dialog, which) -> clearSessions())
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Removes all cookies, web storage and form data shared by every WebView, then clears cache
     * and history of each open window and reloads its start URL. A view key may be a pane id or,
     * in single mode, a bare service id, so the service is looked up both ways.
     */
    private void clearSessions() {
        CookieManager manager = CookieManager.getInstance();
        manager.removeAllCookies(null);
        manager.flush();
        WebStorage.getInstance().deleteAllData();
        WebViewDatabase.getInstance(this).clearFormData();
        for (Map.Entry<String, WebView> entry : views.entrySet()) {
            entry.getValue().clearCache(true);
            entry.getValue().clearHistory();

            Pane pane = findPane(entry.getKey());
            Service service = findService(pane == null ? entry.getKey() : pane.service);
            if (service != null) entry.getValue().loadUrl(targetUrl(service));
        }
        toast("Сессии удалены");
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    // ---- облачная синхронизация ------------------------------------------

    private JSONObject localPayload() throws JSONException {
        // Payload shape: version 1, updatedAt set to the current time on each call, and settings
        // with the mode, single choice, panes, enabled list, notify and mail values and the active
        // id. panes and enabled are copied first because cloudPush and cloudSignIn call this off
        // the main thread.
        JSONArray panesJson = new JSONArray();
        for (Pane pane : new ArrayList<>(panes)) {
            JSONObject item = new JSONObject();
            item.put("id", pane.id); item.put("service", pane.service); item.put("name", pane.name);
            panesJson.put(item);
        }
        JSONObject settings = new JSONObject();
        settings.put("multi", multiMode());
        settings.put("single", singleService());
        settings.put("panes", panesJson);
        settings.put("enabled", new JSONArray(new ArrayList<>(enabled)));
        settings.put("notify", new JSONObject()
                .put("enabled", prefs.getBoolean("notify_enabled", true))
                .put("muted", prefs.getString("notify_muted", "")));
        settings.put("mail", new JSONObject()
                .put("mode", prefs.getString("mail_mode", "all"))
                .put("folder", prefs.getString("mail_folder", ""))
                .put("senders", prefs.getString("mail_senders", "")));
        settings.put("lastMessenger", activeId);
        JSONObject payload = new JSONObject();
        payload.put("version", 1);
        payload.put("updatedAt", System.currentTimeMillis());
        payload.put("settings", settings);
        return payload;
    }

    /**
     * Applies only the keys present in settings. A panes array replaces the local windows
     * wholesale: every WebView is destroyed and entries with an unknown service or duplicate id
     * are dropped. uni_ts is then set to the remote updatedAt, so the next cloudSync sees equal
     * timestamps and neither pulls nor pushes.
     */
    private void applyRemote(JSONObject payload) {
        JSONObject settings = payload.optJSONObject("settings");
        if (settings == null) return;
        if (settings.has("multi"))
            prefs.edit().putBoolean("multi", settings.optBoolean("multi", true)).apply();
        if (settings.has("single"))
            prefs.edit().putString("single", settings.optString("single", "")).apply();
        JSONArray remotePanes = settings.optJSONArray("panes");
        if (remotePanes != null) {
            for (WebView view : views.values()) {
                stage.removeView(view);
                view.destroy();
            }
            views.clear();
            panes.clear();
            for (int i = 0; i < remotePanes.length(); i++) {
                JSONObject item = remotePanes.optJSONObject(i);
                if (item == null) continue;
                String id = item.optString("id", "");
                String serviceId = item.optString("service", "");
                if (findService(serviceId) != null && findPane(id) == null) {
                    panes.add(new Pane(id, serviceId, item.optString("name", findService(serviceId).name)));
                }
            }
            savePanes(); rebuildNav();
        }
        JSONObject notify = settings.optJSONObject("notify");
        if (notify != null) {
            prefs.edit()
                    .putBoolean("notify_enabled", notify.optBoolean("enabled", true))
                    .putString("notify_muted", notify.optString("muted", "")).apply();
        }
        JSONObject mail = settings.optJSONObject("mail");
        if (mail != null) {
            prefs.edit()
                    .putString("mail_mode", mail.optString("mode", "all"))
                    .putString("mail_folder", mail.optString("folder", ""))
                    .putString("mail_senders", mail.optString("senders", "")).apply();
            // Reloads only views that still exist; when panes were also replaced above, the views
            // are already gone and new windows load the filter on creation.
            reloadMail();
        }
        // After applying, the remote last window is reopened in multi mode, with the first pane as
        // fallback; single mode opens its service; multi mode with no panes shows the welcome
        // screen.
        String last = settings.optString("lastMessenger", "");
        if (multiMode() && !panes.isEmpty()) {
            Pane pane = findPane(last);
            activate(pane == null ? panes.get(0).id : pane.id, true);
        } else if (!multiMode()) {
            showWelcome(false);
            activate(singleService(), true);
        } else showWelcome(true);
        prefs.edit().putLong("uni_ts", payload.optLong("updatedAt", System.currentTimeMillis())).apply();
    }

    /**
     * The only checks are an "@" in the email and a non-empty password. On a worker thread the
     * profile is stored first, so it counts as connected even when the server does not answer;
     * then an existing remote payload is pulled and applied, or, when none is returned or the pull
     * fails, the local payload is pushed.
     */
    private void cloudSignIn(String email, String password) {
        if (!email.contains("@") || password.isEmpty()) {
            toast("Введите почту и пароль профиля");
            return;
        }
        new Thread(() -> {
            String message = "Профиль сохранён — синхронизируем позже";
            try {
                String hash = CloudSync.hash(email, password);
                prefs.edit().putString("uni_email", email).putString("uni_hash", hash).apply();
                scheduleCloudRetry();
                // Сервер мог временно не ответить: профиль всё равно считаем
                // подключённым, а синхронизацию повторяет scheduleCloudRetry.
                boolean synced = false;
                try {
                    JSONObject remote = CloudSync.pull(hash);
                    if (remote != null) {
                        // Настройки меняют интерфейс — применяем в главном потоке.
                        ui.post(() -> applyRemote(remote));
                        synced = true;
                    }
                } catch (Exception e) {
                    Log.d("CyroFenSync", "pull недоступен при входе");
                }
                if (!synced) {
                    try {
                        JSONObject local = localPayload();
                        prefs.edit().putLong("uni_ts", local.optLong("updatedAt", 0)).apply();
                        CloudSync.push(hash, local);
                        synced = true;
                    } catch (Exception e) {
                        Log.d("CyroFenSync", "push недоступен при входе");
                    }
                }
                message = synced ? "Профиль подключён" : "Профиль сохранён — синхронизируем позже";
            } catch (Exception e) { Log.e("CyroFenSync", "cloudSignIn", e); }
            final String result = message;
            // Reopens settings so the profile line shows the newly stored email.
            ui.post(() -> { toast(result); openSettings(); });
        }).start();
    }

    private void cloudSync() { cloudSync(true); }

    /** Повторяет синхронизацию с сервером каждые 45 с, пока профиль подключён.
     *  Планируется только один раз. */
    private void scheduleCloudRetry() {
        // First run after 45 s, then every 45 s; each run checks the hash again, so clearing it
        // stops syncing without stopping the timer.
        if (retryScheduled || prefs.getString("uni_hash", "").isEmpty()) return;
        retryScheduled = true;
        ui.postDelayed(new Runnable() {
            @Override public void run() {
                if (!prefs.getString("uni_hash", "").isEmpty()) cloudSync(false);
                ui.postDelayed(this, 45_000);
            }
        }, 45_000);
    }

    /**
     * Last writer wins by updatedAt. With local uni_ts 1000 and remote 2000 the remote copy is
     * applied; with local 3000 and remote 2000 the local copy is pushed; equal stamps do nothing;
     * no remote copy means a push.
     */
    private void cloudSync(boolean interactive) {
        final String hash = prefs.getString("uni_hash", "");
        if (hash.isEmpty()) { if (interactive) toast("Сначала подключите профиль"); return; }
        new Thread(() -> {
            boolean synced = false;
            try {
                JSONObject remote = CloudSync.pull(hash);
                long localTs = prefs.getLong("uni_ts", 0);
                // Настройки меняют интерфейс — применяем в главном потоке.
                if (remote != null && remote.optLong("updatedAt", 0) > localTs) ui.post(() -> applyRemote(remote));
                else if (remote == null || localTs > remote.optLong("updatedAt", 0)) {
                    JSONObject local = localPayload();
                    prefs.edit().putLong("uni_ts", local.optLong("updatedAt", 0)).apply();
                    CloudSync.push(hash, local);
                }
                // Set whenever no exception occurred, including when neither side changed.
                synced = true;
            } catch (Exception e) {
                // Сервер недоступен — повтор по таймеру scheduleCloudRetry.
                Log.e("CyroFenSync", "cloudSync", e);
            }
            final boolean ok = synced;
            ui.post(() -> {
                // Тост только при ручной синхронизации.
                if (interactive) toast(ok ? "Настройки синхронизированы"
                        : "Сервер недоступен — повторим позже");
            });
        }).start();
    }

    // ---- перенос входа с ПК: только куки нужных доменов между своими устройствами ----

    /** Собирает куки сервисов открытых окон в JSON. */
    private String exportSessionPlain() {
        // Cookies are read per pane for its service's start URL and keyed by pane id, so two
        // windows of one service carry the same cookie string. The output is
        // {"cookies":{"vk-1":"a=1; b=2"},"at":ms}.
        JSONObject cookies = new JSONObject();
        CookieManager manager = CookieManager.getInstance();
        List<String> ids = new ArrayList<>();
        for (Pane pane : panes) ids.add(pane.id);
        for (String id : ids) {
            Pane pane = findPane(id);
            Service service = pane == null ? findService(id) : findService(pane.service);
            if (service == null) continue;
            try {
                String value = manager.getCookie(service.url);
                if (value != null && !value.isEmpty()) cookies.put(id, value);
            } catch (Exception ignored) { }
        }
        JSONObject result = new JSONObject();
        try { result.put("cookies", cookies); result.put("at", System.currentTimeMillis()); }
        catch (Exception ignored) { }
        return result.toString();
    }

    /**
     * Each key must be a local pane id or a bare service id; for example "vk-2" is skipped when
     * this device only has vk-1. A string like "a=1; b=2" becomes two setCookie calls on the
     * service's start URL, each pair only as name=value. Cookies are then flushed and every window
     * reloaded.
     */
    private void importSession(String plain) {
        try {
            JSONObject root = new JSONObject(plain);
            JSONObject cookies = root.optJSONObject("cookies");
            if (cookies == null) return;
            CookieManager manager = CookieManager.getInstance();
            Iterator<String> keys = cookies.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Pane pane = findPane(key);
                Service service = pane == null ? findService(key) : findService(pane.service);
                if (service == null) continue;
                String cookieString = cookies.optString(key, "");
                // Строка куки разбивается по «;», каждая кука ставится отдельно.
                for (String part : cookieString.split(";")) {
                    String cookie = part.trim();
                    if (!cookie.isEmpty()) manager.setCookie(service.url, cookie, null);
                }
            }
            manager.flush();
            // Свежие куки видны только новым/перезагруженным страницам — обновляем все окна.
            for (WebView view : views.values()) {
                try { view.reload(); } catch (Throwable ignored) { }
            }
        } catch (Exception e) {
            Log.e("CyroFenSync", "importSession", e);
        }
    }

    /**
     * Sends the exported cookies on a worker thread; the result is reported by a toast posted to
     * the main thread.
     */
    private void pushSession() {
        String hash = prefs.getString("uni_hash", "");
        if (hash.isEmpty()) { toast("Сначала подключите профиль"); return; }
        new Thread(() -> {
            try {
                CloudSync.pushSession(hash, exportSessionPlain());
                ui.post(() -> toast("Вход отправлен"));
            } catch (Exception e) { ui.post(() -> toast("Не удалось отправить вход")); }
        }).start();
    }

    /**
     * Fetches on a worker thread, and a null result counts as failure; the import itself runs on
     * the main thread, where it reloads the windows.
     */
    private void pullSession() {
        String hash = prefs.getString("uni_hash", "");
        if (hash.isEmpty()) { toast("Сначала подключите профиль"); return; }
        new Thread(() -> {
            try {
                String plain = CloudSync.pullSession(hash);
                if (plain == null) throw new Exception("Нет данных");
                ui.post(() -> { importSession(plain); toast("Вход загружен"); });
            } catch (Exception e) { ui.post(() -> toast("Нет сохранённого входа с ПК")); }
        }).start();
    }

    /** После завершения загрузки открываем установщик APK. */
    private void registerDownloadReceiver() {
        // Receives every download-complete broadcast, looks up the downloaded file by id and
        // starts the package installer for it with read permission granted. When no installer can
        // start, a toast points to Downloads. If registering fails, downloads just finish without
        // the prompt.
        try {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (id < 0) return;
                    DownloadManager manager =
                            (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    Uri file = manager.getUriForDownloadedFile(id);
                    if (file == null) return;
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(file, "application/vnd.android.package-archive");
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try { startActivity(install); }
                    catch (Throwable e) { toast("Скачанный APK лежит в Загрузках"); }
                }
            };
            registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadReceiver = receiver;
        } catch (Throwable ignored) { }
    }

    /** Проверяет версию на сервере и предлагает скачать новую сборку APK. */
    private void checkUpdate() {
        // Offers an update only when the server's android.code is greater than VERSION_CODE. The
        // url field is appended to CloudSync.server(), and the file goes to the public Downloads
        // folder under the file field's name, "CyroFen.apk" by default; the receiver above opens
        // the installer when the download completes. Any error gives up quietly.
        new Thread(() -> {
            try {
                JSONObject info = CloudSync.versionInfo();
                JSONObject android = info.optJSONObject("android");
                if (android == null || android.optInt("code", 0) <= VERSION_CODE) return;
                String version = android.optString("version", "");
                String downloadUrl = android.optString("url", "");
                String absolute = CloudSync.server() + downloadUrl;
                final String fileName = android.optString("file", "CyroFen.apk");
                ui.post(() -> new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Обновление CyroFen")
                        .setMessage("Доступна версия " + version
                                + (android.has("notes") ? "\n\n" + android.optString("notes") : ""))
                        .setPositiveButton("Скачать", (dialog, which) -> {
                            try {
                                DownloadManager.Request request =
                                        new DownloadManager.Request(Uri.parse(absolute));
                                request.setDestinationInExternalPublicDir(
                                        Environment.DIRECTORY_DOWNLOADS, fileName);
                                request.setNotificationVisibility(
                                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE))
                                        .enqueue(request);
                                toast("APK скачивается в Загрузки");
                            } catch (Throwable throwable) {
                                toast("Не удалось начать загрузку");
                            }
                        })
                        .setNegativeButton("Позже", null)
                        .show());
            } catch (Exception ignored) { }
        }).start();
    }

    /**
     * Asks only for the permissions of camera, microphone and notifications that are not granted
     * yet, all in one request; nothing is requested when all are granted.
     */
    private void requestRuntimePermissions() {
        List<String> needed = new ArrayList<>();
        for (String permission : new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS
        }) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                needed.add(permission);
            }
        }
        if (!needed.isEmpty()) requestPermissions(needed.toArray(new String[0]), PERMISSIONS_REQUEST);
    }

    // ---- служебное ---------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Back closes an open popup first, then steps back in the active window's history, and
        // only then uses the default behaviour.
        if (popup != null) { popup.dismiss(); return; }
        WebView view = views.get(activeId);
        if (view != null && view.canGoBack()) view.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Сторож туннеля и повтор синхронизации не должны пережить экран.
        ui.removeCallbacksAndMessages(null);
        // Unregisters the receiver only if registering succeeded; the tunnel stops and every
        // WebView is destroyed before the activity goes away.
        if (downloadReceiver != null) unregisterReceiver(downloadReceiver);
        if (tunnel != null) tunnel.stop();
        for (WebView view : views.values()) view.destroy();
        views.clear();
        super.onDestroy();
    }
}
