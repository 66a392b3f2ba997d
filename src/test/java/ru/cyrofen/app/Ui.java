/*
 * Builds MainActivity through Robolectric, records each controller in a static list so stopAll can
 * pause, stop and destroy the screens, and finds views by walking the decor view tree. Views are
 * looked up by text prefix, by button text within a row, or by the content description of
 * ImageButtons, which serve as the bar. Each click, start and intent delivery is followed by
 * idling the main looper, so posted work runs before the test inspects the result. Dialog helpers
 * work on the latest AlertDialog shown.
 */
package ru.cyrofen.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Помощник тестов: запуск экрана, поиск и нажатие его видов, ожидание фоновых потоков. */
final class Ui {

    /**
     * Static, so it outlives a single test; stopAll clears it, and the test classes call stopAll
     * after each test.
     */
    private static final List<ActivityController<MainActivity>> started = new ArrayList<>();

    static MainActivity start() {
        // setup() takes the activity through create, start, post-create, resume and visible, as a
        // system launch would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        // Runs what the activity posted to the main looper during startup before the caller looks
        // at it.
        idle();
        return controller.get();
    }

    /** Закрывает запущенные экраны (и их туннель), как при перезапуске. */
    static void stopAll() {
        for (ActivityController<MainActivity> controller : started) {
            // Only screens not yet destroyed go through pause, stop and destroy, in that order.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        started.clear();
    }

    /** Доставляет интент запущенному экрану, как система (singleTop). */
    static void deliver(MainActivity activity, Intent intent) {
        for (ActivityController<MainActivity> controller : started) {
            // Matching is by identity: an activity not started here gets no intent, but the looper
            // is still idled.
            if (controller.get() == activity) controller.newIntent(intent);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ждёт, пока фоновые потоки (облако) не доведут дело до условия. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times with 25 ms sleeps, about five seconds, idling the main looper each
        // round so results posted from background threads get handled. The final check fails the
        // test if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("не дождались", condition.getAsBoolean());
    }

    /**
     * Pre-order, depth-first walk: the root comes first, then each child's subtree in child order,
     * so the list follows the layout tree.
     */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> result = new ArrayList<>();
        if (type.isInstance(root)) result.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) result.addAll(all(group.getChildAt(i), type));
        }
        return result;
    }

    static TextView text(View root, String text) {
        for (TextView view : all(root, TextView.class)) {
            // Prefix match, so a label also finds a longer text that begins with it; the first
            // match in tree order wins.
            if (view.getText().toString().startsWith(text)) return view;
        }
        throw new AssertionError("нет «" + text + "»");
    }

    static void click(View root, String text) {
        text(root, text).performClick();
        idle();
    }

    /** Нажимает кнопку в строке настроек: «+ окно» у Telegram, «Выйти» у VK… */
    static void clickInRow(View root, String label, String button) {
        // Every ViewGroup in the tree is tried as a row. A row qualifies only if its direct
        // children include a Button with exactly the button text and a TextView with exactly the
        // label.
        for (ViewGroup row : all(root, ViewGroup.class)) {
            boolean labelled = false;
            Button target = null;
            for (int i = 0; i < row.getChildCount(); i++) {
                View child = row.getChildAt(i);
                // The Button test comes first because Button extends TextView, so a button's own
                // text never counts as the label.
                if (child instanceof Button && ((Button) child).getText().toString().equals(button)) target = (Button) child;
                else if (child instanceof TextView && ((TextView) child).getText().toString().equals(label)) labelled = true;
            }
            if (labelled && target != null) { target.performClick(); idle(); return; }
        }
        throw new AssertionError("нет строки " + label + " / " + button);
    }

    static View root(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Открывает настройки с кнопки панели и отдаёт их вид. */
    static View settings(MainActivity activity) {
        // Opens settings from the bar button described "Настройки"; the view returned is the
        // latest AlertDialog's decor view.
        bar(activity, "Настройки").performClick();
        idle();
        return dialog();
    }

    static View dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Requires that an AlertDialog has been shown; with none, getLatestAlertDialog gives null.
        return dialog.getWindow().getDecorView();
    }

    /** Вводит текст в (первое) поле диалога. */
    static void type(View root, String text) {
        // Throws IndexOutOfBoundsException when the view holds no EditText.
        all(root, EditText.class).get(0).setText(text);
    }

    static void dialogButton(int which) {
        // which is one of the DialogInterface.BUTTON_ constants (positive, negative, neutral).
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    static void addWindow(MainActivity activity, String service) {
        clickInRow(settings(activity), service, "+ окно");
    }

    static List<String> bar(MainActivity activity) {
        List<String> result = new ArrayList<>();
        for (ImageButton button : all(root(activity), ImageButton.class)) {
            // String.valueOf turns a missing description into the text "null" rather than failing.
            result.add(String.valueOf(button.getContentDescription()));
        }
        return result;
    }

    static ImageButton bar(MainActivity activity, String description) {
        for (ImageButton button : all(root(activity), ImageButton.class)) {
            if (description.contentEquals(button.getContentDescription())) return button;
        }
        throw new AssertionError("нет кнопки " + description);
    }

    static List<WebView> windows(MainActivity activity) {
        return all(root(activity), WebView.class);
    }

    static WebView visible(MainActivity activity) {
        // Returns the first WebView in tree order whose own visibility is VISIBLE, without regard
        // to its parents.
        for (WebView view : windows(activity)) if (view.getVisibility() == View.VISIBLE) return view;
        return null;
    }

    static String url(WebView view) {
        // Gives the URL Robolectric's shadow recorded from the last loadUrl call.
        return shadowOf(view).getLastLoadedUrl();
    }

    static boolean welcomeShown(MainActivity activity) {
        // isShown also requires every ancestor to be visible. text throws if the label is not in
        // the tree at all.
        return text(root(activity), "Здесь пока пусто").isShown();
    }

    /** Вызывает CyroFenNotify.notify, как это делает страница окна. */
    static void notify(WebView window, String title, String body) throws Exception {
        // Robolectric keeps objects added with addJavascriptInterface under their name. The method
        // is looked up on the object's runtime class and made accessible in case that class is not
        // public.
        Object bridge = shadowOf(window).getJavascriptInterface("CyroFenNotify");
        Method notify = bridge.getClass().getMethod("notify", String.class, String.class);
        notify.setAccessible(true);
        notify.invoke(bridge, title, body);
    }
}
