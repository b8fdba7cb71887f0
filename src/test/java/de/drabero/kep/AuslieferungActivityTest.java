/*
 * Checks the queue of shipments set aside for delivery. Rows are queued by tapping their add view,
 * and the banner count and Globals.getShipmentsQueue reflect what was added. The first test adds
 * from two lists and shows that a shipment already queued is refused with a dialog. The second
 * test opens the queue through the banner, removes rows and starts the delivery of all queued
 * shipments. The static helpers add and queueFirstTwo are shared with other screen tests.
 */
package de.drabero.kep;

import static de.drabero.kep.SendungListenTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Queueing deliveries from the lists, and the queue screen. */
@RunWith(RobolectricTestRunner.class)
public class AuslieferungActivityTest extends AppScreens {

    @Test
    public void rowsQueueOnceAndTheBannerCounts() throws Exception {
        AlleSendungenActivity alle = login("101");
        // openedBy returns the list it clicked in, so next reads the intent that this screen
        // started.
        LieferungenActivity lieferungen = next(openedBy(alle, "Lieferungen"), LieferungenActivity.class);

        // Row 1 of the delivery list is shipment 5002, the same shipment as row 1 of the full list
        // used below.
        add(lieferungen, 1);
        assertEquals("1 Sendungen zur Auslieferung vorgemerkt", text(lieferungen, R.id.StatusViewLabel));
        // The queue lives in Globals, so the banner on the full list counts the entry added from
        // the delivery list too.
        add(alle, 0);
        assertEquals(View.VISIBLE, alle.findViewById(R.id.StatusViewContainer).getVisibility());
        assertEquals("2 Sendungen zur Auslieferung vorgemerkt", text(alle, R.id.StatusViewLabel));

        // 5002 again, now from the list of all shipments
        add(alle, 1);
        assertEquals("Die ausgewählte Sendung ist bereits zur Auslieferung vorgemerkt.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused duplicate leaves the count at 2.
        assertEquals(2, Globals.getShipmentsQueue().length());

        alle.findViewById(R.id.StatusViewContainer).performClick();
        assertEquals(AuslieferungActivity.class.getName(),
                shadowOf(alle).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void queueScreenRemovesRowsAndDeliversAll() throws Exception {
        AuslieferungActivity queue = queueFirstTwo(login("101"));

        ListView list = queue.findViewById(R.id.ListView);
        assertEquals(2, list.getAdapter().getCount());
        View first = row(list, 0);
        // Rows on the queue screen hide the add view entirely (GONE), since every row shown is
        // already queued.
        assertEquals(View.GONE, first.findViewById(R.id.AuslieferungAddView).getVisibility());
        first.findViewById(R.id.AuslieferungRemoveView).performClick();
        assertEquals(1, list.getAdapter().getCount());
        // Removing row 0 leaves 5002, which shows that the queue keeps the order in which
        // shipments were added.
        assertEquals("5002", Globals.getShipmentsQueue().getJSONObject(0).getString("Sendung"));

        click(queue, "Alle zustellen");
        Intent zustellung = shadowOf(queue).getNextStartedActivity();
        assertEquals(ZustellungActivity.class.getName(), zustellung.getComponent().getClassName());
        // The extras tell the delivery screen to take its shipments from the queue, several at
        // once.
        assertEquals("queue", zustellung.getStringExtra("shipmentType"));
        assertEquals("multiple", zustellung.getStringExtra("type"));

        // Removing the last remaining row finishes the queue screen.
        row(list, 0).findViewById(R.id.AuslieferungRemoveView).performClick();
        assertTrue(queue.isFinishing());
    }

    /** Queues the first two shipments of the list and taps the banner, which opens the queue. */
    static AuslieferungActivity queueFirstTwo(AlleSendungenActivity alle) {
        add(alle, 0);
        add(alle, 1);
        alle.findViewById(R.id.StatusViewContainer).performClick();
        return next(alle, AuslieferungActivity.class);
    }

    /** Taps the add view of a list row. */
    static void add(android.app.Activity list, int position) {
        ListView listView = list.findViewById(R.id.ListView);
        row(listView, position).findViewById(R.id.AuslieferungAddView).performClick();
    }

    /**
     * The drawer must be open first, because click only finds views that are shown.
     */
    private static android.app.Activity openedBy(android.app.Activity from, String entry) {
        SendungListenTest.openMenu(from);
        click(from, entry);
        return from;
    }
}
