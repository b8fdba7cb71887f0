/*
 * Checks the information screen. Logout must clear the stored login and restart at the login
 * screen as a new task. The contact buttons must open a mail chooser and the link buttons a view
 * intent. The version screen must open and close. The debug button must store its state in
 * preferences, where LoginActivity.onCreate reads it back. Each button is found by its label, so a
 * changed label text breaks the click here.
 */
package de.drabero.kep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Logout, contact and link buttons, the version screen and the debug toggle. */
@RunWith(RobolectricTestRunner.class)
public class InformationenActivityTest extends AppScreens {

    @Test
    public void logoutClearsTheLoginAndOpensTheLoginScreen() {
        AlleSendungenActivity alle = login("101");
        SendungListenTest.openMenu(alle);
        click(alle, "Informationen");
        InformationenActivity info = next(alle, InformationenActivity.class);

        click(info, "Abmelden");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(info);
        // These are the four keys LoginActivity writes after a successful login.
        for (String key : new String[]{"session", "name", "pw", "tour"}) {
            assertNull(pref.getString(key, null));
        }
        Intent login = shadowOf(info).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The flags must match exactly, so the login screen starts a fresh task with nothing
        // behind it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    }

    @Test
    public void mailsLinksAndVersionScreen() {
        // Built directly, without a login; these buttons need no tour data.
        InformationenActivity info = Robolectric.setupActivity(InformationenActivity.class);
        assertMail(info, "Hilfe", "support@mailhost.example", "KEP App Kontakt");
        assertMail(info, "Fehler melden", "support@mailhost.example", "KEP App: Fehler-Report");
        assertLink(info, "Datenschutz", "https://www.site.example/?q=content/datenschutz");
        assertLink(info, "Impressum", "https://www.site.example/?q=content/impressum");
        assertLink(info, "Webseite", "https://www.site.example");

        click(info, "Version");
        InformationenVersionActivity version = next(info, InformationenVersionActivity.class);
        assertMail(version, "Kontakt", "info@mailhost.example", "Kontaktanfrage");
        click(version, "Zurück");
        assertTrue(version.isFinishing());
    }

    @Test
    public void debugToggleIsStoredAndRestoredAtLogin() {
        InformationenActivity info = Robolectric.setupActivity(InformationenActivity.class);
        // The label carries the state, so the click must name the current text.
        click(info, "Debug Modus (Deaktiviert)");
        assertEquals("Debug Modus (Aktiviert)", text(info, R.id.buttonDebug));
        assertEquals("true", PreferenceManager.getDefaultSharedPreferences(info).getString("debug", null));
        assertTrue(Globals.getDebug());

        // Reset first so the next assertion can only pass if LoginActivity.onCreate read "true"
        // from preferences.
        Globals.setDebug(false);
        Robolectric.setupActivity(LoginActivity.class);
        assertTrue(Globals.getDebug());

        // The second click switches debug off. LoginActivity then finds a value other than "true"
        // and sets debug false.
        click(info, "Debug Modus (Aktiviert)");
        Robolectric.setupActivity(LoginActivity.class);
        assertFalse(Globals.getDebug());
    }

    /**
     * The mail intent arrives wrapped in a chooser and is taken out of EXTRA_INTENT.
     */
    private static void assertMail(Activity screen, String button, String address, String subject) {
        click(screen, button);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto URI the scheme-specific part is the bare address.
        assertEquals(address, mail.getData().getSchemeSpecificPart());
        assertEquals(subject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private static void assertLink(Activity screen, String button, String url) {
        click(screen, button);
        Intent link = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(url, link.getDataString());
    }
}
