/*
 * Shows the pickup shipments held in the shared Globals singleton's pick-up JSON array as a list
 * of cards, or a placeholder message when that array is empty. onCreate wires the views and the
 * swipe-to-refresh listener, then calls getData, which rebuilds ListItems from the array and binds
 * a fresh ListAdapter; onResume calls getData again, so each return to the screen re-reads the
 * array. The inner adapter renders each JSONObject as either a pickup or a delivery card,
 * depending on its "Abholauftrag" field. Tapping a row opens the detail screen with the row's
 * position, and the drawer handlers move to the sibling screens.
 */
package de.drabero.kep;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.ybq.android.spinkit.style.DoubleBounce;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class AbholungenActivity extends AppCompatActivity {

    /**
     * Shared singleton whose pick-up array is read afresh on every getData call; ListItems is only
     * a snapshot of it.
     */
    private Globals g = Globals.getInstance();
    private DrawerLayout mDrawerLayout;

    /**
     * Backing list handed to ListAdapter by reference; its order follows the array's indices,
     * which the click handler passes on as "itemIndex".
     */
    private List<Items> ListItems = new ArrayList<>();
    private  ArrayAdapter<Items> adapter;
    private SwipeRefreshLayout swipeContainer;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abholungen);
        // Keeps the content layout stable when the system bars are shown or hidden.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        mDrawerLayout = findViewById(R.id.ViewContainer);
        DoubleBounce doubleBounce = new DoubleBounce();
        progressBar = findViewById(R.id.progressBar);
        progressBar.setIndeterminateDrawable(doubleBounce);
        swipeContainer = findViewById(R.id.swipeContainer);
        // A swipe does not fetch anything new here; it only re-reads the in-memory array through
        // getData, which also turns the refresh spinner off.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    getData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        swipeContainer.setColorSchemeResources(R.color.accentColorPrimary);
        // On first launch the list is built twice, here and again in onResume, which the lifecycle
        // always runs right after onCreate.
        try {
            getData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Registered once; the ListView keeps this listener when getData later replaces its
        // adapter.
        registerClickCallback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            getData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the progress bar and stops the refresh indicator before branching, so both end in the
     * same state whether or not shipments exist.
     */
    private void getData() throws JSONException {
        progressBar.setVisibility(View.INVISIBLE);
        swipeContainer.setRefreshing(false);
        // An array length of zero selects the placeholder branch.
        if (g.getShipmentsPickUp().length() > 0) {
            // Without this clear, every refresh would append again; three shipments after two
            // getData calls would show six rows.
            ListItems.clear();
            ListView listView = findViewById(R.id.ListView);
            RelativeLayout emptyView = findViewById(R.id.EmptyPlaceholderView);
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
            populateList();
            populateListView();
        } else {
            ListView listView = findViewById(R.id.ListView);
            RelativeLayout emptyView = findViewById(R.id.EmptyPlaceholderView);
            TextView title = findViewById(R.id.textViewStatusTitle);
            listView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
            title.setText("Es konnten leider keine Sendungen gefunden werden ...");
        }
    }

    /**
     * Wraps each array element in an Items, in index order; an element whose get throws
     * JSONException is logged and skipped.
     */
    private void populateList() {
        for (int i = 0; i < g.getShipmentsPickUp().length(); i++) {
            try {
                JSONObject item = (JSONObject) g.getShipmentsPickUp().get(i);
                ListItems.add(new Items(item));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates a new adapter over the same ListItems on every call rather than notifying the old
     * one.
     */
    private void populateListView() {
        adapter = new ListAdapter();
        ListView listView = findViewById(R.id.ListView);
        listView.setAdapter(adapter);
    }

    private void registerClickCallback() {
        ListView listView = findViewById(R.id.ListView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AbholungenActivity.this, SendungDetailActivity.class);
                intent.putExtra("itemIndex", Integer.toString(position));
                intent.putExtra("shipmentType", "pickup");
                intent.putExtra("type", "single");
                startActivity(intent);
            }
        });
    }

    /**
     * Below API 23, the camera permission is granted at install, so the scanner starts directly.
     * On newer versions it starts only if CAMERA is already granted; otherwise a request with code
     * 1001 and an explanation text is made instead.
     */
    public void openScanner(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startActivity(new Intent(this, SendungenScannerActivity.class));
        } else {
            if (EasyPermissions.hasPermissions(this, android.Manifest.permission.CAMERA)) {
                startActivity(new Intent(this, SendungenScannerActivity.class));
            } else {
                EasyPermissions.requestPermissions(this, "Um den Vorgang starten zu können, braucht die App Ihre Freigabe.", 1001, android.Manifest.permission.CAMERA);
            }
        }
    }

    /**
     * Renders rows from ListItems using the item_sendung layout, reusing recycled row views.
     */
    private class ListAdapter extends ArrayAdapter<Items> {

        public ListAdapter() {
            super(AbholungenActivity.this, R.layout.item_sendung, ListItems);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            // Inflates only when no recycled view is offered; every label is then set again below,
            // so a reused view shows the current row.
            if (itemView == null) {
                itemView = getLayoutInflater().inflate(R.layout.item_sendung, parent, false);
            }

            TextView title = itemView.findViewById(R.id.TitleLabel);
            CardView directionView = itemView.findViewById(R.id.ShipmentDirectionView);
            TextView directionLabel = itemView.findViewById(R.id.ShipmentDirectionLabel);
            TextView dateLabel = itemView.findViewById(R.id.ShipmentDateLabel);
            TextView timeLabel = itemView.findViewById(R.id.ShipmentTimeLabel);
            ImageView iconView = itemView.findViewById(R.id.ShipmentIcon);
            TextView info = itemView.findViewById(R.id.ShipmentInfoLabel);
            TextView number = itemView.findViewById(R.id.ShipmentNumberLabel);
            TextView place = itemView.findViewById(R.id.ShipmentPlaceLabel);
            TextView type = itemView.findViewById(R.id.ShipmentTypeLabel);
            TextView deliveryLabel = itemView.findViewById(R.id.PersonalDeliveryLabel);
            TextView deliveryItemNumber = itemView.findViewById(R.id.NumberDeliveryItemsLabel);
            LinearLayout deliveryAddView = itemView.findViewById(R.id.AuslieferungAddView);
            // Row data comes from ListItems at the given position, the same list the adapter was
            // built on.
            Items currentItem = ListItems.get(position);
            JSONObject item = currentItem.getItem();

            // Stores the row position on the add view; it is reset on each bind because row views
            // are recycled across positions.
            deliveryAddView.setTag(position);

            try {
                // getString throws if any of these keys is absent, which skips every label update
                // below for this row.
                String skybill = item.getString("Skybill");
                String abhOrder = item.getString("Abholauftrag");
                String empfName1 = item.getString("EmpfName1");
                String empfName2 = item.getString("EmpfName2");
                String empfPLZ = item.getString("EmpfPlz");
                String empfOrt = item.getString("EmpfOrt");
                String absName1 = item.getString("AbsName1");
                String absName2 = item.getString("AbsName2");
                String absPLZ = item.getString("Absplz");
                String absOrt = item.getString("AbsOrt");
                String count = item.getString("Anzahl");
                String weight = item.getString("Gewicht");
                String description = item.getString("SendBezeich");
                String terDate = item.getString("TerDat");
                String terStart = item.getString("TerVon");
                String terEnd = item.getString("TerBis");
                String pickDate = item.getString("AbhDatum");
                String pickStart = item.getString("AbhVon");
                String pickEnd = item.getString("AbhBis");
                String pzo = item.getString("PersZustOpt");

                // Only these four fields fall back to "-"; an empty EmpfName2 or AbsName2, for
                // example, stays empty in the title.
                String defText = "-";
                if (TextUtils.isEmpty(description)) description = defText;
                if (TextUtils.isEmpty(empfName1)) empfName1 = defText;
                if (TextUtils.isEmpty(count)) count = defText;
                if (TextUtils.isEmpty(weight)) weight = defText;

                String personalDelivery = "Keine";
                String waren = "Stück";

                // Codes "1" to "6" map to a delivery option label; any other value, such as "0",
                // keeps "Keine".
                if (pzo.equals("1")) {
                    personalDelivery = "Persönliche Zustellung";
                } else if (pzo.equals("2")) {
                    personalDelivery = "Mit Identprüfung";
                } else if (pzo.equals("3")) {
                    personalDelivery = "Privatzustellung";
                } else if (pzo.equals("4")) {
                    personalDelivery = "Privat mit Identprüfung";
                } else if (pzo.equals("5")) {
                    personalDelivery = "Abteilungszustellung";
                } else if (pzo.equals("6")) {
                    personalDelivery = "Abt. ohne Alternativzust.";
                }

                // "1" marks a pickup, shown with sender fields, pickup date and pickup window. Any
                // other value is shown as a delivery with recipient fields, appointment date and
                // the other accent colour. The add view is set in both branches because a recycled
                // view may carry the other state.
                if (abhOrder.equals("1")) {
                    title.setText(absName1 + " " + absName2);
                    place.setText(absPLZ + " " + absOrt);
                    dateLabel.setText(pickDate);
                    timeLabel.setText(pickStart + " bis " + pickEnd);
                    directionLabel.setText("Abholung");
                    directionView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(AbholungenActivity.this, R.color.accentColorPrimaryAlternative)));
                    iconView.setImageResource(R.mipmap.icon_abholungen);
                    deliveryAddView.setVisibility(View.INVISIBLE);
                } else {
                    title.setText(empfName1 + " " + empfName2);
                    place.setText(empfPLZ + " " + empfOrt);
                    dateLabel.setText(terDate);
                    timeLabel.setText(terStart + " bis " + terEnd);
                    directionLabel.setText("Lieferung");
                    directionView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(AbholungenActivity.this, R.color.accentColorPrimary)));
                    iconView.setImageResource(R.mipmap.icon_lieferungen);
                    deliveryAddView.setVisibility(View.VISIBLE);
                }
                number.setText(skybill);
                type.setText(description);
                deliveryLabel.setText(personalDelivery);
                deliveryItemNumber.setText(count);
                // With Anzahl "3" and Gewicht "12.5" this reads "Mit 3 Stück und ges. 12.5 kg";
                // empty values show "-" in their place.
                info.setText("Mit " + count + " " + waren + " und ges. " + weight + " kg");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return itemView;
        }
    }

    /**
     * Opens the navigation drawer from the left edge.
     */
    public void openMenu(View v) {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Closes the drawer, then starts the target screen on top; this activity stays on the back
     * stack.
     */
    public void goToAlleSendungen(View v) {
        mDrawerLayout.closeDrawer(Gravity.START);
        startActivity(new Intent(this, AlleSendungenActivity.class));
    }

    /**
     * Only closes the drawer, since this screen is already the pickup list.
     */
    public void goToAbholungen(View v) {
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    public void goToLieferungen(View v) {
        mDrawerLayout.closeDrawer(Gravity.START);
        startActivity(new Intent(this, LieferungenActivity.class));
    }

    public void goToInformationen(View v) {
        mDrawerLayout.closeDrawer(Gravity.START);
        startActivity(new Intent(this, InformationenActivity.class));
    }

}
