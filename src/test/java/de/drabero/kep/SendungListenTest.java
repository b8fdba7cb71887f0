/*
 * Checks the three shipment lists and the drawer that moves between them. After a login to tour
 * 101 the full list has one row per shipment, and the delivery and pickup lists show their share.
 * A tour without shipments shows the placeholder on each list instead. Rows are built straight
 * from the adapter with row, and the drawer is opened with openMenu, which drives the drawer's
 * animation frame by frame. Both helpers are shared with other screen tests.
 */
package de.drabero.kep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The three shipment lists and the navigation drawer. */
@RunWith(RobolectricTestRunner.class)
public class SendungListenTest extends AppScreens {

    @Test
    public void alleSendungenShowsDeliveriesAndPickups() {
        ListView list = login("101").findViewById(R.id.ListView);

        // Four rows for five parcels: the list shows one row per shipment.
        assertEquals(4, list.getAdapter().getCount());
        View delivery = row(list, 0);
        assertEquals("Müller Bürobedarf Einkauf", label(delivery, R.id.TitleLabel));
        assertEquals("Mit 2 Stück und ges. 12.5 kg", label(delivery, R.id.ShipmentInfoLabel));
        // Delivery and pickup rows differ in label, card tint and icon, all checked by
        // assertDirection.
        assertDirection(delivery, "Lieferung", R.color.accentColorPrimary, R.mipmap.icon_lieferungen);
        assertEquals(View.VISIBLE, delivery.findViewById(R.id.AuslieferungAddView).getVisibility());

        View pickup = row(list, 3);
        // The expected title keeps a trailing space, so the comparison must include it.
        assertEquals("Weber Elektro ", label(pickup, R.id.TitleLabel));
        assertEquals("13:00 bis 16:00", label(pickup, R.id.ShipmentTimeLabel));
        assertDirection(pickup, "Abholung", R.color.accentColorPrimaryAlternative, R.mipmap.icon_abholungen);
        // Pickups cannot be queued. Their add view is INVISIBLE rather than GONE, so it still
        // takes its place in the row.
        assertEquals(View.INVISIBLE, pickup.findViewById(R.id.AuslieferungAddView).getVisibility());
    }

    @Test
    public void lieferungenAndAbholungenShowTheirShare() {
        AlleSendungenActivity alle = login("101");

        // Both lists are opened from the full list; each next consumes the intent it reads.
        ListView lieferungen = goTo(alle, "Lieferungen", LieferungenActivity.class).findViewById(R.id.ListView);
        assertEquals(3, lieferungen.getAdapter().getCount());
        assertEquals("Jan Becker ", label(row(lieferungen, 2), R.id.TitleLabel));
        assertEquals("Mit Identprüfung", label(row(lieferungen, 2), R.id.PersonalDeliveryLabel));

        ListView abholungen = goTo(alle, "Abholungen", AbholungenActivity.class).findViewById(R.id.ListView);
        assertEquals(1, abholungen.getAdapter().getCount());
        assertEquals("Abholung", label(row(abholungen, 0), R.id.ShipmentDirectionLabel));
    }

    @Test
    public void emptyTourShowsThePlaceholderOnEveryList() {
        // Tour 999 returns no parcels. The other two lists are built directly because they read
        // the same lists in Globals.
        AlleSendungenActivity alle = login("999");
        for (Activity list : new Activity[]{alle, Robolectric.setupActivity(LieferungenActivity.class),
                Robolectric.setupActivity(AbholungenActivity.class)}) {
            assertEquals(View.INVISIBLE, list.findViewById(R.id.ListView).getVisibility());
            assertEquals(View.VISIBLE, list.findViewById(R.id.EmptyPlaceholderView).getVisibility());
            assertEquals("Es konnten leider keine Sendungen gefunden werden ...", text(list, R.id.textViewStatusTitle));
        }
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        AlleSendungenActivity alle = login("101");
        // The three arrays share indexes: entry i opens screens[i], and shown[i] is that same
        // screen.
        String[] entries = {"Alle Sendungen", "Abholungen", "Lieferungen", "Informationen"};
        Class<?>[] screens = {AlleSendungenActivity.class, AbholungenActivity.class, LieferungenActivity.class,
                InformationenActivity.class};
        Activity[] shown = {alle, Robolectric.setupActivity(AbholungenActivity.class),
                Robolectric.setupActivity(LieferungenActivity.class), Robolectric.setupActivity(InformationenActivity.class)};

        for (int from = 0; from < shown.length; from++) {
            for (int to = 0; to < entries.length; to++) {
                // The drawer is opened again before every click, because click only finds views
                // that are shown.
                openMenu(shown[from]);
                click(shown[from], entries[to]);
                if (from == to) {
                    // Choosing the screen already shown starts nothing.
                    assertNull(shadowOf(shown[from]).getNextStartedActivity());
                } else {
                    assertEquals(entries[to] + " from " + entries[from], screens[to].getName(),
                            shadowOf(shown[from]).getNextStartedActivity().getComponent().getClassName());
                }
            }
        }
    }

    private static <T extends Activity> T goTo(Activity from, String entry, Class<T> screen) {
        openMenu(from);
        click(from, entry);
        return next(from, screen);
    }

    /** Taps the menu button and lets the drawer's animation run until it is open. */
    static void openMenu(Activity activity) {
        // Robolectric does not draw, so the loop advances the looper 16 ms at a time and calls
        // computeScroll to move the drawer. It stops after at most 100 frames, or 1.6 s of looper
        // time.
        click(activity, "Menü");
        DrawerLayout drawer = activity.findViewById(R.id.ViewContainer);
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(Gravity.LEFT); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
    }

    static View row(ListView list, int position) {
        // Passing a null convert view builds a fresh row from the adapter's current data. It is
        // not the row on screen, but its click listeners still run.
        return list.getAdapter().getView(position, null, list);
    }

    static String label(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void assertDirection(View row, String direction, int color, int icon) {
        assertEquals(direction, label(row, R.id.ShipmentDirectionLabel));
        // The card's color is read from its background tint list and compared with the resolved
        // resource color.
        assertEquals(row.getContext().getColor(color),
                ((CardView) row.findViewById(R.id.ShipmentDirectionView)).getBackgroundTintList().getDefaultColor());
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.ShipmentIcon)).getDrawable()).getCreatedFromResId());
    }
}
