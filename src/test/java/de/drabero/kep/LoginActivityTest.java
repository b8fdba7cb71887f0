/*
 * Runs the login screen against the server each test starts through AppScreens. It covers a good
 * login, an empty field, a wrong password and a server that cannot be reached. The good login is
 * checked through the lists in Globals and the stored preferences. The failures are checked
 * through the error dialog and the absence of a started activity.
 */
package de.drabero.kep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The login against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppScreens {

    @Test
    public void loginFillsTheTourAndOpensAlleSendungen() throws Exception {
        AlleSendungenActivity alle = login("101");

        // Five parcels but four shipments: two parcels share one shipment, and setShipments keeps
        // only its first.
        assertEquals(5, Globals.getShipmentsAll().length());
        assertEquals(4, Globals.getShipments().length());
        // Shipment order follows the order of DATA in the server's answer.
        assertEquals("5001", Globals.getShipments().getJSONObject(0).getString("Sendung"));
        assertEquals(3, Globals.getShipmentsDelivery().length());
        assertEquals(1, Globals.getShipmentsPickUp().length());
        assertEquals(0, Globals.getShipmentsQueue().length());
        assertEquals(0, Globals.getShipmentsDone().length());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(alle);
        assertEquals("fahrer1", pref.getString("name", null));
        assertEquals("geheim1", pref.getString("pw", null));
        assertEquals("101", pref.getString("tour", null));
        // Only checks that some session ID was stored; its value comes from the server.
        assertTrue(pref.getString("session", "").length() > 0);
    }

    @Test
    public void emptyFieldIsRequiredAndNothingIsSent() throws Exception {
        LoginActivity login = submitLogin("fahrer1", "", "101");
        // Gives a request, had one been sent, time to answer; the assertions below must still find
        // no dialog and no new screen.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("Pflichtfeld", ((EditText) login.findViewById(R.id.inputPassword)).getError().toString());
        // Only empty fields get the error; name was filled, so it stays null.
        assertNull(((EditText) login.findViewById(R.id.inputName)).getError());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheErrorDialog() {
        LoginActivity login = submitLogin("fahrer1", "falsch", "101");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Anmeldung Fehlgeschlagen", shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void unreachableServerShowsTheErrorDialog() {
        // Stopping the server first makes the connection fail, so the dialog must come from
        // ResponseHandler.onFailure.
        server.stop();
        LoginActivity login = submitLogin("fahrer1", "geheim1", "101");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
