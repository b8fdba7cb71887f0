/*
 * Drives the delivery screen under Robolectric against the local test server, from the list screen
 * that login("101") returns. fromDetail opens a row's detail and taps its delivery or pickup
 * button, sign draws a stroke on the signature screen and brings the delivery screen back to the
 * front, and deliver taps "Abschließen" and waits for the list screen. After these steps, each
 * test checks what the server recorded for each parcel and how the Globals shipment lists changed.
 */
package de.drabero.kep;

import static de.drabero.kep.AuslieferungActivityTest.queueFirstTwo;
import static de.drabero.kep.SendungDetailActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.github.gcacace.signaturepad.views.SignaturePad;

import de.drabero.kep.stub.KepServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Delivering with status and signature, and completing a pickup. */
@RunWith(RobolectricTestRunner.class)
public class ZustellungActivityTest extends AppScreens {

    @Test
    public void deliveryReportsEveryParcelOfTheShipment() throws Exception {
        AlleSendungenActivity alle = login("101");
        // Row 0's shipment carries the two parcels 340000000011 and 340000000012 that the loop
        // below checks.
        ActivityController<ZustellungActivity> zustellung = fromDetail(alle, 0);
        click(zustellung.get(), "AF");
        click(zustellung.get(), "BN");
        // After choosing AF, OK shows the inactive tint and AF the primary one, so the status
        // buttons behave as a single choice.
        assertEquals(alle.getColor(R.color.accentColorInactive), tint(zustellung.get(), R.id.ButtonDeliveryStatusOK));
        assertEquals(alle.getColor(R.color.accentColorPrimary), tint(zustellung.get(), R.id.ButtonDeliveryStatusAF));
        sign(zustellung);

        // Finishing without a name sends nothing and only sets the required-field error on the
        // name input.
        click(zustellung.get(), "Abschließen");
        assertEquals("Pflichtfeld", error(zustellung.get(), R.id.inputName));

        type(zustellung.get(), R.id.inputName, "Max Müller");
        AlleSendungenActivity back = deliver(zustellung.get());
        // Both parcels get the same status, status info and name, so one delivery covers every
        // parcel of the shipment.
        for (String colli : new String[]{"340000000011", "340000000012"}) {
            JSONObject status = server.status(colli);
            assertEquals("AF", status.getString("status"));
            assertEquals("BN", status.getString("st_info"));
            assertEquals("Max Müller", status.getString("name"));
        }
        // Four shipments were listed before this delivery, so three rows remain and shipment 5002
        // moves to the front.
        assertEquals(3, ((ListView) back.findViewById(R.id.ListView)).getAdapter().getCount());
        assertEquals("5002", Globals.getShipments().getJSONObject(0).getString("Sendung"));
    }

    @Test
    public void signatureShowsAndGoesAlongAsPng() throws Exception {
        ActivityController<ZustellungActivity> zustellung = fromDetail(login("101"), 0);
        // The finish button stays hidden until a signature has been saved.
        assertEquals(View.GONE, zustellung.get().findViewById(R.id.ButtonZustellung).getVisibility());
        sign(zustellung);

        assertNotNull(((ImageView) zustellung.get().findViewById(R.id.SignatureImageView)).getDrawable());
        assertEquals(View.VISIBLE, zustellung.get().findViewById(R.id.ButtonZustellung).getVisibility());
        type(zustellung.get(), R.id.inputName, "Max Müller");
        deliver(zustellung.get());
        // The server keeps the signature as Base64 text, which must decode to a PNG 300 pixels
        // wide even though the stroke reaches only x = 160.
        byte[] png = Base64.decode(server.status("340000000011").getString("sign"), Base64.DEFAULT);
        Bitmap signature = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(300, signature.getWidth());
    }

