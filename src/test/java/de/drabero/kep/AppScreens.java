package de.drabero.kep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.drabero.kep.stub.KepServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * What the screen tests share: the stand-in server (fresh for each test), a login through the
 * login screen, and clicks and starts as the system would do them.
 */
public abstract class AppScreens {

    protected KepServer server;

    @Before
    public void startServer() throws Exception {
        server = KepServer.start(System.getProperty("kep.api"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs in as fahrer1 for the tour through the login screen; returns the screen it opens. */
    protected AlleSendungenActivity login(String tour) {
        LoginActivity login = submitLogin("fahrer1", "geheim1", tour);
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login, AlleSendungenActivity.class);
    }

    /** Opens the login screen, fills in its fields and taps the login button. */
    protected static LoginActivity submitLogin(String name, String pw, String tour) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.inputName, name);
        type(login, R.id.inputPassword, pw);
        type(login, R.id.inputTour, tour);
        click(login, "Anmelden");
        return login;
    }

    /** Runs the main looper until the condition holds, as answers of the server come in (10 s at most). */
    protected static void await(BooleanSupplier condition) {
        for (int waited = 0; !condition.getAsBoolean(); waited += 20) {
            assertTrue("timed out", waited < 10_000);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the activity that the given one started last, as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        return nextController(from, type).get();
    }

    protected static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the shown view that carries the text, as its android:onClick wiring does. */
    protected static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue("no view shows " + text, view != null);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            View target = view.isClickable() ? view : (View) view.getParent();
            if (target.isClickable()) {
                return target;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
