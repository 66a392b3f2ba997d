package ru.cyrofen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Запуск приложения в Robolectric, который здесь заменяет Android: строит MainActivity,
 * как её запускает система, и печатает, что на экране. В прогон тестов не входит.
 * mvn -q test-compile exec:exec@start [-Dcyrofen.server=http://127.0.0.1:8080]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(1500);           // проверка обновления и облако отвечают из своих потоков
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Панель: " + Ui.bar(activity));
        System.out.println("«Здесь пока пусто» показано: " + Ui.welcomeShown(activity));
        WebView active = Ui.visible(activity);
        System.out.println("Активное окно: " + (active == null ? "нет" : Ui.url(active)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Диалог: " + shadowOf(dialog).getTitle() + " — " + shadowOf(dialog).getMessage());
        }
    }
}