    @Test
    public void documentNumberIsRequiredForIdentOrAChosenDocument() throws Exception {
        // Row 2 (parcel 340000000031) requires a document number for identification.
        ActivityController<ZustellungActivity> zustellung = fromDetail(login("101"), 2);
        ZustellungActivity screen = zustellung.get();
        sign(zustellung);
        type(screen, R.id.inputName, "Jan Becker");

        click(screen, "Abschließen");
        assertEquals("Pflichtfeld", error(screen, R.id.inputDocumentNumber));
        // Choosing K hides the document number field, and choosing R shows it again and makes it
        // required once more.
        click(screen, "K");
        assertEquals(View.GONE, screen.findViewById(R.id.DokumentNumberView).getVisibility());
        click(screen, "R");
        click(screen, "Abschließen");
        assertEquals("Pflichtfeld", error(screen, R.id.inputDocumentNumber));
        // While validation fails, nothing reaches the server.
        assertNull(server.status("340000000031"));

        type(screen, R.id.inputDocumentNumber, "L01X00T47");
        deliver(screen);
        assertEquals("R", server.status("340000000031").getString("id_info"));
        assertEquals("L01X00T47", server.status("340000000031").getString("id_dok"));
    }

    @Test
    public void queueDeliveryReportsEveryQueuedShipment() throws Exception {
        // Two shipments are queued, and "Alle zustellen" opens one delivery screen for both.
        AuslieferungActivity queue = queueFirstTwo(login("101"));
        click(queue, "Alle zustellen");
        ActivityController<ZustellungActivity> zustellung = nextController(queue, ZustellungActivity.class);

        ZustellungActivity screen = zustellung.get();
        assertEquals("2 Sendungen", text(screen, R.id.ShipmentsMultipleLabel));
        // 5002 is cash on delivery, paid in cash
        assertEquals(View.VISIBLE, screen.findViewById(R.id.NachnameView).getVisibility());
        // The name option S is disabled when several shipments are delivered at once.
        assertFalse(screen.findViewById(R.id.ButtonDeliveryStatusNameS).isEnabled());
        sign(zustellung);
        type(screen, R.id.inputName, "Empfang");
        AlleSendungenActivity back = deliver(screen);

        // Three parcels are checked: the two of the first shipment and one of the second, all with
        // cash-on-delivery info B.
        for (String colli : new String[]{"340000000011", "340000000012", "340000000021"}) {
            assertEquals("B", server.status(colli).getString("nn_info"));
        }
        // Two of the four shipments are gone from the list, and the queue is emptied.
        assertEquals(2, ((ListView) back.findViewById(R.id.ListView)).getAdapter().getCount());
        assertEquals(0, Globals.getShipmentsQueue().length());
    }

