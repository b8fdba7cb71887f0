/*
 * Opens the detail screen from the full list after logging in to tour 101 and checks what it shows
 * for a delivery and for a pickup. For a delivery these are the recipient, all of the shipment's
 * parcels and the Zustellung button; for a pickup they are the sender and the Abholung button. The
 * call button asks for CALL_PHONE until it is granted and only then sends ACTION_CALL. The map
 * button sends a geo query built from the address to the Maps package.
 */
package de.drabero.kep;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The detail of a shipment, with call, map and the delivery or pickup button. */
@RunWith(RobolectricTestRunner.class)
public class SendungDetailActivityTest extends AppScreens {

    @Test
    public void deliveryDetailShowsAllParcelsAndActions() {
        AlleSendungenActivity alle = login("101");
        // Row 0 of the full list is the first delivery, the shipment with two parcels.
        SendungDetailActivity detail = open(alle, 0);

        assertEquals("Müller Bürobedarf Einkauf", text(detail, R.id.TitleLabel));
        assertEquals("Empfänger", text(detail, R.id.RecipientTypeLabel));
        assertEquals("Lindenweg 4 \n28199 Bremen", text(detail, R.id.RecipientAddressLabel));
        assertEquals("17.12.2026", text(detail, R.id.ShipmentDateLabel));
        assertEquals("Mit 2 Stück und ges. 12.5 kg", text(detail, R.id.ShipmentInfoLabel));
        assertEquals("Bitte beim Nachbarn abgeben", text(detail, R.id.DeliveryInformationLabel));
        // Both parcel numbers are listed, although the list row stands for the shipment's first
        // parcel only.
        assertEquals("Packstücke:\n340000000011\n340000000012", text(detail, R.id.DeliveryItemsLabel));
        assertEquals(View.GONE, detail.findViewById(R.id.ButtonAbholung).getVisibility());

        click(detail, "Anrufen");
        // Without the permission, the first tap only starts the permission request; no call intent
        // is sent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(detail).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        // After granting, the same button sends the call directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        click(detail, "Anrufen");
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0421555111", call.getDataString());

        click(detail, "Karte");
        Intent map = shadowOf(detail).getNextStartedActivity();
        // The query is the address as shown, percent-encoded, with its line break as %0A.
        assertEquals("geo:0,0?q=Lindenweg%204%20%0A28199%20Bremen", map.getData().toString());
        assertEquals("com.google.android.apps.maps", map.getPackage());

        click(detail, "Zustellung");
        Intent zustellung = shadowOf(detail).getNextStartedActivity();
        assertEquals(ZustellungActivity.class.getName(), zustellung.getComponent().getClassName());
        // itemIndex is passed as a string, and it matches the row's position in the full list.
        assertEquals("0", zustellung.getStringExtra("itemIndex"));
        assertEquals("all", zustellung.getStringExtra("shipmentType"));
        assertEquals("single", zustellung.getStringExtra("type"));
    }

    @Test
    public void pickupDetailShowsTheSenderAndTheAbholungButton() {
        AlleSendungenActivity alle = login("101");
        // Granted before the first tap, so the call intent comes at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Row 3 is the only pickup in tour 101.
        SendungDetailActivity detail = open(alle, 3);

        assertEquals("Absender", text(detail, R.id.RecipientTypeLabel));
        assertEquals("Industriestraße 9 \n28237 Bremen", text(detail, R.id.RecipientAddressLabel));
        assertEquals(View.GONE, detail.findViewById(R.id.ButtonZustellung).getVisibility());
        click(detail, "Anrufen");
        assertEquals("tel:0421555444", shadowOf(detail).getNextStartedActivity().getDataString());

        click(detail, "Abholung");
        assertEquals(ZustellungActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps a row of the list, which opens its detail. */
    static SendungDetailActivity open(android.app.Activity list, int position) {
        ListView listView = list.findViewById(R.id.ListView);
        // A null view is enough here: the list's item listener is called with the position alone.
        listView.performItemClick(null, position, 0);
        return next(list, SendungDetailActivity.class);
    }
}
