/*
 * Holds the app's shared constants in one abstract class, which cannot be instantiated directly.
 * The constants are intent action and extra key strings, location-check tuning values for indoor
 * and outdoor play, view-type and dialog caller codes, web addresses, and names for the game-play
 * file and the Bluetooth service. Every member is a static field, so callers read these values
 * without an instance. The one computed value is the Bluetooth UUID, which is parsed when the
 * class is first loaded.
 */
package com.lorvino.templetreasure.misc;

import java.util.UUID;

public abstract class Constants {

    /**
     * Sentinel -1 for an absent long id. INVALID_INT_ID holds the same value for int ids, so
     * compare each kind of id against the field of matching type to avoid widening surprises.
     */
    public static final long INVALID_ID = -1;
    public static final int INVALID_INT_ID = -1;
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    public static final int LOCATION_CHECK_POLLING_INTERVAL = 3000;

    /**
     * Each action and extra string below is the package prefix followed by that field's own name,
     * so no two keys share a value and a receiver can tell them apart. A new key should follow the
     * same pattern to stay unique.
     */
    public static final String LOCATION_POLLING_SUCCESS = "com.lorvino.templetreasure.LOCATION_POLLING_SUCCESS";
    public static final String LOCATION_POLLING_FAILED = "com.lorvino.templetreasure.LOCATION_POLLING_FAILED";
    public static final String ACTION_GET_LOCATION_SUCCESS = "com.lorvino.templetreasure.ACTION_GET_LOCATION_SUCCESS";
    public static final String ACTION_LOCATION_CHECK_FAILED = "com.lorvino.templetreasure.ACTION_LOCATION_CHECK_FAILED";
    public static final String ACTION_LOCATION_MATCH = "com.lorvino.templetreasure.ACTION_LOCATION_MATCH";
    public static final String ACTION_LOCATION_DONOT_MATCH = "com.lorvino.templetreasure.ACTION_LOCATION_DONOT_MATCH";
    public static final String ACTION_LOCATION_CONNECTION_ERROR = "com.lorvino.templetreasure.ACTION_LOCATION_CONNECTION_ERROR";

    /**
     * Network and Bluetooth outcomes come in success and failed pairs for each direction, so a
     * listener for one transfer registers both strings of its pair.
     */
    public static final String ACTION_NETWORK_SEND_SUCCESS = "com.lorvino.templetreasure.ACTION_NETWORK_SEND_SUCCESS";
    public static final String ACTION_NETWORK_SEND_FAILED = "com.lorvino.templetreasure.ACTION_NETWORK_SEND_FAILED";
    public static final String ACTION_NETWORK_RECEIVE_SUCCESS = "com.lorvino.templetreasure.ACTION_NETWORK_RECEIVE_SUCCESS";
    public static final String ACTION_NETWORK_RECEIVE_FAILED = "com.lorvino.templetreasure.ACTION_NETWORK_RECEIVE_FAILED";

    public static final String ACTION_BLUETOOTH_RECEIVE_SUCCESS = "com.lorvino.templetreasure.ACTION_BLUETOOTH_RECEIVE_SUCCESS";
    public static final String ACTION_BLUETOOTH_RECEIVE_FAILED = "com.lorvino.templetreasure.ACTION_BLUETOOTH_RECEIVE_FAILED";
    public static final String ACTION_BLUETOOTH_SEND_SUCCESS = "com.lorvino.templetreasure.ACTION_BLUETOOTH_SEND_SUCCESS";
    public static final String ACTION_BLUETOOTH_SEND_FAILED = "com.lorvino.templetreasure.ACTION_BLUETOOTH_SEND_FAILED";

    public static final String ACTION_WIFI_PEERS_AVAILABLE = "com.lorvino.templetreasure.ACTION_WIFI_PEERS_AVAILABLE";

    public static final String ACTION_NETWORK_SERVER_IP_DISPLAY = "com.lorvino.templetreasure.ACTION_NETWORK_SERVER_IP_DISPLAY";

    /**
     * Keys for values carried as intent extras. A value put under one of these strings is found
     * only by reading it back with the exact same string, so sender and receiver must use the same
     * field.
     */
    public static final String CONNECTION_RESULT_ERROR_CODE_EXTRA = "com.lorvino.templetreasure.CONNECTION_RESULT_ERROR_CODE_EXTRA";
    public static final String IS_LAST_GUARDIAN_EXTRA = "com.lorvino.templetreasure.IS_LAST_GUARDIAN_EXTRA";
    public static final String LATITUDE_EXTRA = "com.lorvino.templetreasure.LATITUDE_EXTRA";
    public static final String LONGITUDE_EXTRA = "com.lorvino.templetreasure.LONGITUDE_EXTRA";
    public static final String GUARDIAN_ID_EXTRA = "com.lorvino.templetreasure.GUARDIAN_ID_EXTRA";
    public static final String ACCURACY_EXTRA = "com.lorvino.templetreasure.ACCURACY_EXTRA";
    public static final String SERVER_IP_EXTRA = "com.lorvino.templetreasure.SERVER_IP_EXTRA";

