/*
 * Shows every shipment held in the shared global list as a pull-to-refresh list of cards, and lets
 * the driver mark delivery shipments for a delivery run. getData rebuilds the Items list from
 * Globals.getShipments() and binds a fresh ListAdapter, whose getView reads each shipment's JSON
 * fields into one card. The add button on a delivery card carries its row position as a tag.
 * pushAuslieferungAdd uses that tag to copy the shipment into the global queue, unless a queued
 * shipment already has the same Colli value. checkShipmentsQueue then shows the queue size in a
 * status banner.
 */
package de.drabero.kep;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.ybq.android.spinkit.style.DoubleBounce;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class AlleSendungenActivity extends AppCompatActivity {

    // Initialize variables
    private ArrayAdapter<Items> adapter;
    /**
     * Backing list for the adapter: ArrayAdapter keeps this same list object, so clearing and
     * refilling it changes what the ListView shows.
     */
    private List<Items> ListItems = new ArrayList<>();
    /**
     * Every field in Globals is static, so g.getShipments() in the click listener reads the same
     * array as Globals.getShipments().
     */
    private Globals g = Globals.getInstance();
    private DrawerLayout mDrawerLayout;
    private SwipeRefreshLayout swipeContainer;
    private ProgressBar progressBar;
    /**
     * Holds the global queue reference. checkShipmentsQueue and pushAuslieferungAdd reload it from
     * Globals before each use, so it is never read stale.
     */
    private JSONArray ShipmentsQueue;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alle_sendungen);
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
        // getData hides this bar on every call, because the list is built from arrays already held
        // in memory.
        progressBar.setIndeterminateDrawable(doubleBounce);

        //=====================
        // Pull to refresh
        //=====================

        swipeContainer = findViewById(R.id.swipeContainer);
        // A pull only rebuilds the list from the in-memory global array; getData calls
        // setRefreshing(false) to stop the spinner.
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

        //===========================
        // Data for ListView
        //===========================

        try {
            getData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Registered once, because the listener belongs to the ListView and stays in place when
        // getData binds new adapters.
        registerClickCallback();

        // Check shipments
        checkShipmentsQueue();

    }

    /**
     * Also runs when the user returns from the detail, scanner or delivery screens, so the list
     * and the queue banner show changes made there.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Set Data
        try {
            getData();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Check shipments
        checkShipmentsQueue();

    }

    /**
     * Chooses between the list and the empty placeholder by the length of Globals.getShipments(),
     * which therefore must not be null. The list is rebuilt from scratch on each call, including
     * the spinner and progress reset.
     */
    private void getData() throws JSONException {

        // Hide Progressbar
        progressBar.setVisibility(View.INVISIBLE);

        // Refreshing
        swipeContainer.setRefreshing(false);

        // Set Views
        if (Globals.getShipments().length() > 0) {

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

            // Set Views
            ListView listView = findViewById(R.id.ListView);
            RelativeLayout listViewEmpty = findViewById(R.id.EmptyPlaceholderView);
            TextView titleTextView = findViewById(R.id.textViewStatusTitle);
            listView.setVisibility(View.INVISIBLE);
            listViewEmpty.setVisibility(View.VISIBLE);
            // The empty branch leaves ListItems and the current adapter untouched and only hides
            // the list behind the placeholder.
            titleTextView.setText("Es konnten leider keine Sendungen gefunden werden ...");
        }
    }

    /**
     * A null or empty queue hides the banner. A queue of 3 shipments shows "3 Sendungen zur
     * Auslieferung vorgemerkt".
     */
    private void checkShipmentsQueue() {

        // Get list of shipments to check
        this.ShipmentsQueue = Globals.getShipmentsQueue();

        // Get views
        RelativeLayout layout = findViewById(R.id.StatusViewContainer);
        TextView label = findViewById(R.id.StatusViewLabel);

        // Set views
        if (this.ShipmentsQueue != null && this.ShipmentsQueue.length() > 0) {
            layout.setVisibility(View.VISIBLE);
            label.setText(this.ShipmentsQueue.length() + " Sendungen zur Auslieferung vorgemerkt");
        } else {
            layout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Appends one Items per array element in array order, so row n refers to element n of
     * Globals.getShipments(). The click listener and pushAuslieferungAdd index the global array by
     * row position and depend on this. getData clears ListItems first; without that, every refresh
     * would duplicate the rows.
     */
    private void populateList() {

        // Add all items to list
        for (int i = 0; i <Globals.getShipments().length(); i++) {
            JSONObject object = null;

            try {
                object =  (JSONObject) Globals.getShipments().get(i);
                ListItems.add(new Items(object));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    private void populateListView() {

        // A new adapter per rebuild, bound to the same ListItems list.
        adapter = new AlleSendungenActivity.ListAdapter();
        ListView list = findViewById(R.id.ListView);
        list.setAdapter(adapter);

    }

    private void registerClickCallback() {

        ListView list = findViewById(R.id.ListView);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {

                // Get data
                JSONObject object = null;

                try {
                    // The clicked row position is used directly as the index into the global
                    // array; see populateList for why they match.
                    object = g.getShipments().getJSONObject(position);

                    String pickupOrder = object.getString("Abholauftrag");

                    // Abholauftrag "1" marks a pick-up, as in getView. Both branches open
                    // SendungDetailActivity with the same extras, with the position passed as a
                    // decimal string such as "4".
                    if (pickupOrder.equals("1")) {

                        // Pick-Up
                        Intent intent = new Intent(AlleSendungenActivity.this, SendungDetailActivity.class);
                        intent.putExtra("itemIndex", Integer.toString(position));
                        intent.putExtra("shipmentType", "all");
                        intent.putExtra("type", "single");
                        startActivity(intent);

                    } else {

                        // Delivery
                        Intent intent = new Intent(AlleSendungenActivity.this, SendungDetailActivity.class);
                        intent.putExtra("itemIndex", Integer.toString(position));
                        intent.putExtra("shipmentType", "all");
                        intent.putExtra("type", "single");
                        startActivity(intent);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Runtime permissions exist only from API 23 (M); on older versions the camera permission is
     * granted at install, so the scanner starts at once.
     */
    public void openScanner(View v) {

        // Start or wait for scanner
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Intent intent = new Intent(this, SendungenScannerActivity.class);
            startActivity(intent);
        } else {
            if (!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
                // Request code 1001 identifies this request when the permission result is
                // delivered.
                EasyPermissions.requestPermissions(this, "Um den Vorgang starten zu können, braucht die App Ihre Freigabe.", 1001, Manifest.permission.CAMERA);
            } else {
                Intent intent = new Intent(this, SendungenScannerActivity.class);
                startActivity(intent);
            }
        }

    }

    public void pushAuslieferung(View v) {

        // Start auslieferung activity
        Intent intent = new Intent(this, AuslieferungActivity.class);
        startActivity(intent);

    }

    /**
     * The tag is the row position set in getView, used as an index into Globals.getShipments().
     * Duplicates are found by comparing the Colli strings. For example, with queued Colli values
     * "A1" and "B2", adding a "B2" shipment opens the notice dialog and leaves the queue
     * unchanged. A shipment without a Colli key makes getString throw, and the exception
     * propagates.
     */
    public void pushAuslieferungAdd(View v) throws JSONException {

        // Vars
        Integer index = (Integer) v.getTag();
        Boolean exists = false;
        this.ShipmentsQueue = Globals.getShipmentsQueue();
        JSONObject shipment = Globals.getShipments().getJSONObject(index);

        // Add to queue
        if (this.ShipmentsQueue == null || this.ShipmentsQueue.length() == 0) {
            // A null queue gets a fresh array here; setShipmentsQueue below publishes it globally.
            this.ShipmentsQueue = new JSONArray();
        }

        for (int i = 0; i < this.ShipmentsQueue.length(); i++) {
            JSONObject temp = this.ShipmentsQueue.getJSONObject(i);
            if (shipment.getString("Colli").equals(temp.getString("Colli"))) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            // Appended at the end, so the queue keeps the order in which shipments were added, and
            // the queue screen lists them in that order.
            this.ShipmentsQueue.put(shipment);
            // Update queue
            Globals.setShipmentsQueue(this.ShipmentsQueue);
            // Update view
            checkShipmentsQueue();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Hinweis");
            builder.setMessage("Die ausgewählte Sendung ist bereits zur Auslieferung vorgemerkt.");
            // The empty listener only supplies the button; an AlertDialog button dismisses the
            // dialog when clicked.
            builder.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    public void openMenu(View v) {

        mDrawerLayout.openDrawer(Gravity.LEFT);

    }

    public void goToAlleSendungen(View v) {

        // Already on this screen, so closing the drawer is all this menu entry does.
        mDrawerLayout.closeDrawer(Gravity.START);

    }

    public void goToAbholungen(View v) {

        mDrawerLayout.closeDrawer(Gravity.START);
        Intent intent = new Intent(this, AbholungenActivity.class);
        startActivity(intent);

    }

    public void goToLieferungen(View v) {

        mDrawerLayout.closeDrawer(Gravity.START);
        Intent intent = new Intent(this, LieferungenActivity.class);
        startActivity(intent);

    }

    public void goToInformationen(View v) {

        mDrawerLayout.closeDrawer(Gravity.START);
        Intent intent = new Intent(this, InformationenActivity.class);
        startActivity(intent);

    }

    /**
     * Fills recycled or newly inflated item_sendung rows from ListItems. Every view is set again
     * on each call, because a recycled row still shows the previous shipment.
     */
    private class ListAdapter extends ArrayAdapter<Items> {

        // Constructor
        public ListAdapter() {
            super(AlleSendungenActivity.this, R.layout.item_sendung, ListItems);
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

            // Update Views
            JSONObject object = ListItems.get(position).getItem();

            // pushAuslieferungAdd reads this tag back as the index of the shipment to queue.
            layoutAuslieferungAdd.setTag(position);

            try {

                // getString throws JSONException for a missing key. The catch then returns the row
                // with whatever the inflated or recycled view already showed.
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

                // Empty fields become "-". For example, Anzahl "2" with an empty Gewicht gives
                // "Mit 2 Stück und ges. - kg".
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

                // Maps the PersZustOpt codes "1" to "6" to labels; any other value, including an
                // empty string, shows "Keine". For example, "4" gives "Privat mit Identprüfung".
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

                // Pick-ups show sender data and the pick-up window; deliveries show receiver data
                // and the delivery window. The add button is hidden for pick-ups, so only delivery
                // rows can be queued here. Both branches set its visibility because rows are
                // recycled.
                if (pickUp.equals("1")) {

                    // Pick-Up
                    titleview.setText(senderName1 + " " + senderName2);
                    shipmentPlaceLabel.setText(senderZip + " " + senderPlace);
                    shipmentDateLabel.setText(pickupDate);
                    shipmentTimeLabel.setText(pickupDateFrom + " bis " + pickupDateTo);
                    direction = "Abholung";
                    shipmentDirectionView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(AlleSendungenActivity.this, R.color.accentColorPrimaryAlternative)));
                    shipmentIcon.setImageResource(R.mipmap.icon_abholungen);
                    layoutAuslieferungAdd.setVisibility(View.INVISIBLE);

                } else {

                    // Delivery
                    titleview.setText(receiverName1 + " " + receiverName2);
                    shipmentPlaceLabel.setText(receiverZip + " " + receiverPlace);
                    shipmentDateLabel.setText(deliveryDate);
                    shipmentTimeLabel.setText(deliveryDateFrom + " bis " + deliveryDateTo);
                    direction = "Lieferung";
                    shipmentDirectionView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(AlleSendungenActivity.this, R.color.accentColorPrimary)));
                    shipmentIcon.setImageResource(R.mipmap.icon_lieferungen);
                    layoutAuslieferungAdd.setVisibility(View.VISIBLE);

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
