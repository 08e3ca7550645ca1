package com.lorvino.templetreasure.misc;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.model.LatLng;
import com.lorvino.templetreasure.R;
import com.lorvino.templetreasure.database.CharacterImageDbLoader;
import com.lorvino.templetreasure.database.DatabaseHelper;
import com.lorvino.templetreasure.database.Guardian;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Shared helpers: device service checks, ads, auto-created guardians and the lookups from marker
 * ids and badge names to labels and resources.
 */
public abstract class Utils {

	private static final String ERROR_TAG = "com.lorvino.templetreasure.misc.Utils: ";

	/**
	 * Google's published test unit for full-screen ads.
	 */
	private static final String FULL_SCREEN_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

	/**
	 * Loaded by loadFullScreenAds on one screen and shown by displayFullScreenAd on a later one.
	 */
	private static InterstitialAd mInterstitialAd = null;

	private static final Random mRandom = new Random();

	/**
	 * Character marker ids, in the order DatabaseHelper seeds them.
	 */
	private static final int[] CHARACTER_MARKER_IDS = new int[] {
			CharacterImageDbLoader.MARKERID_100, CharacterImageDbLoader.MARKERID_101,
			CharacterImageDbLoader.MARKERID_102, CharacterImageDbLoader.MARKERID_103,
			CharacterImageDbLoader.MARKERID_104, CharacterImageDbLoader.MARKERID_105,
			CharacterImageDbLoader.MARKERID_106, CharacterImageDbLoader.MARKERID_107,
			CharacterImageDbLoader.MARKERID_108, CharacterImageDbLoader.MARKERID_109,
			CharacterImageDbLoader.MARKERID_110 };

