/*
 * Holds app-wide state in static fields: the shipment arrays, the delivery queue, a signature
 * bitmap, a debug flag and the API endpoint addresses. Getters return the stored references and
 * setters replace them, so a caller that mutates a returned JSONArray changes the shared state
 * even before calling the setter.
 */
package de.drabero.kep;

import android.graphics.Bitmap;

import org.json.JSONArray;

public class Globals{

    // Vars
    // Server base address, a setting: the system property "kep.api" points it elsewhere
    private static final String APIBaseURL = System.getProperty("kep.api", "https://www.parcel-service.example/tools/app/");
    /**
     * The endpoints are built once at class load by appending a script name to the base. The base
     * therefore needs its trailing slash, and changing the property after load has no effect.
     */
    private static final String APILoginURL = APIBaseURL + "login.php";
    private static final String APIShipmentURL = APIBaseURL + "get_shipment.php";
    private static final String APIStatusURL = APIBaseURL + "set_status.php";
    private static final String DebugAPIStatusURL = APIBaseURL + "set_status_test.php";
    private static Bitmap SignatureBitmap;
    /**
     * A boxed Boolean that starts as false; setDebug(null) would make getDebug return null.
     */
    private static Boolean Debug = false;
    private static JSONArray Shipments;
    /**
     * The queue that the all-shipments screen adds to and the queue screen removes from; it is
     * null until first set.
     */
    private static JSONArray ShipmentsQueue;
    private static JSONArray ShipmentsAll;
    private static JSONArray ShipmentsPickUp;
    private static JSONArray ShipmentsDelivery;
    private static JSONArray ShipmentsDone;

    // Get set
    public static Bitmap getSignatureBitmap() {
        return SignatureBitmap;
    }

    public static void setSignatureBitmap(Bitmap signatureBitmap) {
        SignatureBitmap = signatureBitmap;
    }

    public static JSONArray getShipments() { return Shipments; }

    public static JSONArray getShipmentsQueue() { return ShipmentsQueue; }

    public static void setShipmentsQueue(JSONArray shipments) { ShipmentsQueue = shipments; }

    public static void setShipments(JSONArray shipments) { Shipments = shipments; }

    public static JSONArray getShipmentsAll() { return ShipmentsAll; }

    public static void setShipmentsAll(JSONArray shipments) { ShipmentsAll = shipments; }

    public static JSONArray getShipmentsPickUp() { return ShipmentsPickUp; }

    public static void setShipmentsPickUp(JSONArray shipments) { ShipmentsPickUp = shipments; }

    public static JSONArray getShipmentsDelivery() { return ShipmentsDelivery; }

    public static void setShipmentsDelivery(JSONArray shipments) { ShipmentsDelivery = shipments; }

    public static JSONArray getShipmentsDone() { return ShipmentsDone; }

    public static void setShipmentsDone(JSONArray shipments) { ShipmentsDone = shipments; }

    // Check if debug
    public static Boolean getDebug() {
        return Debug;
    }

    public static void setDebug(Boolean debug) {
        Debug = debug;
    }

    // Globals
    private static Globals instance = null;
    private Globals() {}

    /**
     * Lazily creates a single instance under synchronization. Every field is static, so calls
     * through the instance and static calls reach the same data.
     */
    public static synchronized Globals getInstance() {
        if (instance == null) {
            instance = new Globals();
        }

        return instance;
    }

    // URL login
    public static String getAPILoginURL() {
        return APILoginURL;
    }

    // URL shipments
    public static String getAPIShipmentURL() {
        return APIShipmentURL;
    }

    // URL status update
    public static String getAPIStatusURL() {
        return APIStatusURL;
    }

    // URL status test
    public static String getDebugAPIStatusURL() {return DebugAPIStatusURL; }

}
