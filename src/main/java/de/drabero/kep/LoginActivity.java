/*
 * Logs a driver in for a tour and loads that tour's shipments before opening the shipment list.
 * pushLogin checks that all three fields are filled, then login posts name and password to the
 * login URL from Globals. On a LOGIN of OK it stores the session and inputs in the default
 * preferences and calls getShipments with the returned ID. A GET_SHIPMENT of OK hands DATA to
 * setShipments, which fills the static lists in Globals, and then the list screen opens as a new
 * task. A non-OK answer, a missing JSON key or a failed request all end in the same error dialog.
 */
package de.drabero.kep;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen: logs the driver in for a tour, loads the tour's shipments into Globals and opens
 * the list of all shipments.
 */
public class LoginActivity extends AppCompatActivity {
    // Globals
    private Globals g = Globals.getInstance();

    /**
     * Bound in onCreate; pushLogin and login read them without null checks, so they rely on
     * onCreate having run.
     */
    private EditText inputName;
    private EditText inputPassword;
    private EditText inputTour;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        inputName = findViewById(R.id.inputName);
        inputPassword = findViewById(R.id.inputPassword);
        inputTour = findViewById(R.id.inputTour);

        // Debug-Modus übernehmen, den InformationenActivity.pushDebug gespeichert hat
        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(this);
        // Only a stored string exactly equal to "true" turns debug on; a missing key falls back to
        // "false" and leaves it off.
        g.setDebug(prefManager.getString("debug", "false").equals("true"));
    }

    // Eingaben überprüfen
    public void pushLogin(View view) {
        // Ends up holding the last empty field in the loop order, which is the one that takes
        // focus.
        View focusView = null;

        // Errors are cleared first so a field filled since the last tap loses its old mark. With
        // name and tour both empty, name is checked last and takes the focus.
        for (EditText input : new EditText[]{inputTour, inputPassword, inputName}) {
            input.setError(null);
            // Only zero length counts as empty; a field holding just spaces passes and is sent.
            if (TextUtils.isEmpty(input.getText())) {
                input.setError("Pflichtfeld");
                focusView = input;
            }
        }

        if (focusView != null) {
            focusView.requestFocus();
        } else {
            login();
        }
    }

    // Anmelden und Session ID holen
    private void login() {
        // Read once into finals so the async handler stores exactly what was sent, even if the
        // fields are edited while the request is pending.
        final String name = inputName.getText().toString();
        final String pw = inputPassword.getText().toString();
        final String tour = inputTour.getText().toString();

        RequestParams params = new RequestParams();
        params.put("name", name);
        params.put("pw", pw);
        params.put("sec", ZustellungActivity.loginSec());

        AsyncHttpClient client = new AsyncHttpClient();
        // Returns at once; onSuccess runs only for a JSON object answer, and every other failure
        // goes to ResponseHandler.onFailure.
        client.post(g.getAPILoginURL(), params, new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject serverResp) {
                try {
                    // getString throws if LOGIN is missing, which lands in the catch and shows the
                    // same dialog as a refusal.
                    if (serverResp.getString("LOGIN").equals("OK")) {
                        // Session und Anmeldedaten in den Einstellungen speichern
                        String id = serverResp.getString("ID");
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit();
                        editor.putString("session", id);
                        editor.putString("name", name);
                        editor.putString("pw", pw);
                        editor.putString("tour", tour);
                        // commit writes synchronously, so the stored login is in place before the
                        // shipment request starts.
                        editor.commit();

                        // Passes the captured tour, not the field's current text.
                        getShipments(id, tour);
                    } else {
                        ShowLoginError();
                    }
                } catch (JSONException e) {
                    ShowLoginError();
                }
            }
        });
    }

    // Sendungen der Tour vom Server holen
    private void getShipments(String id, String tour) {
        RequestParams params = new RequestParams();
        params.put("id", id);
        params.put("tour", tour);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(g.getAPIShipmentURL(), params, new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject serverResp) {
                try {
                    if (serverResp.getString("GET_SHIPMENT").equals("OK")) {
                        // If a parcel lacks a key, setShipments throws before touching Globals, so
                        // the old lists stay and no screen opens.
                        setShipments(serverResp.getJSONArray("DATA"));

                        Intent intent = new Intent(LoginActivity.this, AlleSendungenActivity.class);
                        // NEW_TASK with CLEAR_TASK drops the login screen and anything below it,
                        // so Back from the list does not return here.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        finish();
                        startActivity(intent);
                    } else {
                        ShowLoginError();
                    }
                } catch (JSONException e) {
                    ShowLoginError();
                }
            }
        });
    }

    // Globals füllen: alle Packstücke, je Sendung das erste Packstück, getrennt nach Lieferung und Abholung
    private void setShipments(JSONArray data) throws JSONException {
        // DATA holds one entry per parcel. setShipments keeps the first parcel of each Sendung for
        // the shipment lists. With the five parcels of tour 101, two of which share a shipment,
        // this gives 4 shipments: 3 deliveries and 1 pickup.
        JSONArray shipments = new JSONArray();
        JSONArray shipmentsDelivery = new JSONArray();
        JSONArray shipmentsPickUp = new JSONArray();
        Set<String> sendungen = new HashSet<>();

        for (int i = 0; i < data.length(); i++) {
            JSONObject parcel = data.getJSONObject(i);
            // add returns false for a Sendung already seen, so later parcels are skipped and the
            // first parcel alone decides delivery or pickup.
            if (sendungen.add(parcel.getString("Sendung"))) {
                shipments.put(parcel);
                // Only the exact string "1" marks a pickup; any other value, including "0", counts
                // as a delivery.
                if (parcel.getString("Abholauftrag").equals("1")) {
                    shipmentsPickUp.put(parcel);
                } else {
                    shipmentsDelivery.put(parcel);
                }
            }
        }

        // The full parcel array is kept as well. Queue and done are reset, so every login starts
        // with nothing queued or delivered.
        Globals.setShipmentsAll(data);
        Globals.setShipments(shipments);
        Globals.setShipmentsDelivery(shipmentsDelivery);
        Globals.setShipmentsPickUp(shipmentsPickUp);
        Globals.setShipmentsQueue(new JSONArray());
        Globals.setShipmentsDone(new JSONArray());
    }

    // Fehler - Anmeldung oder Laden der Sendungen fehlgeschlagen
    private void ShowLoginError() {
        // The inputs are left as they were, so the user can correct them and tap again.
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setTitle("Anmeldung Fehlgeschlagen");
        builder.setMessage("Die Anmeldung konnte nicht abgeschlossen werden. Bitte prüfen Sie Ihre Eingaben und versuchen es erneut.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            // Empty on purpose: AlertDialog closes itself when a button is tapped.
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.create().show();
    }

    // Fehlgeschlagene Anfragen (keine Verbindung, keine JSON-Antwort) zeigen den Fehler
    private abstract class ResponseHandler extends JsonHttpResponseHandler {
        @Override
        public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
            ShowLoginError();
        }

        @Override
        public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject res) {
            ShowLoginError();
        }
    }
}