	/**
	 * True when there is an active network that is connected.
	 */
	public static boolean isConnected(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			Log.e(ERROR_TAG + "isConnected", e.toString());
			return false;
		}
	}

	/**
	 * True when location from Wi-Fi and mobile networks (the network provider) is switched on.
	 */
	public static boolean isWiFiLocationServiceEnabled(Context context) {
		return isProviderEnabled(context, LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * True when location from GPS is switched on.
	 */
	public static boolean isGPSLocationServiceEnabled(Context context) {
		return isProviderEnabled(context, LocationManager.GPS_PROVIDER);
	}

	private static boolean isProviderEnabled(Context context, String provider) {
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			return lm != null && lm.isProviderEnabled(provider);
		} catch (Exception e) {
			Log.e(ERROR_TAG + "isProviderEnabled", e.toString());
			return false;
		}
	}

	/**
	 * True when the device's Wi-Fi is switched on.
	 */
	public static boolean isWiFiNetworksServiceEnabled(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			return wm != null && wm.isWifiEnabled();
		} catch (Exception e) {
			Log.e(ERROR_TAG + "isWiFiNetworksServiceEnabled", e.toString());
			return false;
		}
	}

	/**
	 * Switches Wi-Fi on. Returns false when that is refused or fails.
	 */
	public static boolean enableWiFiService(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			return wm != null && wm.setWifiEnabled(true);
		} catch (Exception e) {
			Log.e(ERROR_TAG + "enableWiFiService", e.toString());
			return false;
		}
	}

	/**
	 * True for null or blank text.
	 */
	public static boolean isFieldValueEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	public static AdRequest getAdRequest(Context context) {
		return new AdRequest.Builder().build();
	}

	/**
	 * Starts loading a full-screen ad, to be shown later by displayFullScreenAd.
	 */
	public static void loadFullScreenAds(Activity activity) {
		try {
			mInterstitialAd = new InterstitialAd(activity);
			mInterstitialAd.setAdUnitId(FULL_SCREEN_AD_UNIT_ID);
			mInterstitialAd.loadAd(getAdRequest(activity));
		} catch (Exception e) {
			Log.e(ERROR_TAG + "loadFullScreenAds", e.toString());
			mInterstitialAd = null;
		}
	}

	/**
	 * Shows the full-screen ad loaded earlier, once; nothing happens when none is ready.
	 */
	public static void displayFullScreenAd(Activity activity) {
		try {
			if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
				mInterstitialAd = null;
			}
		} catch (Exception e) {
			Log.e(ERROR_TAG + "displayFullScreenAd", e.toString());
		}
	}

	/**
	 * Builds the guardians of an auto-created trail: guardians 1 to numOfGuardians and then the
	 * treasure, each at a random point within Constants.AUTO_GUARDIAN_RADIUS metres of here. Each
	 * guardian gets a different character; the treasure gets marker 111. Returns null when the
	 * input cannot give a trail.
	 */
	public static List<Guardian> getAutoGuardians(int numOfGuardians, LatLng here) {
		if (here == null || numOfGuardians < 1 || numOfGuardians > CHARACTER_MARKER_IDS.length)
			return null;

		List<Integer> markerIds = new ArrayList<Integer>();
		for (int id : CHARACTER_MARKER_IDS)
			markerIds.add(id);
		Collections.shuffle(markerIds, mRandom);

		List<Guardian> guardians = new ArrayList<Guardian>();
		for (int number = 1; number <= numOfGuardians + 1; number++) {
			boolean isTreasure = number == numOfGuardians + 1;
			LatLng position = getRandomPointAround(here, Constants.AUTO_GUARDIAN_RADIUS);

			Guardian g = new Guardian();
			g.setGuardianNumber(number);
			if (isTreasure)
				g.setGuardianType(3);
			else if (number == 1)
				g.setGuardianType(1);
			else
				g.setGuardianType(2);
			g.setMarkerId(isTreasure ? CharacterImageDbLoader.TREASURE_MARKERID : markerIds.get(number - 1));
			g.setLatitude(String.valueOf(position.latitude));
			g.setLongitude(String.valueOf(position.longitude));
			g.setHintText(Constants.AUTO_GUARDIAN_HINT_TEXT);
			g.setIsVisited(2);
			guardians.add(g);
		}
		return guardians;
	}

	/**
	 * A point at a random bearing and a random distance (more than 0, spread evenly over the disc)
	 * from centre, on a sphere of Constants.EARTH_RADIUS. The distance stays under 95% of radius,
	 * so the point is still inside radius when measured on the ellipsoid (Location.distanceBetween).
	 */
	private static LatLng getRandomPointAround(LatLng centre, double radius) {
		double distance = 0.95d * radius * Math.sqrt(1d - mRandom.nextDouble());
		double bearing = 2d * Math.PI * mRandom.nextDouble();
		double angle = distance / Constants.EARTH_RADIUS;
		double lat1 = Math.toRadians(centre.latitude);
		double lon1 = Math.toRadians(centre.longitude);

		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angle)
				+ Math.cos(lat1) * Math.sin(angle) * Math.cos(bearing));
		double lon2 = lon1 + Math.atan2(Math.sin(bearing) * Math.sin(angle) * Math.cos(lat1),
				Math.cos(angle) - Math.sin(lat1) * Math.sin(lat2));
		return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lon2));
	}

	/**
	 * The drawable for a marker id: the character's picture, or the treasure for 111.
	 */
	public static int getMarkerDrawable(int markerId) {
		switch (markerId) {
		case CharacterImageDbLoader.MARKERID_100: return R.drawable.naga;
		case CharacterImageDbLoader.MARKERID_101: return R.drawable.nandi;
		case CharacterImageDbLoader.MARKERID_102: return R.drawable.garuda;
		case CharacterImageDbLoader.MARKERID_103: return R.drawable.vasu;
		case CharacterImageDbLoader.MARKERID_104: return R.drawable.kali;
		case CharacterImageDbLoader.MARKERID_105: return R.drawable.rahu;
		case CharacterImageDbLoader.MARKERID_106: return R.drawable.ketu;
		case CharacterImageDbLoader.MARKERID_107: return R.drawable.gana;
		case CharacterImageDbLoader.MARKERID_108: return R.drawable.raavan;
		case CharacterImageDbLoader.MARKERID_109: return R.drawable.ganesh;
		case CharacterImageDbLoader.MARKERID_110: return R.drawable.bhadra;
		default: return R.drawable.treasure_marker;
		}
	}

	/**
	 * The name printed on the marker of this id.
	 */
	public static String getMarkerLabel(int markerId) {
		switch (markerId) {
		case CharacterImageDbLoader.MARKERID_100: return "Naga";
		case CharacterImageDbLoader.MARKERID_101: return "Nandi";
		case CharacterImageDbLoader.MARKERID_102: return "Garuda";
		case CharacterImageDbLoader.MARKERID_103: return "Vasu";
		case CharacterImageDbLoader.MARKERID_104: return "Kali";
		case CharacterImageDbLoader.MARKERID_105: return "Rahu";
		case CharacterImageDbLoader.MARKERID_106: return "Ketu";
		case CharacterImageDbLoader.MARKERID_107: return "Gana";
		case CharacterImageDbLoader.MARKERID_108: return "Raavan";
		case CharacterImageDbLoader.MARKERID_109: return "Ganesh";
		case CharacterImageDbLoader.MARKERID_110: return "Bhadra";
		case CharacterImageDbLoader.TREASURE_MARKERID: return "Treasure";
		default: return "";
		}
	}

	/**
	 * Seconds as "mm:ss", or "h:mm:ss" from one hour on. Negative values show as 00:00.
	 */
	public static String getTimeToDisplay(int seconds) {
		if (seconds < 0)
			seconds = 0;
		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		int secs = seconds % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		return String.format(Locale.US, "%02d:%02d", minutes, secs);
	}

	public static int getHunterBadgeImage(String badge) {
		if (DatabaseHelper.TREASURE_HUNTER_BEGINNER.equals(badge))
			return R.drawable.badge_hunter_beginner;
		if (DatabaseHelper.TREASURE_HUNTER_INTERMEDIATE.equals(badge))
			return R.drawable.badge_hunter_intermediate;
		if (DatabaseHelper.TREASURE_HUNTER_EXPERT.equals(badge))
			return R.drawable.badge_hunter_expert;
		return R.drawable.badge_hunter_novice;
	}

	public static int getProtectorBadgeImage(String badge) {
		if (DatabaseHelper.TREASURE_PROTECTOR_BEGINNER.equals(badge))
			return R.drawable.badge_protector_beginner;
		if (DatabaseHelper.TREASURE_PROTECTOR_INTERMEDIATE.equals(badge))
			return R.drawable.badge_protector_intermediate;
		if (DatabaseHelper.TREASURE_PROTECTOR_EXPERT.equals(badge))
			return R.drawable.badge_protector_expert;
		return R.drawable.badge_protector_novice;
	}

	/**
	 * The shown title of a hunter badge.
	 */
	public static String getTreasureHunterBadge(Context context, String badge) {
		if (DatabaseHelper.TREASURE_HUNTER_BEGINNER.equals(badge))
			return context.getString(R.string.badge_hunter_beginner);
		if (DatabaseHelper.TREASURE_HUNTER_INTERMEDIATE.equals(badge))
			return context.getString(R.string.badge_hunter_intermediate);
		if (DatabaseHelper.TREASURE_HUNTER_EXPERT.equals(badge))
			return context.getString(R.string.badge_hunter_expert);
		return context.getString(R.string.badge_hunter_novice);
	}

	/**
	 * The shown title of a protector badge.
	 */
	public static String getTreasureProtectorBadge(Context context, String badge) {
		if (DatabaseHelper.TREASURE_PROTECTOR_BEGINNER.equals(badge))
			return context.getString(R.string.badge_protector_beginner);
		if (DatabaseHelper.TREASURE_PROTECTOR_INTERMEDIATE.equals(badge))
			return context.getString(R.string.badge_protector_intermediate);
		if (DatabaseHelper.TREASURE_PROTECTOR_EXPERT.equals(badge))
			return context.getString(R.string.badge_protector_expert);
		return context.getString(R.string.badge_protector_novice);
	}

	public static int getGuardianProfileShortParaId(int markerId) {
		switch (markerId) {
		case CharacterImageDbLoader.MARKERID_100: return R.string.profile_short_naga;
		case CharacterImageDbLoader.MARKERID_101: return R.string.profile_short_nandi;
		case CharacterImageDbLoader.MARKERID_102: return R.string.profile_short_garuda;
		case CharacterImageDbLoader.MARKERID_103: return R.string.profile_short_vasu;
		case CharacterImageDbLoader.MARKERID_104: return R.string.profile_short_kali;
		case CharacterImageDbLoader.MARKERID_105: return R.string.profile_short_rahu;
		case CharacterImageDbLoader.MARKERID_106: return R.string.profile_short_ketu;
		case CharacterImageDbLoader.MARKERID_107: return R.string.profile_short_gana;
		case CharacterImageDbLoader.MARKERID_108: return R.string.profile_short_raavan;
		case CharacterImageDbLoader.MARKERID_109: return R.string.profile_short_ganesh;
		default: return R.string.profile_short_bhadra;
		}
	}

	public static int getGuardianProfileLongParaId(int markerId) {
		switch (markerId) {
		case CharacterImageDbLoader.MARKERID_100: return R.string.profile_long_naga;
		case CharacterImageDbLoader.MARKERID_101: return R.string.profile_long_nandi;
		case CharacterImageDbLoader.MARKERID_102: return R.string.profile_long_garuda;
		case CharacterImageDbLoader.MARKERID_103: return R.string.profile_long_vasu;
		case CharacterImageDbLoader.MARKERID_104: return R.string.profile_long_kali;
		case CharacterImageDbLoader.MARKERID_105: return R.string.profile_long_rahu;
		case CharacterImageDbLoader.MARKERID_106: return R.string.profile_long_ketu;
		case CharacterImageDbLoader.MARKERID_107: return R.string.profile_long_gana;
		case CharacterImageDbLoader.MARKERID_108: return R.string.profile_long_raavan;
		case CharacterImageDbLoader.MARKERID_109: return R.string.profile_long_ganesh;
		default: return R.string.profile_long_bhadra;
		}
	}

	/**
	 * The profile picture of a character: its own drawable.
	 */
	public static int getGuardianProfileImage(int markerId) {
		return getMarkerDrawable(markerId);
	}
}