    @Test
    public void debugModeSendsToTheTestAddressAndRecordsNothing() throws Exception {
        // commit() writes the preference synchronously, so the delivery screen opened next already
        // sees debug mode.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("debug", "true").commit();
        ActivityController<ZustellungActivity> zustellung = fromDetail(login("101"), 0);
        // In debug mode, opening the delivery screen shows an "Info" dialog.
        assertEquals("Info", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        sign(zustellung);
        type(zustellung.get(), R.id.inputName, "Max Müller");
        deliver(zustellung.get());
        // The test endpoint validates the request but records nothing, so no status exists
        // afterwards.
        assertNull(server.status("340000000011"));
    }

    @Test
    public void serverErrorShowsTheErrorDialog() throws Exception {
        AlleSendungenActivity alle = login("101");
        // a parcel the server does not know (stale data)
        Globals.getShipmentsAll().getJSONObject(1).put("Colli", "340000000099");
        // Row 0 now holds one unknown parcel, and the server rejects the whole request because
        // every entry must name a known parcel.
        ActivityController<ZustellungActivity> zustellung = fromDetail(alle, 0);
        sign(zustellung);
        type(zustellung.get(), R.id.inputName, "Max Müller");
        click(zustellung.get(), "Abschließen");
        // The error dialog appears only after the server has answered, so the test polls for it.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals("Ausführung Fehlgeschlagen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(server.status("340000000011"));
        // nothing is taken from the lists before the server confirmed
        assertEquals(4, Globals.getShipments().length());
        assertEquals("5001", Globals.getShipmentsDelivery().getJSONObject(0).getString("Sendung"));

        // no connection at all shows the error too
        server.stop();
        // Clearing the recorded dialog makes the next await wait for a new dialog instead of
        // returning on the old one.
        ShadowAlertDialog.reset();
        click(zustellung.get(), "Abschließen");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(4, Globals.getShipments().length());

        // a retry sends the shipment again
        server = KepServer.start(System.getProperty("kep.api"));
        // Restoring the real parcel number lets the retry pass validation. Afterwards four
        // shipments become three.
        Globals.getShipmentsAll().getJSONObject(1).put("Colli", "340000000012");
        deliver(zustellung.get());
        assertEquals("OK", server.status("340000000012").getString("status"));
        assertEquals(3, Globals.getShipments().length());
    }

    @Test
    public void pickupIsReportedWithoutDeliveryFields() throws Exception {
        AlleSendungenActivity alle = login("101");
        // Row 3 is a pickup (parcel 340000000041), so fromDetail taps Abholung.
        ZustellungActivity zustellung = fromDetail(alle, 3).get();
        // Pickups hide the name field, so no signature or name is needed before finishing.
        assertEquals(View.GONE, zustellung.findViewById(R.id.NameView).getVisibility());

        AlleSendungenActivity back = deliver(zustellung);
        assertEquals("OK", server.status("340000000041").getString("status"));
        assertEquals(3, ((ListView) back.findViewById(R.id.ListView)).getAdapter().getCount());
        // The shipment leaves the pickup list and becomes the first entry of the done list.
        assertEquals(0, Globals.getShipmentsPickUp().length());
        assertEquals("5004", Globals.getShipmentsDone().getJSONObject(0).getString("Sendung"));
    }

    /** Opens the row's detail and taps its Zustellung or Abholung button. */
    private static ActivityController<ZustellungActivity> fromDetail(AlleSendungenActivity alle, int position) {
        SendungDetailActivity detail = open(alle, position);
        // Delivery rows show ButtonZustellung and pickup rows show ButtonAbholung, so the visible
        // one decides which button is tapped.
        detail.findViewById(detail.findViewById(R.id.ButtonZustellung).getVisibility() == View.VISIBLE
                ? R.id.ButtonZustellung : R.id.ButtonAbholung).performClick();
        return nextController(detail, ZustellungActivity.class);
    }

    /** Draws a stroke on the signature screen, saves it and returns to the delivery screen. */
    private static void sign(ActivityController<ZustellungActivity> zustellung) {
        click(zustellung.get(), "Unterschrift");
        ZustellungSignatureActivity signature = next(zustellung.get(), ZustellungSignatureActivity.class);
        SignaturePad pad = signature.findViewById(R.id.mSignaturePad);
        // Pending main-looper work runs before the touches are dispatched to the pad.
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        int[][] stroke = {{10, 10}, {60, 40}, {120, 90}, {160, 60}};
        for (int i = 0; i < stroke.length; i++) {
            // The first point is ACTION_DOWN, the last is ACTION_UP and the others are
            // ACTION_MOVE. Event times are 0, 40, 80 and 120 ms after t.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == stroke.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, action, stroke[i][0], stroke[i][1], 0));
        }
        click(signature, "Speichern");
        // Pausing and resuming makes the delivery screen run its resume code again, as it would
        // when coming back from the signature screen.
        zustellung.pause().resume();
    }

    /** Taps the deliver button and waits for the return to the list of all shipments. */
    private static AlleSendungenActivity deliver(ZustellungActivity zustellung) {
        click(zustellung, "Abschließen");
        // Polls until the delivery screen has started its next activity, which next() then takes
        // as the list screen.
        await(() -> shadowOf(zustellung).peekNextStartedActivity() != null);
        return next(zustellung, AlleSendungenActivity.class);
    }

    private static int tint(ZustellungActivity zustellung, int id) {
        // The tint's default color is the value compared against the color resources.
        return ((Button) zustellung.findViewById(id)).getBackgroundTintList().getDefaultColor();
    }

    private static String error(ZustellungActivity zustellung, int id) {
        CharSequence error = ((EditText) zustellung.findViewById(id)).getError();
        // Returns null when no error is set, so the caller can compare directly against
        // "Pflichtfeld".
        return error == null ? null : error.toString();
    }
}