    public static final String TIME_LEFT_EXTRA = "com.lorvino.templetreasure.TIME_LEFT_EXTRA";
    public static final String PLAYDURATION_EXTRA = "com.lorvino.templetreasure.PLAYDURATION_EXTRA";
    public static final String SHOULD_RESUME_EXTRA = "com.lorvino.templetreasure.SHOULD_RESUME_EXTRA";
    public static final String VIEW_TYPE_EXTRA = "com.lorvino.templetreasure.VIEW_TYPE_EXTRA";
    public static final String VIEW_ONLY_EXTRA = "com.lorvino.templetreasure.VIEW_ONLY_EXTRA";
    public static final String TIME_UTILIZED_EXTRA = "com.lorvino.templetreasure.TIME_UTILIZED_EXTRA";
    public static final String WIFIDIRECT_AVAILABLE_EXTRA = "com.lorvino.templetreasure.WIFIDIRECT_AVAILABLE_EXTRA";
    public static final String BLUETOOTH_AVAILABLE_EXTRA = "com.lorvino.templetreasure.BLUETOOTH_AVAILABLE_EXTRA";
    public static final String SELECTED_CHAR_POSITION_EXTRA = "com.lorvino.templetreasure.SELECTED_CHAR_POSITION_EXTRA";

    /**
     * Trail and guardian extras follow the same prefix-plus-name rule; GUARDIAN_NUMBER_EXTRA and
     * STARTING_GUARDIAN_NUMBER_EXTRA are separate keys and do not overwrite each other.
     */
    public static final String TRAIL_ID_EXTRA = "com.lorvino.templetreasure.TRAIL_ID_EXTRA";
    public static final String TRAIL_MODE_EXTRA = "com.lorvino.templetreasure.TRAIL_MODE_EXTRA";
    public static final String MARKER_IMAGE_ID_EXTRA = "com.lorvino.templetreasure.MARKER_IMAGE_ID_EXTRA";
    public static final String MARKER_LABEL_EXTRA = "com.lorvino.templetreasure.MARKER_LABEL_EXTRA";
    public static final String NUM_OF_GUARDIANS_EXTRA = "com.lorvino.templetreasure.NUM_OF_GUARDIANS_EXTRA";
    public static final String STARTING_GUARDIAN_NUMBER_EXTRA = "com.lorvino.templetreasure.STARTING_GUARDIAN_NUMBER_EXTRA";
    public static final String GUARDIAN_NUMBER_EXTRA = "com.lorvino.templetreasure.GUARDIAN_NUMBER_EXTRA";
    public static final String AUTO_CREATED_EXTRA = "com.lorvino.templetreasure.AUTO_CREATED_EXTRA";

    /**
     * Indoor tuning uses 3 retries, radius 3 and accuracy threshold 12, while outdoor uses 5, 5
     * and 10. Indoor therefore allows fewer retries and a smaller radius but a larger accuracy
     * threshold. The two sets are independent, so changing one mode leaves the other untouched.
     */
    public static final int INDOOR_LOCATION_CHECK_RETRIES = 3;
    public static final int INDOOR_LOCATION_CHECK_INTERVAL = 100;
    public static final int INDOOR_LOCATION_THRESHOLD_RADIUS = 3;
    public static final int INDOOR_LOCATION_ACCURACY_THRESHOLD = 12;

    public static final int OUTDOOR_LOCATION_CHECK_RETRIES = 5;
    public static final int OUTDOOR_LOCATION_CHECK_INTERVAL = 100;
    public static final int OUTDOOR_LOCATION_THRESHOLD_RADIUS = 5;
    public static final int OUTDOOR_LOCATION_ACCURACY_THRESHOLD = 10;

    public static final int AUTO_GUARDIAN_RADIUS = 100;
    /**
     * The play and share view types hold the distinct values 1 and 2, so a stored view type can be
     * compared against either without ambiguity.
     */
    public static final int VIEW_TYPE_PLAY = 1;
    public static final int VIEW_TYPE_SHARE = 2;
    /**
     * Package name of the maps app, plus a market: address that points at the same package id, so
     * the two strings must change together.
     */
    public static final String GOOGLE_MAP_APP_URI = "com.google.android.apps.maps";
    public static final String GOOGLE_MAP_MARKET_URI = "market://details?id=com.google.android.apps.maps";
    /**
     * The three dialog caller ids 1, 2 and 3 must stay distinct, so that a shared dialog callback
     * can tell which follow-up action was requested.
     */
    public static final int DIALOG_DISMISS_ONLY_CALLERID = 1;
    public static final int DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID = 2;
    public static final int DIALOG_RESTART_APP_CALLERID = 3;
    /**
     * Web pages the app can open; the marker address points at a downloadable document rather than
     * a page.
     */
    public static final String CREDITS_URL = "http://www.gamestudio.example/temple-treasure/";
    public static final String EULA_URL = "http://www.gamestudio.example/temple-treasure-eula/";
    public static final String MARKER_URL = "http://www.gamestudio.example/wp-content/uploads/2013/09/TempleTreasure_Markers.pdf";
    public static String AUTO_GUARDIAN_HINT_TEXT = "This is an auto generated Treasure Trail. Refer the map and try to locate the Treasure Guardian based on location.";

    /**
     * Value in meters, so a distance computed as this radius times an angle in radians also comes
     * out in meters.
     */
    public static double EARTH_RADIUS = 6371000d;//meters

    public static final String GAME_PLAY_XML_FILE = "GamePlay.xml";
    public static final String NAME_FOR_BLUETOOTH = "TempleTreasure";
    /**
     * Parsed once when the class loads. A malformed string would make fromString throw an
     * exception and fail initialization of the whole class, leaving every constant here
     * unreachable.
     */
    public static final UUID UUID_FOR_BLUETOOTH = UUID.fromString("46d64af0-1413-11e3-8ffd-0800200c9a66");

}
