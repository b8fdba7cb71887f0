/*
 * Lists the delivery shipments held in the shared Globals singleton and lets the user mark
 * delivery rows in a queue that Globals also holds. getData rebuilds ListItems from Globals and
 * binds a new ListAdapter, or shows an empty placeholder, and runs on creation, resume and
 * pull-to-refresh; checkShipmentsQueue then updates a status banner with the queue size. Each
 * row's add button carries its list position as a view tag, which pushAuslieferungAdd uses to
 * fetch that shipment and append it to the queue unless an entry with the same Colli value is
 * already there. Tapping a row opens the detail screen with that position.
 */
package de.drabero.kep;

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

public class LieferungenActivity extends AppCompatActivity {

    /**
     * Source of both the delivery array shown here and the queue; other screens read and change
     * the same instance.
     */
    private Globals g = Globals.getInstance();

    /**
     * Holds one Items per delivery array element in the same order, so a row position is also an
     * index into g.getShipmentsDelivery(), which pushAuslieferungAdd and the detail screen rely
     * on.
     */
    private List<Items> ListItems = new ArrayList<>();
    private ArrayAdapter<Items> adapter;

    /**
     * Local reference to the Globals queue, reloaded from Globals before each use.
     */
    private JSONArray ShipmentsQueue;

    private DrawerLayout mDrawerLayout;
    private SwipeRefreshLayout swipeContainer;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lieferungen);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // nav drawer
        mDrawerLayout = findViewById(R.id.ViewContainer);

        // Progressbar
        DoubleBounce drawable = new DoubleBounce();
        progressBar = findViewById(R.id.progressBar);
        // The SpinKit DoubleBounce drawable replaces the default indeterminate spinner animation.
        progressBar.setIndeterminateDrawable(drawable);

        // Swipe
        swipeContainer = findViewById(R.id.swipeContainer);
        // Pull-to-refresh rebuilds the list from the in-memory Globals data; getData also ends the
        // refresh animation.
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

        // Data
        try {
            // onResume runs right after onCreate, so on first start the list is built twice; the
            // second build clears and refills ListItems, so rows do not duplicate.
            getData();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // click on list item
        registerClickCallback();

        checkShipmentsQueue();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Picks up changes other screens made to the Globals arrays while this one was in the
        // background.
        try {
            getData();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        checkShipmentsQueue();
    }

    private void getData() throws JSONException {
        // Both indicators are stopped before branching so they end whichever branch runs.
        progressBar.setVisibility(View.INVISIBLE);
        swipeContainer.setRefreshing(false);

        // An empty delivery array shows the placeholder text instead of the list.
        if(g.getShipmentsDelivery().length() > 0) {
            // Clearing first keeps repeated refreshes from appending the same shipments again.
            ListItems.clear();

            ListView lv = findViewById(R.id.ListView);
            RelativeLayout el = findViewById(R.id.EmptyPlaceholderView);
            lv.setVisibility(View.VISIBLE);
            el.setVisibility(View.INVISIBLE);

            populateList();
            // A new adapter is bound on every refresh; it wraps the same ListItems list.
            populateListView();
        } else {
            ListView lv = findViewById(R.id.ListView);
            RelativeLayout el = findViewById(R.id.EmptyPlaceholderView);
            TextView status = findViewById(R.id.textViewStatusTitle);
            lv.setVisibility(View.INVISIBLE);
            // INVISIBLE keeps the list's layout space while the placeholder is shown on top.
            el.setVisibility(View.VISIBLE);
            status.setText("Es konnten leider keine Sendungen gefunden werden ...");
        }
    }

    private void checkShipmentsQueue() {
        ShipmentsQueue = g.getShipmentsQueue();

        RelativeLayout statusViewContainer = findViewById(R.id.StatusViewContainer);
        TextView statusViewLabel = findViewById(R.id.StatusViewLabel);

        // The queue may be null before anything was queued; the banner hides for null or empty,
        // and with 3 entries reads "3 Sendungen zur Auslieferung vorgemerkt".
        if(ShipmentsQueue != null && ShipmentsQueue.length() > 0) {
            statusViewContainer.setVisibility(View.VISIBLE);
            statusViewLabel.setText(ShipmentsQueue.length() + " Sendungen zur Auslieferung vorgemerkt");
        } else {
            statusViewContainer.setVisibility(View.INVISIBLE);
        }
    }

    private void populateList() {
        for(int i=0; i < g.getShipmentsDelivery().length(); i++) {
            try {
                // get throws JSONException only for an out-of-range index, so each element in
                // range is added and positions stay aligned with the array.
                JSONObject mShipment = (JSONObject) g.getShipmentsDelivery().get(i);
                ListItems.add(new Items(mShipment));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void populateListView() {
        adapter = new ListAdapter();
        ListView list = findViewById(R.id.ListView);
        list.setAdapter(adapter);
    }

    private void registerClickCallback() {
        ListView list = findViewById(R.id.ListView);
        // Registered once in onCreate; the listener stays on the ListView when getData later swaps
        // in a new adapter.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {
                Intent i = new Intent(LieferungenActivity.this, SendungDetailActivity.class);
                // The position is sent as a string, together with the "delivery" and "single"
                // markers the detail screen receives.
                i.putExtra("itemIndex", Integer.toString(position));
                i.putExtra("shipmentType", "delivery");
                i.putExtra("type", "single");
                startActivity(i);
            }
        });
    }

    /* ----- BUTTONS ----- */
    public void openScanner(View v) {
        // Camera permission is asked at runtime only from API 23 (M); on older versions it is
        // granted at install, so the scanner opens directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(EasyPermissions.hasPermissions(this, android.Manifest.permission.CAMERA)) {
                Intent i = new Intent(this, SendungenScannerActivity.class);
                startActivity(i);
            } else {
                String mPerm = "Um den Vorgang starten zu können, braucht die App Ihre Freigabe.";
                // Request code 1001 identifies this camera request in the permission result.
                EasyPermissions.requestPermissions(this, mPerm, 1001, android.Manifest.permission.CAMERA);
            }
        } else {
            Intent i = new Intent(this, SendungenScannerActivity.class);
            startActivity(i);
        }
    }

    public void pushAuslieferung(View v) {
        Intent i = new Intent(this, AuslieferungActivity.class);
        startActivity(i);
    }

    public void pushAuslieferungAdd(View v) throws JSONException {
        // The tag is the row position set in getView, so it indexes the delivery array directly.
        Integer pos = (Integer) v.getTag();

        Boolean isFound = false;

        ShipmentsQueue = g.getShipmentsQueue();
        JSONObject mShipment = g.getShipmentsDelivery().getJSONObject(pos);

        // Starts a new array when Globals holds no queue yet.
        if(ShipmentsQueue == null || ShipmentsQueue.length() == 0) {
            ShipmentsQueue = new JSONArray();
        }

        // Duplicates are found by comparing Colli strings with a linear scan of the queue.
        for(int i=0; i<ShipmentsQueue.length(); i++) {
            JSONObject sItem = ShipmentsQueue.getJSONObject(i);
            // If either object lacks a Colli key, getString throws and the JSONException leaves
            // this method.
            if (mShipment.getString("Colli").equals(sItem.getString("Colli"))) {
                isFound = true;
                break;
            }
        }

        if(!isFound) {
            // The shipment object itself is appended; storing the array back in Globals is needed
            // when a new one was created above, and the banner is then refreshed.
            ShipmentsQueue.put(mShipment);
            g.setShipmentsQueue(ShipmentsQueue);
            checkShipmentsQueue();
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Hinweis");
            alert.setMessage("Die ausgewählte Sendung ist bereits zur Auslieferung vorgemerkt.");
            // The OK button only dismisses the dialog.
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Nothing . . .
                }
            });
            alert.create().show();
        }
    }

    /* ----- LIST ITEM ADAPTER ----- */
    private class ListAdapter extends ArrayAdapter<Items> {
        public ListAdapter() {
            // Hands ListItems to the base adapter, so getCount and getItem follow that list.
            super(LieferungenActivity.this, R.layout.item_sendung, ListItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused when ListView provides one; otherwise a new one is
            // inflated.
            View itemView = convertView;

            if (itemView == null) {
                itemView = getLayoutInflater().inflate(R.layout.item_sendung, parent, false);
            }

            TextView tvTitle = itemView.findViewById(R.id.TitleLabel);
            CardView directionView = itemView.findViewById(R.id.ShipmentDirectionView);
            TextView directionLabel = itemView.findViewById(R.id.ShipmentDirectionLabel);
            TextView tvDate = itemView.findViewById(R.id.ShipmentDateLabel);
            TextView tvTime = itemView.findViewById(R.id.ShipmentTimeLabel);
            ImageView iconDirection = itemView.findViewById(R.id.ShipmentIcon);
            TextView tvVolume = itemView.findViewById(R.id.ShipmentInfoLabel);
            TextView tvNumber = itemView.findViewById(R.id.ShipmentNumberLabel);
            TextView tvPlace = itemView.findViewById(R.id.ShipmentPlaceLabel);
            TextView tvType = itemView.findViewById(R.id.ShipmentTypeLabel);
            TextView tvPersDelivery = itemView.findViewById(R.id.PersonalDeliveryLabel);
            TextView tvNumberItems = itemView.findViewById(R.id.NumberDeliveryItemsLabel);

            LinearLayout auslieferungAddView = itemView.findViewById(R.id.AuslieferungAddView);

            JSONObject mShipment = ListItems.get(position).getItem();
            // The tag is set before the JSON reads, so the add button keeps the right position
            // even if reading fails below.
            auslieferungAddView.setTag(position);

            // Any missing key makes getString throw, skipping the rest of the binding; the
            // exception is only printed and the view is still returned.
            try {
                String Skybill = mShipment.getString("Skybill");
                String orderDelivery = mShipment.getString("Abholauftrag");
                String customerReceiverName1 = mShipment.getString("EmpfName1");
                String customerReceiverName2 = mShipment.getString("EmpfName2");
                String customerReceiverZip = mShipment.getString("EmpfPlz");
                String customerReceiverCity = mShipment.getString("EmpfOrt");
                String customerSenderName1 = mShipment.getString("AbsName1");
                String customerSenderName2 = mShipment.getString("AbsName2");
                String customerSenderZip = mShipment.getString("Absplz");
                String customerSenderCity = mShipment.getString("AbsOrt");
                String numberItems = mShipment.getString("Anzahl");
                String weightItems = mShipment.getString("Gewicht");
                String shipmentType = mShipment.getString("SendBezeich");
                String deliveryDate = mShipment.getString("TerDat");
                String timeFrom = mShipment.getString("TerVon");
                String timeTo = mShipment.getString("TerBis");
                String pickupDate = mShipment.getString("AbhDatum");
                String pickupTimeFrom = mShipment.getString("AbhVon");
                String pickupTimeTo = mShipment.getString("AbhBis");
                String persZustOpt = mShipment.getString("PersZustOpt");

                String notSet = "-";
                String Direction = "";
                // Filled below from PersZustOpt: codes "1" to "6" map to fixed labels, and any
                // other value, an empty string included, becomes "Keine".
                String personalDelivery = "";

                // Only these four fields fall back to "-" when empty; the others are shown as
                // stored.
                if (TextUtils.isEmpty(shipmentType)) {
                    shipmentType = notSet;
                }

                if (TextUtils.isEmpty(customerReceiverName1)) {
                    customerReceiverName1 = notSet;
                }

                if (TextUtils.isEmpty(numberItems)) {
                    numberItems = notSet;
                }

                if (TextUtils.isEmpty(weightItems)) {
                    weightItems = notSet;
                }

                // PersZustOpt

                if(persZustOpt.equals("1")) {
                    personalDelivery = "Persönliche Zustellung";
                } else if(persZustOpt.equals("2")) {
                    personalDelivery = "Mit Identprüfung";
                } else if(persZustOpt.equals("3")) {
                    personalDelivery = "Privatzustellung";
                } else if(persZustOpt.equals("4")) {
                    personalDelivery = "Privat mit Identprüfung";
                } else if(persZustOpt.equals("5")) {
                    personalDelivery = "Abteilungszustellung";
                } else if(persZustOpt.equals("6")) {
                    personalDelivery = "Abt. ohne Alternativzust.";
                } else {
                    personalDelivery = "Keine";
                }

                // Abholauftrag "1" marks a pickup: the row shows sender and pickup times, uses the
                // alternative color and hides the add button so pickups cannot be queued; any
                // other value is shown as a delivery.
                if(orderDelivery.equals("1")) {
                    tvTitle.setText(customerSenderName1 + ' ' + customerSenderName2);
                    tvPlace.setText(customerSenderZip + ' ' + customerSenderCity);
                    tvDate.setText(pickupDate);
                    tvTime.setText(pickupTimeFrom + " bis " + pickupTimeTo);
                    Direction = "Abholung";
                    directionView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(LieferungenActivity.this, R.color.accentColorPrimaryAlternative)));
                    iconDirection.setImageResource(R.mipmap.icon_abholungen);
                    // GONE also matters for recycled views, since a view reused from a delivery
                    // row would otherwise keep the visible button.
                    auslieferungAddView.setVisibility(View.GONE);
                } else {
                    tvTitle.setText(customerReceiverName1 + ' ' + customerReceiverName2);
                    tvPlace.setText(customerReceiverZip + ' ' + customerReceiverCity);
                    tvDate.setText(deliveryDate);
                    tvTime.setText(timeFrom + " bis " + timeTo);
                    Direction = "Lieferung";
                    directionView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(LieferungenActivity.this, R.color.accentColorPrimary)));
                    iconDirection.setImageResource(R.mipmap.icon_lieferungen);
                    auslieferungAddView.setVisibility(View.VISIBLE);
                }

                tvNumber.setText(Skybill);
                tvType.setText(shipmentType);
                directionLabel.setText(Direction);
                tvPersDelivery.setText(personalDelivery);
                tvNumberItems.setText(numberItems);
                // With Anzahl "2" and an empty Gewicht this reads "Mit 2 Stück und ges. - kg".
                tvVolume.setText("Mit " + numberItems + " Stück und ges. " + weightItems + " kg");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return itemView;
        }
    }

    /* ----- NAV MENU ----- */
    // open menu
    public void openMenu(View v) {
        // Uses Gravity.LEFT while the close calls use Gravity.START; both name the same edge in
        // left-to-right layouts.
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    public void goToAlleSendungen(View v) {
        // The drawer is closed before navigating so it is already shut when the user returns.
        mDrawerLayout.closeDrawer(Gravity.START);
        Intent i = new Intent(this, AlleSendungenActivity.class);
        startActivity(i);
    }

    public void goToAbholungen(View v) {
        mDrawerLayout.closeDrawer(Gravity.START);
        Intent i = new Intent(this, AbholungenActivity.class);
        startActivity(i);
    }

    public void goToLieferungen(View v) {
        // This screen is already showing, so only the drawer is closed.
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    public void goToInformationen(View v) {
        mDrawerLayout.closeDrawer(Gravity.START);
        Intent i = new Intent(this, InformationenActivity.class);
        startActivity(i);
    }
}
