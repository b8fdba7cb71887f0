/*
 * Shows one shipment from a list held in Globals. onCreate reads the list name and index from the
 * launching Intent, and getData copies that JSONObject into the static DataArray before filling
 * the labels, tint, icon and parcel list. When Abholauftrag equals "1", the screen and the call
 * and map handlers all use the sender's data; any other value uses the recipient's. pushCall and
 * pushMap read DataArray again instead of the labels, so they depend on getData having set it.
 * Both action buttons forward the same three extras to ZustellungActivity.
 */
package de.drabero.kep;

import android.Manifest;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class SendungDetailActivity extends AppCompatActivity {

    // Allow us to access the methods stored within the Globals class
    private Globals g = Globals.getInstance();

    private String itemIndex, shipmentType, type;
    /**
     * Static, so every instance of this screen and other classes share it. getData overwrites it
     * in each onCreate, and the button handlers read whatever it holds when they are tapped.
     */
    public static JSONObject DataArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Initialize layout
        super.onCreate(savedInstanceState);
        // The layout must be set before getData runs, because getData looks up every view by id
        // and would get null otherwise.
        setContentView(R.layout.activity_sendung_detail);

        // Keep the layout stable while the system bars change
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        );

        // Check for parameters from other activities
        Intent i = getIntent();
        // An extra is null if the sender did not put it. getData calls equals on shipmentType and
        // Integer.parseInt on itemIndex with no checks, and a NumberFormatException from parseInt
        // is not caught by the JSONException handler in onCreate.
        itemIndex = i.getStringExtra("itemIndex");
        shipmentType = i.getStringExtra("shipmentType");
        // type is never read here; it is only passed on to ZustellungActivity.
        type = i.getStringExtra("type");

        // First request and save all available data
        try {
            // A JSONException (no shipment at this index) closes the screen, so that call, map and
            // the action buttons never act on the shipment loaded before.
            getData();
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Picks the shipment object, then reads every field before changing a view. A JSONException
     * while picking goes up to onCreate, while one while reading fields is caught inside this
     * method.
     */
    private void getData() throws JSONException {

        // Set global variable to the corresponding JSONObject from the selected shipment list
        if (shipmentType.equals("all")) {
            // itemIndex is a position within the list named by shipmentType: "3" with "delivery"
            // selects the fourth object of getShipmentsDelivery(), and an index past the end
            // throws JSONException. For any other shipmentType none of the three branches runs,
            // and DataArray keeps its current value.
            DataArray = g.getShipments().getJSONObject(Integer.parseInt(itemIndex));
        } else if (shipmentType.equals("delivery")) {
            DataArray = g.getShipmentsDelivery().getJSONObject(Integer.parseInt(itemIndex));
        } else if (shipmentType.equals("pickup")) {
            DataArray = g.getShipmentsPickUp().getJSONObject(Integer.parseInt(itemIndex));
        }

        // General views
        TextView TitleLabel = findViewById(R.id.TitleLabel);
        CardView ShipmentDirectionView = findViewById(R.id.ShipmentDirectionView);
        TextView ShipmentDirectionLabel = findViewById(R.id.ShipmentDirectionLabel);
        TextView ShipmentDateLabel = findViewById(R.id.ShipmentDateLabel);
        TextView ShipmentTimeLabel = findViewById(R.id.ShipmentTimeLabel);
        ImageView ShipmentIcon = findViewById(R.id.ShipmentIcon);

        // Informations
        TextView ShipmentInfoLabel = findViewById(R.id.ShipmentInfoLabel);
        TextView ShipmentNumberLabel = findViewById(R.id.ShipmentNumberLabel);
        TextView ShipmentPlaceLabel = findViewById(R.id.ShipmentPlaceLabel);
        TextView ShipmentTypeLabel = findViewById(R.id.ShipmentTypeLabel);

        TextView PersonalDeliveryLabel = findViewById(R.id.PersonalDeliveryLabel);

        TextView NumberDeliveryItemsLabel = findViewById(R.id.NumberDeliveryItemsLabel);

        TextView RecipientTypeLabel = findViewById(R.id.RecipientTypeLabel);
        TextView RecipientNameLabel = findViewById(R.id.RecipientNameLabel);
        TextView RecipientAddressLabel = findViewById(R.id.RecipientAddressLabel);

        // Action buttons
        Button ButtonZustellung = findViewById(R.id.ButtonZustellung);
        Button ButtonAbholung = findViewById(R.id.ButtonAbholung);
        
        // Dynamic views
        TextView DeliveryInformationLabel = findViewById(R.id.DeliveryInformationLabel);
        TextView DeliveryItemsLabel = findViewById(R.id.DeliveryItemsLabel);

        // Every getString call comes before the first setText. A missing key therefore throws
        // before any label changes, and the screen keeps its layout text. An exception inside the
        // parcel loop, however, leaves the earlier labels already set.
        try {

            // Shipment information
            String Skybill, Abholauftrag, EmpfName1, EmpfName2, EmpfAdresse1,
                   EmpfHausNr, EmpfAdresse2, EmpfPlz, EmpfOrt;

            // Sender information
            String AbsName1, AbsName2, AbsAdresse1, AbsAdresse2, AbsHausNr,
                   AbsPlz, AbsOrt;

            // Other information
            String Anzahl, Gewicht, SendBezeich, TerDat, TerVon, TerBis,
                   AbhDatum, AbhVon, AbhBis, TerText1, TerText2;

            // Dump all informations to their variables
            Skybill     = DataArray.getString("Skybill");
            Abholauftrag = DataArray.getString("Abholauftrag");
            EmpfName1   = DataArray.getString("EmpfName1");
            EmpfName2   = DataArray.getString("EmpfName2");
            EmpfAdresse1= DataArray.getString("EmpfAdresse1");
            EmpfHausNr  = DataArray.getString("EmpfHausNr");
            EmpfAdresse2= DataArray.getString("EmpfAdresse2");
            EmpfPlz     = DataArray.getString("EmpfPlz");
            EmpfOrt     = DataArray.getString("EmpfOrt");

            AbsName1    = DataArray.getString("AbsName1");
            AbsName2    = DataArray.getString("AbsName2");
            AbsAdresse1 = DataArray.getString("AbsAdresse1");
            AbsAdresse2 = DataArray.getString("AbsAdresse2");
            AbsHausNr   = DataArray.getString("AbsHausNr");
            // The key is spelled "Absplz" here and in pushMap, unlike the other Abs keys. A record
            // must carry it under exactly that spelling or getString throws.
            AbsPlz      = DataArray.getString("Absplz");
            AbsOrt      = DataArray.getString("AbsOrt");

            Anzahl      = DataArray.getString("Anzahl");
            Gewicht     = DataArray.getString("Gewicht");
            SendBezeich = DataArray.getString("SendBezeich");
            
            TerDat = DataArray.getString("TerDat");
            TerVon = DataArray.getString("TerVon");
            TerBis = DataArray.getString("TerBis");

            AbhDatum = DataArray.getString("AbhDatum");
            AbhVon = DataArray.getString("AbhVon");
            AbhBis = DataArray.getString("AbhBis");

            TerText1 = DataArray.getString("TerText1");
            TerText2 = DataArray.getString("TerText2");

            // Fill empty strings to avoid errors
            String notSet;
            // Only SendBezeich, EmpfName1, Anzahl and Gewicht get this placeholder; the other
            // fields are shown as read. An empty EmpfName2, for example, leaves a trailing space
            // in the title.
            notSet = "-";

            if (TextUtils.isEmpty(SendBezeich)) {
                SendBezeich = notSet;
            }

            if (TextUtils.isEmpty(EmpfName1)) {
                EmpfName1 = notSet;
            }

            if (TextUtils.isEmpty(Anzahl)) {
                Anzahl = notSet;
            }

            if (TextUtils.isEmpty(Gewicht)) {
                Gewicht = notSet;
            }

            // Change views
            String typeValue;
            // "1" marks a pickup: title, place, date window and address come from the Abs and Abh
            // fields, the tint uses the alternative accent, and the delivery button is hidden. Any
            // other value, including "0" or "", takes the delivery branch with the Empf and Ter
            // fields and hides the pickup button instead.
            if (Abholauftrag.equals("1")) {
                typeValue = "Abholung";

                // Information / type
                TitleLabel.setText(AbsName1 + " " + AbsName2);
                ShipmentPlaceLabel.setText(AbsPlz + " " + AbsOrt);
                ShipmentDateLabel.setText(AbhDatum);
                ShipmentTimeLabel.setText(AbhVon + " bis " + AbhBis);

                // Recipient information
                RecipientTypeLabel.setText("Absender");
                RecipientNameLabel.setText(AbsName1 + " " + AbsName2);
                // With AbsAdresse1 "Weg", AbsHausNr "2" and an empty AbsAdresse2, this gives "Weg
                // 2 " followed by the postcode line. pushMap builds the same text again for the
                // map query.
                RecipientAddressLabel.setText(AbsAdresse1 + " " + AbsHausNr + " " + AbsAdresse2 + "\n" + AbsPlz + " " + AbsOrt);

                // Color and icon
                ShipmentDirectionView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorPrimaryAlternative)));
                ShipmentIcon.setImageResource(R.mipmap.icon_abholungen);

                // Hide action button according to its use
                ButtonZustellung.setVisibility(View.GONE);

            } else {
                typeValue = "Lieferung";

                // Information / type
                TitleLabel.setText(EmpfName1 + " " + EmpfName2);
                ShipmentPlaceLabel.setText(EmpfPlz + " " + EmpfOrt);
                ShipmentDateLabel.setText(TerDat);
                ShipmentTimeLabel.setText(TerVon + " bis " + TerBis);

                // Recipient information
                RecipientTypeLabel.setText("Empfänger");
                RecipientNameLabel.setText(EmpfName1 + " " + EmpfName2);
                RecipientAddressLabel.setText(EmpfAdresse1 + " " + EmpfHausNr + " " + EmpfAdresse2 + "\n" + EmpfPlz + " " + EmpfOrt);

                // Color and icon
                ShipmentDirectionView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorPrimary)));
                ShipmentIcon.setImageResource(R.mipmap.icon_lieferungen);

                // Hide action button according to its use
                ButtonAbholung.setVisibility(View.GONE);
            }

            // Other information
            ShipmentNumberLabel.setText(Skybill);
            ShipmentTypeLabel.setText(SendBezeich);
            ShipmentDirectionLabel.setText(typeValue);
            // For example, Anzahl "2" and an empty Gewicht give "Mit 2 Stück und ges. - kg",
            // because the placeholder was applied above.
            ShipmentInfoLabel.setText("Mit " + Anzahl + " Stück und ges. " + Gewicht + " kg");
            DeliveryInformationLabel.setText(TerText1 + " " + TerText2);

            // Collect every parcel that belongs to this shipment
            JSONArray ShipmentsAll = g.getShipmentsAll();
            // A shipment can span several parcels: each entry of getShipmentsAll whose Sendung
            // equals this shipment's Sendung adds one line with its Colli. With two matches, A and
            // B, the label ends as its starting text followed by "\nA\nB", so each number sits on
            // its own line.
            for (int a = 0; a < ShipmentsAll.length(); a++) {
                JSONObject Parcel = ShipmentsAll.getJSONObject(a);
                if (Parcel.getString("Sendung").equals(DataArray.getString("Sendung"))) {
                    // Append the parcel number to the DeliveryItemsLabel TextView
                    DeliveryItemsLabel.setText(DeliveryItemsLabel.getText() + "\n" + Parcel.getString("Colli"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The number comes from AbsTelefon for pickups and from EmpfTelefon otherwise, read from
     * DataArray at tap time. A missing key throws JSONException to the caller.
     */
    public void pushCall(View view) throws JSONException {

        String PhoneNumber;
        if (DataArray.getString("Abholauftrag").equals("1")) {
            PhoneNumber = DataArray.getString("AbsTelefon");
        } else {
            PhoneNumber = DataArray.getString("EmpfTelefon");
        }

        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + PhoneNumber));

        // If the android version is older than 23 don't check permissions and just open the activity
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startActivity(intent);
        } else {
            // Without the permission, only the request dialog is shown, with request code 1001.
            // This method then returns without placing the call, so the user has to tap again
            // after granting.
            if (EasyPermissions.hasPermissions(this, Manifest.permission.CALL_PHONE)) {
                startActivity(intent);
            } else {
                // Send a permission popup if not granted yet
                EasyPermissions.requestPermissions(this, "Um den Anruf starten zu können, braucht die App Ihre Freigabe.",
                        1001, Manifest.permission.CALL_PHONE);
            }
        }
    }

    /**
     * Rebuilds the address text shown in RecipientAddressLabel, taken from the sender or recipient
     * fields depending on Abholauftrag.
     */
    public void pushMap(View view) throws JSONException {

        String AddressValue;
        if (DataArray.getString("Abholauftrag").equals("1")) {
            String AbsAdresse1, AbsAdresse2, AbsHausNr, AbsPlz, AbsOrt;

            AbsAdresse1 = DataArray.getString("AbsAdresse1");
            AbsAdresse2 = DataArray.getString("AbsAdresse2");
            AbsHausNr   = DataArray.getString("AbsHausNr");
            AbsPlz      = DataArray.getString("Absplz");
            AbsOrt      = DataArray.getString("AbsOrt");

            AddressValue = AbsAdresse1 + " " + AbsHausNr + " " + AbsAdresse2 + "\n" + AbsPlz + " " + AbsOrt;

        } else {
            String EmpfAdresse1, EmpfAdresse2, EmpfHausNr, EmpfPlz, EmpfOrt;

            EmpfAdresse1 = DataArray.getString("EmpfAdresse1");
            EmpfAdresse2 = DataArray.getString("EmpfAdresse2");
            EmpfHausNr   = DataArray.getString("EmpfHausNr");
            EmpfPlz      = DataArray.getString("EmpfPlz");
            EmpfOrt      = DataArray.getString("EmpfOrt");

            AddressValue = EmpfAdresse1 + " " + EmpfHausNr + " " + EmpfAdresse2 + "\n" + EmpfPlz + " " + EmpfOrt;
        }

        // Uri.encode escapes the spaces and the newline, so the whole address becomes a single q
        // parameter. geo:0,0 with q asks the map app to search for that address rather than show a
        // fixed coordinate.
        Uri IntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(AddressValue));

        // Launch Google Maps and set the desired address
        Intent intent = new Intent(Intent.ACTION_VIEW, IntentUri);
        // Setting the package restricts the intent so that only the Google Maps app can handle it.
        intent.setPackage("com.google.android.apps.maps");
        startActivity(intent);
    }

    /**
     * Identical to pushZustellung: both open ZustellungActivity with the unchanged itemIndex,
     * shipmentType and type, so the next screen can look up the same shipment. Only one of the two
     * buttons is visible for a given shipment.
     */
    public void pushAbholung(View view) {
        Intent i = new Intent(SendungDetailActivity.this, ZustellungActivity.class);
        i.putExtra("itemIndex", itemIndex);
        i.putExtra("shipmentType", shipmentType);
        i.putExtra("type", type);
        startActivity(i);
    }

    public void pushZustellung(View view) {
        Intent i = new Intent(SendungDetailActivity.this, ZustellungActivity.class);
        i.putExtra("itemIndex", itemIndex);
        i.putExtra("shipmentType", shipmentType);
        i.putExtra("type", type);
        startActivity(i);
    }

    /**
     * Closes this screen and returns to the activity below it on the back stack.
     */
    public void goBack(View view) {
        finish();
    }
}
