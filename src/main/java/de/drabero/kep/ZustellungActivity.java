/*
 * Screen for completing one delivery or pickup, or a whole queue of deliveries, and reporting the
 * result to the server. onCreate reads the intent extras, and getData takes the shipment or
 * shipments from Globals, fills the labels and decides which input sections show. The push* button
 * handlers store the chosen status codes in fields. pushZustellung validates the inputs for
 * deliveries and calls initData, which edits copies of the Globals lists and collects the entries
 * to report; checkLogin then gets a session ID and setData posts one record per entry. Only a
 * SET_STATUS OK answer writes the copies back to Globals and restarts the shipment list; every
 * failure shows an error dialog and leaves Globals as it was.
 */
package de.drabero.kep;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZustellungActivity extends AppCompatActivity {
    // Globals
    private Globals g = Globals.getInstance();

    /**
     * Filled by initData with the entries that match the handled shipments and read by setData,
     * which sends one record per entry. It is public and static, so it outlives this activity
     * instance.
     */
    public static JSONArray ShipmentsStatus;
    /**
     * Sent as "status". If the driver presses no status button, the value stays "OK".
     */
    private String DeliveryStatus = "OK";
    /**
     * Sent as "st_info". An empty string means no extra info, and the OK info button sets it back
     * to empty.
     */
    private String DeliveryStatusInfo = "";
    /**
     * Sent as "nn_info". getData presets "B" when the shipment carries a non-zero Nachnahme
     * amount.
     */
    private String DeliveryStatusName = "";
    /**
     * Sent as "id_info". getData presets "P" when PersZustOpt is 2 or 4; otherwise it stays empty
     * until a document button is pressed.
     */
    private String DeliveryStatusDocument = "";
    /**
     * Set in onResume from the scaled signature and sent as "sign".
     */
    private String SignatureEncoded;
    private EditText inputName;
    private EditText inputDocumentNumber;
    private EditText inputAnmerkungen;
    /**
     * Position inside the list chosen by shipmentType; getData parses it with Integer.parseInt.
     */
    private String itemIndex;
    /**
     * Picks the Globals list that itemIndex points into: "all", "delivery", "pickup" or "queue".
     */
    private String shipmentType;
    /**
     * The value "multiple" switches getData and initData to batch mode over the whole shipments
     * queue.
     */
    private String type;
    private Button ButtonDeliveryStatusOK;
    private Button ButtonDeliveryStatusAF;
    private Button ButtonDeliveryStatusAV;
    private Button ButtonDeliveryStatusFE;
    private Button ButtonDeliveryStatusNZ;
    private Button ButtonDeliveryStatusNA;
    private Button ButtonDeliveryStatusInfoOK;
    private Button ButtonDeliveryStatusInfoBN;
    private Button ButtonDeliveryStatusInfoBK;
    private Button ButtonDeliveryStatusInfoVT;
    private Button ButtonDeliveryStatusInfoAG;
    private Button ButtonDeliveryStatusNameB;
    private Button ButtonDeliveryStatusNameS;
    private Button ButtonDeliveryStatusNameK;
    private Button ButtonDeliveryStatusNameV;
    private Button ButtonDeliveryStatusDocumentP;
    private Button ButtonDeliveryStatusDocumentR;
    private Button ButtonDeliveryStatusDocumentF;
    private Button ButtonDeliveryStatusDocumentK;
    /**
     * Read by checkInputs to decide whether the document number is required. getData and
     * pushDeliveryStatusDocument both write it, and the last writer wins.
     */
    private Boolean needsDocumentNumber = false;
    // Bearbeitete Listen, erst nach der Bestätigung des Servers in Globals übernommen
    private JSONArray Shipments;
    private JSONArray shipmentsDelivery;
    private JSONArray shipmentsPickUp;
    private JSONArray shipmentsDone;

    // Aktuell bearbeitete Sendung
    public static JSONObject DataArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zustellung);
        // The input fields are kept in fields because checkInputs and setData read their text long
        // after onCreate.
        inputName = findViewById(R.id.inputName);
        inputDocumentNumber = findViewById(R.id.inputDocumentNumber);
        inputAnmerkungen = findViewById(R.id.inputAnmerkungen);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        Intent intent = getIntent();
        // These extras must be present: getData calls equals on type and shipmentType and parses
        // itemIndex.
        itemIndex = intent.getStringExtra("itemIndex");
        shipmentType = intent.getStringExtra("shipmentType");
        type = intent.getStringExtra("type");

        // getData catches most JSON errors itself. An exception reaches this point only from a
        // lookup outside its inner try blocks, such as an index that is not in the list.
        try {
            getData();
        } catch (JSONException e) {
            e.printStackTrace();
            // Sendung nicht lesbar: schließen, statt mit der zuvor geladenen weiterzumachen
            finish();
            return;
        }
        // Runs only after the shipment was loaded, so a screen that closes on bad data never shows
        // the debug notice.
        checkDebug();
    }

    @Override
    protected void onResume() {
        // Runs after onCreate and again when the driver returns from the signature screen started
        // by pushSignature, so a new signature is picked up here.
        super.onResume();

        ImageView SignatureImageView = findViewById(R.id.SignatureImageView);
        Button ButtonZustellung = findViewById(R.id.ButtonZustellung);

        if (g.getSignatureBitmap() != null) {
            // Scaled to a fixed 300x300 whatever the source aspect ratio, without filtering.
            Bitmap bitmap_scaled = Bitmap.createScaledBitmap(g.getSignatureBitmap(), 300, 300, false);
            SignatureImageView.setImageBitmap(bitmap_scaled);
            // Kept as the encoded form that setData sends. It is computed from the scaled copy, so
            // the server gets the 300x300 image.
            SignatureEncoded = ImageUtil.convert(bitmap_scaled);
            // For deliveries the send button appears only once a signature exists. Within this
            // file the Globals bitmap is cleared only after a confirmed send.
            ButtonZustellung.setVisibility(View.VISIBLE);
        }
    }

    // Daten herausziehen
    private void getData() throws JSONException {
        // All views are looked up here. The status buttons go into fields because the push*
        // handlers recolor them later.
        TextView TitleLabel = findViewById(R.id.TitleLabel);
        CardView ShipmentDirectionView = findViewById(R.id.ShipmentDirectionView);
        TextView ShipmentDirectionLabel = findViewById(R.id.ShipmentDirectionLabel);
        TextView ShipmentDateLabel = findViewById(R.id.ShipmentDateLabel);
        TextView ShipmentTimeLabel = findViewById(R.id.ShipmentTimeLabel);

        ImageView ShipmentIcon = findViewById(R.id.ShipmentIcon);

        TextView ShipmentInfoLabel = findViewById(R.id.ShipmentInfoLabel);
        TextView ShipmentNumberLabel = findViewById(R.id.ShipmentNumberLabel);
        TextView ShipmentPlaceLabel = findViewById(R.id.ShipmentPlaceLabel);
        TextView ShipmentTypeLabel = findViewById(R.id.ShipmentTypeLabel);

        // Multiple
        TextView ShipmentMultipleDirectionLabel = findViewById(R.id.ShipmentMultipleDirectionLabel);
        CardView ShipmentMultipleDirectionView = findViewById(R.id.ShipmentMultipleDirectionView);
        TextView ShipmentsMultipleLabel = findViewById(R.id.ShipmentsMultipleLabel);

        LinearLayout NameView = findViewById(R.id.NameView);
        LinearLayout DokumentNumberView = findViewById(R.id.DokumentNumberView);
        LinearLayout AnmerkungenView = findViewById(R.id.AnmerkungenView);
        LinearLayout StatusView = findViewById(R.id.StatusView);
        LinearLayout ZustellungView = findViewById(R.id.ZustellungView);
        LinearLayout NachnameView = findViewById(R.id.NachnameView);
        LinearLayout DokumentView = findViewById(R.id.DokumentView);

        LinearLayout ShipmentDetailContainer = findViewById(R.id.ShipmentDetailContainer);
        LinearLayout ShipmentMultipleContainer = findViewById(R.id.ShipmentMultipleContainer);

        ButtonDeliveryStatusOK = findViewById(R.id.ButtonDeliveryStatusOK);
        ButtonDeliveryStatusAF = findViewById(R.id.ButtonDeliveryStatusAF);
        ButtonDeliveryStatusAV = findViewById(R.id.ButtonDeliveryStatusAV);

        ButtonDeliveryStatusFE = findViewById(R.id.ButtonDeliveryStatusFE);
        ButtonDeliveryStatusNZ = findViewById(R.id.ButtonDeliveryStatusNZ);
        ButtonDeliveryStatusNA = findViewById(R.id.ButtonDeliveryStatusNA);

        ButtonDeliveryStatusInfoOK = findViewById(R.id.ButtonDeliveryStatusInfoOK);
        ButtonDeliveryStatusInfoBN = findViewById(R.id.ButtonDeliveryStatusInfoBN);
        ButtonDeliveryStatusInfoBK = findViewById(R.id.ButtonDeliveryStatusInfoBK);
        ButtonDeliveryStatusInfoVT = findViewById(R.id.ButtonDeliveryStatusInfoVT);
        ButtonDeliveryStatusInfoAG = findViewById(R.id.ButtonDeliveryStatusInfoAG);

        ButtonDeliveryStatusNameB = findViewById(R.id.ButtonDeliveryStatusNameB);
        ButtonDeliveryStatusNameS = findViewById(R.id.ButtonDeliveryStatusNameS);
        ButtonDeliveryStatusNameK = findViewById(R.id.ButtonDeliveryStatusNameK);
        ButtonDeliveryStatusNameV = findViewById(R.id.ButtonDeliveryStatusNameV);

        ButtonDeliveryStatusDocumentP = findViewById(R.id.ButtonDeliveryStatusDocumentP);
        ButtonDeliveryStatusDocumentR = findViewById(R.id.ButtonDeliveryStatusDocumentR);
        ButtonDeliveryStatusDocumentF = findViewById(R.id.ButtonDeliveryStatusDocumentF);
        ButtonDeliveryStatusDocumentK = findViewById(R.id.ButtonDeliveryStatusDocumentK);

        // Batch mode: one screen for every shipment in the queue, without per-shipment details.
        if (type.equals("multiple")) {
            ShipmentDetailContainer.setVisibility(View.GONE);
            ShipmentMultipleContainer.setVisibility(View.VISIBLE);

            // Example: a queue of 3 shows "3 Sendungen".
            ShipmentsMultipleLabel.setText(g.getShipmentsQueue().length() + " Sendungen");
            ShipmentMultipleDirectionLabel.setText("Lieferung");
            ShipmentMultipleDirectionView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorPrimary)));

            JSONArray shipmentsQueue = g.getShipmentsQueue();

            // Start with the document and cash-on-delivery sections hidden and option S enabled.
            // The loop below only ever turns these requirements on, never off.
            DokumentView.setVisibility(View.GONE);
            DokumentNumberView.setVisibility(View.GONE);
            NachnameView.setVisibility(View.GONE);
            ButtonDeliveryStatusNameS.setEnabled(true);
            ButtonDeliveryStatusNameS.setFocusable(true);
            needsDocumentNumber = false;

            // Each queued shipment adds its own needs, so one shipment is enough to require them.
            // Example: in a queue of three where only the second has PersZustOpt "4", the document
            // number field shows and is required.
            for (int i = 0; i<shipmentsQueue.length(); i++){
                // Reassigned on every pass, so after the loop it holds the last queued shipment;
                // pushZustellung and initData read Abholauftrag from it.
                DataArray = shipmentsQueue.getJSONObject(i);
                try {
                    String Zahlart = DataArray.getString("Zahlart");
                    String PersZustOpt = DataArray.getString("PersZustOpt");
                    String Nachnahme = DataArray.getString("Nachnahme");

                    // Aktuelles Datum ermitteln
                    DateFormat DateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                    Date date = new Date();
                    ShipmentDateLabel.setText(DateFormat.format(date));

                    // Aktuelle Uhrzeit ermitteln
                    DateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                    date = new Date();
                    ShipmentTimeLabel.setText(DateFormat.format(date) + " Uhr");

                    // Zahlart "B" on any shipment disables name option S, so the driver cannot
                    // pick it.
                    if (Zahlart.equals("B")) {
                        ButtonDeliveryStatusNameS.setEnabled(false);
                        ButtonDeliveryStatusNameS.setFocusable(false);
                    }

                    if (PersZustOpt.equals("2") || PersZustOpt.equals("4")) {
                        DokumentNumberView.setVisibility(View.VISIBLE);
                        DeliveryStatusDocument = "P";
                        needsDocumentNumber = true;
                    }

                    // "0.0000" means no amount. Any other value, such as "25.0000", shows the
                    // section and presets "B".
                    if (Nachnahme != null && Nachnahme.equals("0.0000") == false) {
                        NachnameView.setVisibility(View.VISIBLE);
                        DeliveryStatusName = "B";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            ShipmentDetailContainer.setVisibility(View.VISIBLE);
            ShipmentMultipleContainer.setVisibility(View.GONE);
            // Example: shipmentType "pickup" with itemIndex "2" loads the third entry of the
            // pickup list.
            if (shipmentType.equals("all")) {
                DataArray = g.getShipments().getJSONObject(Integer.parseInt(itemIndex));
            } else if (shipmentType.equals("delivery")) {
                DataArray = g.getShipmentsDelivery().getJSONObject(Integer.parseInt(itemIndex));
            } else if (shipmentType.equals("pickup")) {
                DataArray = g.getShipmentsPickUp().getJSONObject(Integer.parseInt(itemIndex));
            } else if (shipmentType.equals("queue")) {
                DataArray = g.getShipmentsQueue().getJSONObject(Integer.parseInt(itemIndex));
            }

            // A missing key aborts the rest of this block, leaving later labels and sections in
            // their layout state. The exception is only printed, so the screen stays open.
            try {
                // Rollkarte
                String Skybill = DataArray.getString("Skybill");
                // Richtung
                String Abholauftrag = DataArray.getString("Abholauftrag");
                // Name Empfaenger
                String EmpfName1 = DataArray.getString("EmpfName1");
                String EmpfName2 = DataArray.getString("EmpfName2");
                // PLZ Empfaenger
                String EmpfPlz = DataArray.getString("EmpfPlz");
                // Ort Empfaenger
                String EmpfOrt = DataArray.getString("EmpfOrt");
                // Name Absender
                String AbsName1 = DataArray.getString("AbsName1");
                String AbsName2 = DataArray.getString("AbsName2");
                // PLZ Absender
                String Absplz = DataArray.getString("Absplz");
                // Ort Absender
                String AbsOrt = DataArray.getString("AbsOrt");
                // Anzahl Pakete
                String Anzahl = DataArray.getString("Anzahl");
                // Gewicht kg
                String Gewicht = DataArray.getString("Gewicht");

                // Zahlart
                String Zahlart = DataArray.getString("Zahlart");
                // PersZustOpt
                String PersZustOpt = DataArray.getString("PersZustOpt");
                // Nachnahme
                String Nachnahme = DataArray.getString("Nachnahme");
                // SendBezeich
                String SendBezeich = DataArray.getString("SendBezeich");
                // Empty values show as "-"; the second name lines, postcodes and places are shown
                // as they are.
                if (TextUtils.isEmpty(SendBezeich)) {
                    SendBezeich = "-";
                }

                if (TextUtils.isEmpty(EmpfName1)) {
                    EmpfName1 = "-";
                }

                if (TextUtils.isEmpty(Anzahl)) {
                    Anzahl = "-";
                }

                if (TextUtils.isEmpty(Gewicht)) {
                    Gewicht = "-";
                }

                // "1" marks a pickup: sender data is shown and every delivery input section is
                // hidden.
                if (Abholauftrag.equals("1")) {
                    TitleLabel.setText(AbsName1 + " " + AbsName2);
                    ShipmentPlaceLabel.setText(Absplz + " " + AbsOrt);
                    ShipmentDirectionLabel.setText("Abholung");
                    ShipmentDirectionView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorPrimaryAlternative)));
                    ShipmentIcon.setImageResource(R.mipmap.icon_abholungen);

                    NameView.setVisibility(View.GONE);
                    AnmerkungenView.setVisibility(View.GONE);
                    StatusView.setVisibility(View.GONE);
                    ZustellungView.setVisibility(View.GONE);
                    NachnameView.setVisibility(View.GONE);
                    DokumentView.setVisibility(View.GONE);
                    // Abholung braucht keine Unterschrift: Button gleich zeigen
                    findViewById(R.id.ButtonZustellung).setVisibility(View.VISIBLE);
                } else {
                    // Any other value is a delivery and shows the recipient.
                    TitleLabel.setText(EmpfName1 + " " + EmpfName2);
                    ShipmentPlaceLabel.setText(EmpfPlz + " " + EmpfOrt);
                    ShipmentDirectionLabel.setText("Lieferung");
                    ShipmentDirectionView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorPrimary)));
                    ShipmentIcon.setImageResource(R.mipmap.icon_lieferungen);
                }

                // Rollkarte
                ShipmentNumberLabel.setText(Skybill);

                // Sendungsart
                ShipmentTypeLabel.setText(SendBezeich);

                // Info Inhalt
                ShipmentInfoLabel.setText("Mit " + Anzahl + " Stück und ges. " + Gewicht + " kg");

                // Aktuelles Datum ermitteln
                DateFormat DateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                Date date = new Date();
                ShipmentDateLabel.setText(DateFormat.format(date));

                // Aktuelle Uhrzeit ermitteln
                DateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                date = new Date();
                ShipmentTimeLabel.setText(DateFormat.format(date) + " Uhr");

                // Same rule as in batch mode: payment type "B" rules out name option S.
                if (Zahlart.equals("B")) {
                    ButtonDeliveryStatusNameS.setEnabled(false);
                    ButtonDeliveryStatusNameS.setFocusable(false);
                }

                if (PersZustOpt.equals("2") || PersZustOpt.equals("4")) {
                    // persZustOpt 2 oder 4
                    // Dokument-Feld oben zeigen
                    DokumentNumberView.setVisibility(View.VISIBLE);
                    // Presets the document type "P", so a driver who presses no document button
                    // still sends "P".
                    DeliveryStatusDocument = "P";
                    needsDocumentNumber = true;
                } else {
                    // Dokument-Feld oben verstecken
                    DokumentView.setVisibility(View.GONE);
                    DokumentNumberView.setVisibility(View.GONE);
                    needsDocumentNumber = false;
                }

                if (Nachnahme != null && Nachnahme.equals("0.0000") == false) {
                    // Bei Nachnahme nicht verstecken
                    DeliveryStatusName = "B";
                } else {
                    // Nachname verstecken
                    NachnameView.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // DeliveryStatus auf dem Button setzen
    public void pushDeliveryStatus(View view) {
        // The pressed button's tag carries the status code. All six buttons are first grayed, then
        // the matching one is highlighted; an unknown tag leaves all gray and keeps the previous
        // status.
        String data = (String) view.getTag();

        ButtonDeliveryStatusOK.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorInactive)));
        ButtonDeliveryStatusAF.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorInactive)));
        ButtonDeliveryStatusAV.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorInactive)));

        ButtonDeliveryStatusFE.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorInactive)));
        ButtonDeliveryStatusNZ.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorInactive)));
        ButtonDeliveryStatusNA.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorInactive)));

        if (data.equals("OK")) {
            // OK gets the positive color; every other status uses the primary color.
            ButtonDeliveryStatusOK.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorPositive)));
            DeliveryStatus = "OK";
        } else if (data.equals("AF")) {
            ButtonDeliveryStatusAF.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorPrimary)));
            DeliveryStatus = "AF";
        } else if (data.equals("AV")) {
            ButtonDeliveryStatusAV.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorPrimary)));
            DeliveryStatus = "AV";
        } else if (data.equals("FE")) {
            ButtonDeliveryStatusFE.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorPrimary)));
            DeliveryStatus = "FE";
        } else if (data.equals("NZ")) {
            ButtonDeliveryStatusNZ.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorPrimary)));
            DeliveryStatus = "NZ";
        } else if (data.equals("NA")) {
            ButtonDeliveryStatusNA.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorPrimary)));
            DeliveryStatus = "NA";
        }
    }

    // ZustellstatusInfo setzen
    public void pushDeliveryStatusInfo(View view) {
        // Same pattern as pushDeliveryStatus for the five info buttons.
        String data = (String) view.getTag();

        ButtonDeliveryStatusInfoOK.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorInactive)));
        ButtonDeliveryStatusInfoBN.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorInactive)));
        ButtonDeliveryStatusInfoBK.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorInactive)));
        ButtonDeliveryStatusInfoVT.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorInactive)));
        ButtonDeliveryStatusInfoAG.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorInactive)));

        if (data.equals("OK")) {
            ButtonDeliveryStatusInfoOK.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorPositive)));
            // The OK info button stores an empty string, not "OK", so "st_info" is sent empty.
            DeliveryStatusInfo = "";
        } else if (data.equals("BN")) {
            ButtonDeliveryStatusInfoBN.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorPositive)));
            DeliveryStatusInfo = "BN";
        } else if (data.equals("BK")) {
            ButtonDeliveryStatusInfoBK.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorPositive)));
            DeliveryStatusInfo = "BK";
        } else if (data.equals("VT")) {
            ButtonDeliveryStatusInfoVT.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorPositive)));
            DeliveryStatusInfo = "VT";
        } else if (data.equals("AG")) {
            ButtonDeliveryStatusInfoAG.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorPositive)));
            DeliveryStatusInfo = "AG";
        }
    }

    // DeliveryStatus Name setzen
    public void pushDeliveryStatusName(View view) {
        // B and S are highlighted in the positive color, K and V in the primary color. S cannot be
        // pressed while getData has disabled it.
        String data = (String) view.getTag();

        ButtonDeliveryStatusNameB.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorInactive)));
        ButtonDeliveryStatusNameS.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorInactive)));
        ButtonDeliveryStatusNameK.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorInactive)));
        ButtonDeliveryStatusNameV.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorInactive)));

        if (data.equals("B")) {
            ButtonDeliveryStatusNameB.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorPositive)));
            DeliveryStatusName = "B";
        } else if (data.equals("S")) {
            ButtonDeliveryStatusNameS.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorPositive)));
            DeliveryStatusName = "S";
        } else if (data.equals("K")) {
            ButtonDeliveryStatusNameK.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorPrimary)));
            DeliveryStatusName = "K";
        } else if (data.equals("V")) {
            ButtonDeliveryStatusNameV.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorPrimary)));
            DeliveryStatusName = "V";
        }
    }

    // Dokumenten Status
    public void pushDeliveryStatusDocument(View view) {
        // Choosing P, R or F shows the number field and makes it required, while K hides it and
        // drops the requirement. Text already typed stays in the field and is still sent as
        // "id_dok".
        String data = (String) view.getTag();

        // Looked up on each call because this view is not kept in a field.
        LinearLayout DokumentNumberView = findViewById(R.id.DokumentNumberView);

        ButtonDeliveryStatusDocumentP.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorInactive)));
        ButtonDeliveryStatusDocumentR.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorInactive)));
        ButtonDeliveryStatusDocumentF.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorInactive)));
        ButtonDeliveryStatusDocumentK.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorInactive)));

        if (data.equals("P")) {
            ButtonDeliveryStatusDocumentP.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorPositive)));
            DeliveryStatusDocument = "P";
            DokumentNumberView.setVisibility(View.VISIBLE);
            needsDocumentNumber = true;
        } else if (data.equals("R")) {
            ButtonDeliveryStatusDocumentR.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorPositive)));
            DeliveryStatusDocument = "R";
            DokumentNumberView.setVisibility(View.VISIBLE);
            needsDocumentNumber = true;
        } else if (data.equals("F")) {
            ButtonDeliveryStatusDocumentF.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorPositive)));
            DeliveryStatusDocument = "F";
            DokumentNumberView.setVisibility(View.VISIBLE);
            needsDocumentNumber = true;
        } else if (data.equals("K")) {
            ButtonDeliveryStatusDocumentK.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accentColorPrimary)));
            DeliveryStatusDocument = "K";
            DokumentNumberView.setVisibility(View.GONE);
            needsDocumentNumber = false;
        }
    }

    // Checkt, ob der Debug-Modus aktiviert wurde
    public void checkDebug() {
        // Only an informational notice with a button that does nothing. Sending to the debug URL
        // happens in setData.
        if (g.getDebug()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ZustellungActivity.this);
            builder.setTitle("Info");
            builder.setMessage("Die App befindet sich im Debug-Modus. Diese Zustellung / Abholung wird nicht in die KEP-Datenbank eingetragen.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.create().show();
        }
    }

    // Unterschrift erfassen
    public void pushSignature(View view) {
        // The result comes back through Globals and is read in onResume, not through an activity
        // result.
        Intent intent = new Intent(ZustellungActivity.this, ZustellungSignatureActivity.class);
        startActivity(intent);
    }

    // Eingaben überprüfen
    public void checkInputs() throws JSONException, UnsupportedEncodingException {
        View focusView = null;
        boolean cancel = false;

        // Old errors are cleared first, so a field the driver has since filled no longer shows
        // "Pflichtfeld".
        inputName.setError(null);
        inputDocumentNumber.setError(null);

        // For deliveries the recipient name is always required.
        if (TextUtils.isEmpty(inputName.getText())) {
            inputName.setError("Pflichtfeld");
            focusView = inputName;
            cancel = true;
        }

        // The document number is required only while needsDocumentNumber is set.
        if (TextUtils.isEmpty(inputDocumentNumber.getText()) && needsDocumentNumber) {
            inputDocumentNumber.setError("Pflichtfeld");
            focusView = inputDocumentNumber;
            cancel = true;
        }

        // Focus goes to the last failing field, so when both are empty the document number field
        // gets it.
        if (cancel) {
            focusView.requestFocus();
        } else {
            // The server is contacted only when every required field is filled.
            initData();
        }
    }

    // Session ID holen
    private void checkLogin() throws UnsupportedEncodingException, JSONException {
        // The credentials come from the default preferences; if they were never stored, "none" is
        // sent.
        final SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(ZustellungActivity.this);
        // Day-dependent key computed on the device, so it changes at local midnight.
        String sec = loginSec();

        RequestParams params = new RequestParams();
        params.put("name", prefManager.getString("name", "none"));
        params.put("pw", prefManager.getString("pw", "none"));
        params.put("sec", sec);

        AsyncHttpClient client = new AsyncHttpClient();
        // The request runs asynchronously, so checkLogin returns at once and the rest of the flow
        // continues in these callbacks.
        client.post(g.getAPILoginURL(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject serverResp) {
                try {
                    // Status abfragen
                    String Status = serverResp.getString("LOGIN");
                    // Only "OK" continues to setData; any other LOGIN value ends with the error
                    // dialog.
                    if (Status.equals("OK")) {
                        // Session ID auf dem Server holen und übernehmen
                        String id = serverResp.getString("ID");
                        // Session ID in den Einstellungen speichern
                        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(ZustellungActivity.this);
                        SharedPreferences.Editor editor = prefManager.edit();
                        editor.putString("session", id);
                        // commit writes synchronously, so setData, which reads "session" from the
                        // same preferences, sees the new ID.
                        editor.commit();

                        // Daten auf dem Server mit der übermittelten Zustellung / Abholung setzen
                        setData();
                    } else {
                        // Fehler
                        ShowStatusError();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    ShowStatusError();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                // Error bodies in text form and in JSON form lead to the same dialog.
                ShowStatusError();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject res) {
                ShowStatusError();
            }
        });
    }

    // Daten auf dem Server anlegen
    public void setData() throws JSONException {
        String url;
        // In debug mode the same records go to the debug status URL instead.
        if (g.getDebug()) {
            url = g.getDebugAPIStatusURL();
        } else {
            url = g.getAPIStatusURL();
        }

        JSONArray JSONSendData = new JSONArray();

        // Builds one record per collected entry. All records share the same status codes, name,
        // notes and signature; only "colli" differs.
        for (int i=0; i < ShipmentsStatus.length(); i++){
            JSONObject JSONShipmentsStatus = ShipmentsStatus.getJSONObject(i);

            JSONObject JSONSend = new JSONObject();

            // Aktuelles Datum ermitteln
            DateFormat DateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            Date date = new Date();

            // Aktuelle Uhrzeit ermitteln
            DateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            date = new Date();

            JSONSend.put("colli", JSONShipmentsStatus.getString("Colli"));
            JSONSend.put("status", DeliveryStatus);
            JSONSend.put("st_info", DeliveryStatusInfo);
            JSONSend.put("nn_info", DeliveryStatusName);
            JSONSend.put("id_info", DeliveryStatusDocument);
            JSONSend.put("id_dok", inputDocumentNumber.getText());
            JSONSend.put("zeit", DateFormat.format(date));
            JSONSend.put("name", inputName.getText());
            JSONSend.put("info2", inputAnmerkungen.getText());
            JSONSend.put("sign", SignatureEncoded);
            JSONSendData.put(JSONSend);
            System.out.println("#####" + JSONSend);
        }

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ZustellungActivity.this);

        RequestParams params = new RequestParams();
        // The session ID stored by checkLogin just before this call.
        params.put("id", pref.getString("session", "none"));
        params.put("data", JSONSendData);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject serverResp) {
                try {
                    System.out.println("#####" + serverResp);
                    // Status abfragen
                    String Status = serverResp.getString("SET_STATUS");
                    // Only "OK" makes the edits final; any other value leaves Globals unchanged.
                    if (Status.equals("OK")) {
                        // Bearbeitete Listen übernehmen
                        Globals.setShipments(Shipments);
                        Globals.setShipmentsDelivery(shipmentsDelivery);
                        Globals.setShipmentsPickUp(shipmentsPickUp);
                        Globals.setShipmentsDone(shipmentsDone);
                        // After a successful send the queue is emptied and the signature dropped,
                        // so the next shipment starts without them.
                        Globals.setShipmentsQueue(new JSONArray());
                        g.setSignatureBitmap(null);
                        // Acitivity schließen
                        Intent intent = new Intent(ZustellungActivity.this, AlleSendungenActivity.class);
                        // These flags clear the back stack, so the shipment list becomes the only
                        // screen and Back cannot return to this shipment.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        finish();
                        startActivity(intent);
                    } else {
                        //Fehler
                        ShowStatusError();
                    }

                } catch (JSONException e) {
                    // A reply without SET_STATUS counts as a failure as well.
                    e.printStackTrace();
                    ShowStatusError();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                System.out.println("#####" + res);
                System.out.println("#####" + statusCode);
                ShowStatusError();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject res) {
                ShowStatusError();
            }
        });
    }

    // Fehler - Status konnte nicht gesetzt werden
    public void ShowStatusError() {
        // Only informs the driver. Inputs, selections and Globals stay as they are, so pressing
        // send again repeats the whole flow from initData.
        AlertDialog.Builder builder = new AlertDialog.Builder(ZustellungActivity.this);
        builder.setTitle("Ausführung Fehlgeschlagen");
        builder.setMessage("Der Vorgang konnte aufgrund eines Fehlers nicht abgeschlossen werden. Bitte prüfen Sie Ihre Eingaben und versuchen es erneut.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.create().show();
    }

    // Kopien der ShipmentsArrays mit Zustellung / Abholung bearbeiten, dem Server melden (setData übernimmt sie)
    public void initData() throws JSONException, UnsupportedEncodingException {
        // In batch mode DataArray is the last queued shipment, so its Abholauftrag decides between
        // the pickup and delivery branches.
        String Abholauftrag = DataArray.getString("Abholauftrag");
        // Rebuilding from the JSON text gives independent copies, so the removals below do not
        // touch the Globals lists before the server confirms.
        Shipments = new JSONArray(Globals.getShipments().toString());
        shipmentsDelivery = new JSONArray(Globals.getShipmentsDelivery().toString());
        shipmentsPickUp = new JSONArray(Globals.getShipmentsPickUp().toString());
        shipmentsDone = Globals.getShipmentsDone();
        JSONArray JSONQueue;
        JSONQueue = Globals.getShipmentsQueue();
        // A new array on each call, so a retry after an error does not report the same entries
        // twice.
        ShipmentsStatus = new JSONArray();

        // The done list may be missing or empty; otherwise it is copied the same way as the other
        // lists.
        if (shipmentsDone == null || shipmentsDone.length() == 0) {
            shipmentsDone = new JSONArray();
        } else {
            shipmentsDone = new JSONArray(shipmentsDone.toString());
        }

        // Abholung
        if (Abholauftrag.equals("1")) {
            // Shipments bearbeiten
            for (int i = 0; i < Shipments.length(); i++) {
                JSONObject JSONShipments = Shipments.getJSONObject(i);
                if (JSONShipments.getString("Sendung").equals(DataArray.getString("Sendung"))) {
                    // In Array mit erledigten Sendungen einfügen
                    shipmentsDone.put(JSONShipments);
                    // In Array alle offenen Sendungen entfernen
                    Shipments.remove(i);
                }
            }

            // shipmentsPickUp bearbeiten
            for (int i = 0; i < shipmentsPickUp.length(); i++) {
                JSONObject JSONShipmentsPickUp = shipmentsPickUp.getJSONObject(i);
                if (JSONShipmentsPickUp.getString("Sendung").equals(DataArray.getString("Sendung"))) {
                    shipmentsPickUp.remove(i);
                }
            }

            // ShipmentsAll bearbeiten
            for (int i = 0; i < g.getShipmentsAll().length(); i++) {
                JSONObject JSONShipmentsAll = g.getShipmentsAll().getJSONObject(i);
                if (JSONShipmentsAll.getString("Sendung").equals(DataArray.getString("Sendung"))) {
                    ShipmentsStatus.put(JSONShipmentsAll);
                }
            }
        } else {
            // Batch mode repeats the delivery steps below for every shipment in the queue.
            if (type.equals("multiple")) {
                for(int i=0; i < JSONQueue.length(); i++){
                    JSONObject JSONQueueItem = JSONQueue.getJSONObject(i);
                    // Shipments bearbeiten
                    for (int j = 0; j < Shipments.length(); j++) {
                        JSONObject JSONShipments = Shipments.getJSONObject(j);
                        if (JSONShipments.getString("Sendung").equals(JSONQueueItem.getString("Sendung"))) {
                            // In Array mit erledigten Sendungen einfügen
                            shipmentsDone.put(JSONShipments);
                            // In Array alle offenen Sendungen entfernen
                            Shipments.remove(j);
                        }
                    }

                    // shipmentsDelivery bearbeiten
                    for (int j = 0; j < shipmentsDelivery.length(); j++) {
                        JSONObject JSONShipmentsDelivery = shipmentsDelivery.getJSONObject(j);
                        if (JSONShipmentsDelivery.getString("Sendung").equals(JSONQueueItem.getString("Sendung"))) {
                            shipmentsDelivery.remove(j);
                        }
                    }

                    // ShipmentsAll bearbeiten
                    for (int j = 0; j < g.getShipmentsAll().length(); j++) {
                        JSONObject JSONShipmentsAll = g.getShipmentsAll().getJSONObject(j);
                        if (JSONShipmentsAll.getString("Sendung").equals(JSONQueueItem.getString("Sendung"))) {
                            ShipmentsStatus.put(JSONShipmentsAll);
                        }
                    }
                }
            } else {
                // Shipments bearbeiten
                for (int i = 0; i < Shipments.length(); i++) {
                    JSONObject JSONShipments = Shipments.getJSONObject(i);
                    if (JSONShipments.getString("Sendung").equals(DataArray.getString("Sendung"))) {
                        // In Array mit erledigten Sendungen einfügen
                        shipmentsDone.put(JSONShipments);
                        // In Array alle offenen Sendungen entfernen
                        Shipments.remove(i);
                    }
                }

                // shipmentsDelivery bearbeiten
                for (int i = 0; i < shipmentsDelivery.length(); i++) {
                    JSONObject JSONShipmentsDelivery = shipmentsDelivery.getJSONObject(i);
                    if (JSONShipmentsDelivery.getString("Sendung").equals(DataArray.getString("Sendung"))) {
                        shipmentsDelivery.remove(i);
                    }
                }

                // ShipmentsAll bearbeiten
                for (int i = 0; i < g.getShipmentsAll().length(); i++) {
                    JSONObject JSONShipmentsAll = g.getShipmentsAll().getJSONObject(i);

                    if (JSONShipmentsAll.getString("Sendung").equals(DataArray.getString("Sendung"))) {
                        ShipmentsStatus.put(JSONShipmentsAll);
                    }
                }
            }
        }

        // Daten senden
        checkLogin();
    }

    // Zustellung dem Server melden
    public void pushZustellung(View view) throws JSONException, UnsupportedEncodingException {
        // In batch mode this is the last queued shipment.
        String Abholauftrag = DataArray.getString("Abholauftrag");

        // Abholung
        if (Abholauftrag.equals("1")) {
            // Pickups skip checkInputs: no name, document number or signature is required.
            initData();
        } else {
            checkInputs();
        }
    }

    // Finishes the activity
    public void goBack(View view) {
        // Leaves without sending; Globals and the lists stay unchanged.
        finish();
    }

    // Tagesschlüssel "sec" für login.php
    static String loginSec() {
        String now = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        return md5("!" + now + "!KEPAPP!");
    }

    // MD5 String erstellen
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which matters only for non-ASCII input.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF stops sign extension. Byte -1 would give "ffffffff", but
                // masked it is 255 and gives "ff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single digits, so 10 becomes "0a" instead of "a". The result is always 32
                // hex characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only if MD5 is not available; the caller then gets an empty string.
        return "";
    }

    private String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();

        // NO_WRAP keeps the result on one line without line breaks.
        String encoded = Base64.encodeToString(byteArray, Base64.NO_WRAP);
        return encoded;
    }

    private Bitmap base64ToBitmap(String b64) {
        // BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image.
        byte[] imageAsBytes = Base64.decode(b64.getBytes(), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
    }
}
