/*
 * Lists the shipments queued in Globals.getShipmentsQueue() and lets the driver remove entries or
 * start delivery of the whole queue. getData rebuilds the Items list and binds a fresh adapter, or
 * finishes the activity when the queue is empty. The adapter reuses the item_sendung card, hides
 * its add button and shows a remove button tagged with the row position. pushAuslieferungRemove
 * deletes that position from the queue and calls getData again, so removing the last entry closes
 * the screen. pushAuslieferung hands the queue over to ZustellungActivity.
 */
package de.drabero.kep;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.ybq.android.spinkit.style.DoubleBounce;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuslieferungActivity extends AppCompatActivity {

    // Initialize variables
    private ArrayAdapter<Items> adapter;
    /**
     * Backing list for the adapter, which keeps this same list object.
     */
    private List<Items> ListItems = new ArrayList<>();
    private Globals g = Globals.getInstance();
    private DrawerLayout mDrawerLayout;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auslieferung);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        //========
        // Menu
        //========

        mDrawerLayout = findViewById(R.id.ViewContainer);

        //===========
        // Progress
        //===========

        DoubleBounce doubleBounce = new DoubleBounce();
        progressBar = findViewById(R.id.progressBar);
        progressBar.setIndeterminateDrawable(doubleBounce);

        //===========================
        // Data for ListView
        //===========================

        try {
            // getData runs only here and after a removal. This class has no onResume, so the list
            // is not rebuilt when the activity returns to the foreground.
            getData();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Calls length() directly, so the queue must not be null. An empty queue finishes the
     * activity: opening it with nothing queued, or removing the last entry, returns to the
     * previous screen.
     */
    private void getData() throws JSONException {

        // Hide Progressbar
        progressBar.setVisibility(View.INVISIBLE);

        // Set Views
        if (Globals.getShipmentsQueue().length() > 0) {

            // Clear all items
            ListItems.clear();

            // Set Views
            ListView listView = findViewById(R.id.ListView);
            RelativeLayout listViewEmpty = findViewById(R.id.EmptyPlaceholderView);
            listView.setVisibility(View.VISIBLE);
            listViewEmpty.setVisibility(View.INVISIBLE);

            // Populate
            populateList();
            populateListView();

        } else {

            // Back to previous activity
            finish();

        }
    }

    /**
     * Appends the items in queue order after getData has cleared the list, so row position equals
     * queue index; pushAuslieferungRemove depends on this.
     */
    private void populateList() {

        // Add all items to list
        for (int i = 0; i <Globals.getShipmentsQueue().length(); i++) {
            JSONObject object = null;

            try {
                object = (JSONObject) Globals.getShipmentsQueue().get(i);
                ListItems.add(new Items(object));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    private void populateListView() {

        // A new adapter per rebuild, bound to the same ListItems list.
        adapter = new AuslieferungActivity.ListAdapter();
        ListView list = findViewById(R.id.ListView);
        list.setAdapter(adapter);

    }


    /**
     * The tag is the row position and is unboxed into JSONArray.remove(int), which changes the
     * shared array in place. For example, with queue [A, B, C], removing row 1 leaves [A, C].
     * getData then rebuilds the rows, so C's button now carries tag 1. The set call stores the
     * same reference again.
     */
    public void pushAuslieferungRemove(View v) throws JSONException {

        // Vars
        Integer index = (Integer) v.getTag();
        JSONArray array = Globals.getShipmentsQueue();

        // Remove from queue
        array.remove(index);
        // Update queue
        Globals.setShipmentsQueue(array);
        // Update view
        getData();

    }

    public void pushAuslieferung(View v) {

        // Start zustellung activity
        Intent intent = new Intent(this, ZustellungActivity.class);
        // The extras tell ZustellungActivity to work on the queue as several shipments at once.
        intent.putExtra("shipmentType", "queue");
        intent.putExtra("type", "multiple");
        startActivity(intent);

    }

    public void goBack(View v) {

        // Leaves the queue as it is and returns to the previous screen.
        finish();

    }

    /**
     * Same card rendering as the all-shipments list, but with the remove button instead of the add
     * button.
     */
    private class ListAdapter extends ArrayAdapter<Items> {

        // Constructor
        public ListAdapter() {
            super(AuslieferungActivity.this, R.layout.item_sendung, ListItems);
        }

        @Override
        public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {

            // Check layout
            View itemView = convertView;
            if (itemView == null) {
                itemView = getLayoutInflater().inflate(R.layout.item_sendung, parent, false);
            }

            // Init Views
            TextView titleview = itemView.findViewById(R.id.TitleLabel);
            CardView shipmentDirectionView = itemView.findViewById(R.id.ShipmentDirectionView);
            TextView shipmentDirectionLabel = itemView.findViewById(R.id.ShipmentDirectionLabel);
            TextView shipmentDateLabel = itemView.findViewById(R.id.ShipmentDateLabel);
            TextView shipmentTimeLabel = itemView.findViewById(R.id.ShipmentTimeLabel);
            ImageView shipmentIcon = itemView.findViewById(R.id.ShipmentIcon);
            TextView shipmentInfoLabel = itemView.findViewById(R.id.ShipmentInfoLabel);
            TextView shipmentNumberLabel = itemView.findViewById(R.id.ShipmentNumberLabel);
            TextView shipmentPlaceLabel = itemView.findViewById(R.id.ShipmentPlaceLabel);
            TextView shipmentTypeLabel = itemView.findViewById(R.id.ShipmentTypeLabel);
            TextView personalDeliveryLabel = itemView.findViewById(R.id.PersonalDeliveryLabel);
            TextView NumberDeliveryItemsLabel = itemView.findViewById(R.id.NumberDeliveryItemsLabel);
            LinearLayout layoutAuslieferungAdd = itemView.findViewById(R.id.AuslieferungAddView);
            LinearLayout layoutAuslieferungRemove = itemView.findViewById(R.id.AuslieferungRemoveView);

            // Update Views
            JSONObject object = ListItems.get(position).getItem();

            // GONE removes the add button from the row layout entirely, while the remove button is
            // made visible on every row, recycled or new.
            layoutAuslieferungAdd.setVisibility(View.GONE);
            layoutAuslieferungRemove.setVisibility(View.VISIBLE);

            // Set tag
            layoutAuslieferungRemove.setTag(position);

            try {

                // getString throws JSONException for a missing key; the row is then returned with
                // whatever the view already showed.
                String shipment = object.getString("Skybill");
                String pickUp = object.getString("Abholauftrag");
                String receiverName1 = object.getString("EmpfName1");
                String receiverName2 = object.getString("EmpfName2");
                String receiverZip = object.getString("EmpfPlz");
                String receiverPlace = object.getString("EmpfOrt");
                String senderName1 = object.getString("AbsName1");
                String senderName2 = object.getString("AbsName2");
                String senderZip = object.getString("Absplz");
                String senderPlace = object.getString("AbsOrt");
                String numberItems = object.getString("Anzahl");
                String weightItems = object.getString("Gewicht");
                String shipmentType = object.getString("SendBezeich");
                String deliveryDate = object.getString("TerDat");
                String deliveryDateFrom = object.getString("TerVon");
                String deliveryDateTo = object.getString("TerBis");
                String pickupDate = object.getString("AbhDatum");
                String pickupDateFrom = object.getString("AbhVon");
                String pickupDateTo = object.getString("AbhBis");
                String personalOption = object.getString("PersZustOpt");

                // Empty fields become "-", so the info line reads, for example, "Mit - Stück und
                // ges. 3 kg".
                if (TextUtils.isEmpty(shipmentType)) {
                    shipmentType = "-";
                }

                if (TextUtils.isEmpty(receiverName1)) {
                    receiverName1 = "-";
                }

                if (TextUtils.isEmpty(numberItems)) {
                    numberItems = "-";
                }

                if (TextUtils.isEmpty(weightItems)) {
                    weightItems = "-";
                }

                String pOption;

                // Same code mapping as the all-shipments list: "1" to "6" get labels, and anything
                // else shows "Keine".
                if (personalOption.equals("1")) {
                    pOption = "Persönliche Zustellung";
                } else if (personalOption.equals("2")) {
                    pOption = "Mit Identprüfung";
                } else if (personalOption.equals("3")) {
                    pOption = "Privatzustellung";
                } else if (personalOption.equals("4")) {
                    pOption = "Privat mit Identprüfung";
                } else if (personalOption.equals("5")) {
                    pOption = "Abteilungszustellung";
                } else if (personalOption.equals("6")) {
                    pOption = "Abt. ohne Alternativzust.";
                } else {
                    pOption = "Keine";
                }

                String direction;

                // Button visibility is not changed in either branch, because it is already set
                // above for every row.
                if (pickUp.equals("1")) {

                    // Pick-Up
                    titleview.setText(senderName1 + " " + senderName2);
                    shipmentPlaceLabel.setText(senderZip + " " + senderPlace);
                    shipmentDateLabel.setText(pickupDate);
                    shipmentTimeLabel.setText(pickupDateFrom + " bis " + pickupDateTo);
                    direction = "Abholung";
                    shipmentDirectionView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(AuslieferungActivity.this, R.color.accentColorPrimaryAlternative)));
                    shipmentIcon.setImageResource(R.mipmap.icon_abholungen);

                } else {

                    // Delivery
                    titleview.setText(receiverName1 + " " + receiverName2);
                    shipmentPlaceLabel.setText(receiverZip + " " + receiverPlace);
                    shipmentDateLabel.setText(deliveryDate);
                    shipmentTimeLabel.setText(deliveryDateFrom + " bis " + deliveryDateTo);
                    direction = "Lieferung";
                    shipmentDirectionView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(AuslieferungActivity.this, R.color.accentColorPrimary)));
                    shipmentIcon.setImageResource(R.mipmap.icon_lieferungen);

                }

                shipmentNumberLabel.setText(shipment);
                shipmentTypeLabel.setText(shipmentType);
                shipmentDirectionLabel.setText(direction);
                personalDeliveryLabel.setText(pOption);
                NumberDeliveryItemsLabel.setText(numberItems);
                shipmentInfoLabel.setText("Mit " + numberItems + " Stück und ges. " + weightItems + " kg");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return itemView;
        }
    }
}
