/*
 * Tests trail sharing over a local socket between the send and receive screens, all inside one
 * test process. Each test starts from a fresh install with one indoor trail stored and its first
 * guardian visited. The first test sends that trail from the share list to a screen listening on
 * the loopback address and compares the received copy with the original. The second covers an
 * empty address, a refused connection, a receiver that never answers, broken data and stopping the
 * listener. The third checks that a typed address survives recreation. listen starts listening and
 * waits until the screen shows an address.
 */
package com.lorvino.templetreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvino.templetreasure.database.Guardian;
import com.lorvino.templetreasure.database.Trail;
import com.lorvino.templetreasure.database.TrailDbLoader;
import com.lorvino.templetreasure.database.TrailGamePlay;
import com.lorvino.templetreasure.misc.CustomProgressDialog;
import com.lorvino.templetreasure.misc.WiFiMobileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkShareTest
{
	/**
	 * Id of the stored original trail; the received copy is stored under a different id.
	 */
	private long mTrailId;

	@Before
	public void storeTrail()
	{
		Screens.freshInstall();
		mTrailId = Screens.storeTrail("Lotus Pond", TrailDbLoader.TRAILMODE_INDOOR, TrailDbLoader.AUTOCREATED_NO, 15);
		// The first guardian has been found already
		Screens.visitFirstGuardian(mTrailId, 300);
	}

	@Test
	public void sendingToTheListeningAddressStoresACopy()
	{
		MainActivity home = Screens.home();
		Screens.click(home, R.string.share_label);
		// No picks receiving; the receive screen's intent is taken from the home screen below.
		Screens.no(home);
		// Back while listening lets the port go: the next receive screen listens again
		Intent receiveIntent = shadowOf(home).getNextStartedActivity();
		ActivityController<InitiateReceiveActivity> left = Robolectric.buildActivity(InitiateReceiveActivity.class, receiveIntent).setup();
		// The first screen listens and is then left with back and destroyed; the second screen can
		// only listen if that port was released.
		listen(left.get());
		left.get().onBackPressed();
		left.pause().stop().destroy();
		InitiateReceiveActivity receive = Screens.start(InitiateReceiveActivity.class, receiveIntent);
		listen(receive);
		// No alert means the second screen started listening without error.
		assertNull(Screens.alert(receive));
		assertEquals(View.VISIBLE, receive.findViewById(R.id.listeningInProgress).getVisibility());

		// Back on the home screen, Yes this time leads to the list of trails to share.
		Screens.click(home, R.string.share_label);
		Screens.yes(home);
		ShareTrailsActivity list = Screens.follow(home, ShareTrailsActivity.class);
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		// The adapter arrives after loading, so the test waits for it and then populates the rows
		// before clicking.
		Screens.waitUntil(() -> rows.getAdapter() != null);
		shadowOf(rows).populateItems();
		((ViewGroup) rows.getChildAt(0)).getChildAt(2).performClick();
		InitiateShareActivity share = Screens.follow(list, InitiateShareActivity.class);
		Screens.waitUntil(() -> ((Spinner) share.findViewById(R.id.shareMode)).getAdapter() != null);
		((TextView) share.findViewById(R.id.phoneIp)).setText("127.0.0.1");
		Screens.click(share, R.string.send_label);

		// Both screens report success, and the receiver's listening indicator is hidden
		// afterwards.
		assertTrue(Screens.noticeOk(share).contains(share.getString(R.string.trail_share_success_msg)));
		assertTrue(Screens.noticeOk(receive).contains(receive.getString(R.string.trail_receive_success_msg)));
		assertEquals(View.GONE, receive.findViewById(R.id.listeningInProgress).getVisibility());

		@SuppressWarnings("unchecked")
		List<Trail> trails = (List<Trail>) new TrailDbLoader(receive, TrailDbLoader.RETRIEVE_ALL_TO_SHARE).loadInBackground();
		assertEquals(2, trails.size());
		// Whichever id is not the original's belongs to the copy.
		Long copyId = trails.get(0).get_id() == mTrailId ? trails.get(1).get_id() : trails.get(0).get_id();
		TrailGamePlay original = load(mTrailId), copy = load(copyId);
		assertEquals("Lotus Pond", copy.getTrail().getTitle());
		assertEquals(original.getTrail().getMode(), copy.getTrail().getMode());
		assertEquals(original.getTrail().getNumOfGuardians(), copy.getTrail().getNumOfGuardians());
		assertEquals(original.getTrail().getPlayDuration(), copy.getTrail().getPlayDuration());
		// The copy starts with no play time used.
		assertEquals(Integer.valueOf(0), copy.getTrail().getPlayDurationUtilized());
		assertEquals(3, copy.getGuardians().size());
		for (int i = 0; i < 3; i++)
		{
			Guardian was = original.getGuardians().get(i), is = copy.getGuardians().get(i);
			// Each guardian points at the copy's trail and matches the original field for field,
			// compared as one line so a failure shows every value.
			assertEquals(copyId, is.getTrailId());
			assertEquals(was.getGuardianNumber() + " " + was.getGuardianType() + " " + was.getMarkerId() + " " + was.getLatitude() + " "
					+ was.getLongitude() + " " + was.getAccuracy() + " " + was.getHintText(),
					is.getGuardianNumber() + " " + is.getGuardianType() + " " + is.getMarkerId() + " " + is.getLatitude() + " "
					+ is.getLongitude() + " " + is.getAccuracy() + " " + is.getHintText());
			// Every copied guardian carries flag 2, the value the unvisited guardians carry,
			// including the one visited in the original.
			assertEquals(Integer.valueOf(2), is.getIsVisited());
		}
	}

	@Test
	public void emptyAddressNoListenerBrokenDataAndStopListening() throws Exception
	{
		Intent shareIntent = new Intent(RuntimeEnvironment.getApplication(), InitiateShareActivity.class)
				.putExtra("com.lorvino.templetreasure.TRAIL_ID_EXTRA", mTrailId);
		InitiateShareActivity share = Screens.start(InitiateShareActivity.class, shareIntent);
		Screens.waitUntil(() -> ((Spinner) share.findViewById(R.id.shareMode)).getAdapter() != null);
		// Sending with the address left empty asks for an address.
		Screens.click(share, R.string.send_label);
		assertTrue(Screens.noticeOk(share).contains(share.getString(R.string.enter_ip_address)));
		// Nobody listens yet: the connection is refused
		((TextView) share.findViewById(R.id.phoneIp)).setText(" 127.0.0.1 ");
		Screens.click(share, R.string.send_label);
		assertTrue(Screens.noticeOk(share).contains(share.getString(R.string.trail_share_failed_msg)));
		// A receiver that does not answer (its queue is full): the progress shows until it is cancelled
		try (ServerSocket busy = new ServerSocket(WiFiMobileManager.SHARE_PORT, 1);
				Socket first = new Socket("127.0.0.1", WiFiMobileManager.SHARE_PORT);
				Socket second = new Socket("127.0.0.1", WiFiMobileManager.SHARE_PORT))
		{
			Screens.click(share, R.string.send_label);
			// Finds the added progress dialog among the fragments; get() fails the test if none is
			// shown.
			CustomProgressDialog progress = (CustomProgressDialog) share.getSupportFragmentManager().getFragments().stream()
					.filter(f -> f instanceof CustomProgressDialog && f.isAdded()).findFirst().get();
			assertEquals(share.getString(R.string.sharing_over_network_msg),
					((TextView) progress.getDialog().findViewById(R.id.dialogMessage)).getText().toString());
			// Cancelling the dialog ends the send with the cancelled notice.
			progress.getDialog().cancel();
			assertTrue(Screens.noticeOk(share).contains(share.getString(R.string.trail_share_cancelled_msg)));
		}

		// The try block has closed the server and both sockets, so the share port is free for this
		// receive screen.
		InitiateReceiveActivity receive = Screens.start(InitiateReceiveActivity.class, new Intent(share, InitiateReceiveActivity.class));
		TextView address = (TextView) receive.findViewById(R.id.ipAddressValue);
		listen(receive);
		try (Socket sender = new Socket("127.0.0.1", WiFiMobileManager.SHARE_PORT))
		{
			OutputStream out = sender.getOutputStream();
			// An unfinished XML fragment is sent and the socket closes, so the receiver gets data
			// it cannot read as a trail.
			out.write("<gamePlay><guardian>".getBytes("UTF-8"));
		}
		assertTrue(Screens.noticeOk(receive).contains(receive.getString(R.string.trail_receive_failed_msg)));
		assertEquals(View.GONE, receive.findViewById(R.id.listeningInProgress).getVisibility());

		// Listen again, then stop: cancelled, the start label and the address prompt come back
		address.setText("");
		Screens.click(receive, R.string.start_listening_incoming);
		Screens.waitUntil(() -> address.getText().length() > 0);
		Screens.click(receive, R.string.stop_listening_incoming);
		assertTrue(Screens.noticeOk(receive).contains(receive.getString(R.string.trail_receive_cancelled_msg)));
		// Stopping puts the prompt back where the address was.
		assertEquals(receive.getString(R.string.click_start_to_get_address), address.getText().toString());
		assertEquals(View.GONE, receive.findViewById(R.id.listeningInProgress).getVisibility());
		// The port is free again and no failure follows the cancel
		listen(receive);
		assertNull(Screens.alert(receive));
		// Stops listening at the end so the port is not held past this test.
		Screens.click(receive, R.string.stop_listening_incoming);
	}

	@Test
	public void typedAddressOutlivesTheScreensRecreation()
	{
		Intent shareIntent = new Intent(RuntimeEnvironment.getApplication(), InitiateShareActivity.class)
				.putExtra("com.lorvino.templetreasure.TRAIL_ID_EXTRA", mTrailId);
		ActivityController<InitiateShareActivity> controller = Robolectric.buildActivity(InitiateShareActivity.class, shareIntent).setup();
		Screens.waitUntil(() -> ((Spinner) controller.get().findViewById(R.id.shareMode)).getAdapter() != null);
		((TextView) controller.get().findViewById(R.id.phoneIp)).setText("192.168.1.7");
		// recreate destroys the screen and rebuilds it from saved instance state.
		controller.recreate();
		assertEquals("192.168.1.7", ((TextView) controller.get().findViewById(R.id.phoneIp)).getText().toString());
	}

	private static void listen(InitiateReceiveActivity receive)
	{
		TextView address = (TextView) receive.findViewById(R.id.ipAddressValue);
		Screens.click(receive, R.string.start_listening_incoming);
		// Waits until the address view shows four dot-separated groups of digits.
		Screens.waitUntil(() -> address.getText().toString().matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
	}

	private TrailGamePlay load(long trailId)
	{
		// Loads the trail with its guardians on the calling thread via loadInBackground.
		return (TrailGamePlay) new TrailDbLoader(RuntimeEnvironment.getApplication(), TrailDbLoader.RETRIEVE_GAME_PLAY_TO_PLAY, trailId).loadInBackground();
	}
}
