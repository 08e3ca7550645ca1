/*
 * Drives the trail share and receive screens over Robolectric's Bluetooth shadows, so a trail can
 * be sent to a found device, taken in over a listening socket, and each failure can end in its own
 * notice. Before each test, storeTrail starts from a fresh install with one stored trail of three
 * guardians and sets up one named remote device. A send picks Bluetooth in the mode spinner,
 * starts discovery, broadcasts ACTION_FOUND, clicks the row and reads the socket's sink until the
 * closing gamePlay tag. A receive starts listening, answers the discoverable prompt, and then
 * arrive connects the peer to the app's server socket and feeds it the text.
 */
package com.lorvino.templetreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvino.templetreasure.database.Trail;
import com.lorvino.templetreasure.database.TrailDbLoader;
import com.lorvino.templetreasure.database.TrailGamePlay;
import com.lorvino.templetreasure.misc.Constants;
import com.lorvino.templetreasure.misc.GamePlayXMLParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/** The Bluetooth radio is Robolectric's: discovery, the peer device and its sockets are played by the test. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothShareTest
{
	/**
	 * Id of the trail stored before each test; the share intent carries it, and the receive test
	 * loads its game play from it to act as the incoming data.
	 */
	private long mTrailId;
	private BluetoothAdapter mAdapter;
	private BluetoothDevice mPeer;

	@Before
	public void storeTrail()
	{
		Screens.freshInstall();
		mTrailId = Screens.storeTrail("Lotus Pond", TrailDbLoader.TRAILMODE_OUTDOOR, TrailDbLoader.AUTOCREATED_NO, 15);
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		// The one peer every test connects through; its name set below is what the discovery list
		// row shows first.
		mPeer = mAdapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(mPeer).setName("Temple Phone");
	}

	@Test
	public void discoveryListsTheFoundDeviceAndPickingItSendsTheTrail() throws Exception
	{
		// Bluetooth starts off, so the start-discovery click must first ask the system to enable
		// it; the test checks that request and then answers it as granted.
		shadowOf(mAdapter).setEnabled(false);
		InitiateShareActivity share = startBluetoothShare();
		Screens.click(share, R.string.start_discovery);
		// The player lets Bluetooth be turned on
		Intent enable = shadowOf(share).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(mAdapter).setEnabled(true);
		// Turning the adapter on before delivering RESULT_OK means discovery can actually start
		// when the result arrives; idle runs the posted work so isDiscovering is true.
		shadowOf(share).receiveResult(enable, Activity.RESULT_OK, null);
		Screens.idle();
		assertTrue(mAdapter.isDiscovering());
		assertEquals(View.VISIBLE, share.findViewById(R.id.discoveryInProgress).getVisibility());

		// The first discovery finds another phone; the player runs it again and the list starts afresh.
		BluetoothDevice other = mAdapter.getRemoteDevice("66:77:88:99:AA:BB");
		// A first device is found before the restart, so the one-row assertion below shows that
		// stopping and starting discovery cleared the earlier result.
		share.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		Screens.idle();
		Screens.click(share, R.string.stop_discovery);
		Screens.click(share, R.string.start_discovery);
		share.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, mPeer));
		Screens.idle();
		ListView devices = (ListView) share.findViewById(android.R.id.list);
		shadowOf(devices).populateItems();
		// texts joins each row's text lines with newlines: name, then address, one row only.
		assertEquals("Temple Phone\n00:11:22:33:44:55\n", Screens.texts(devices));

		// The socket the peer answers on (the shadow hands the same one to the app)
		BluetoothSocket socket = mPeer.createRfcommSocketToServiceRecord(Constants.UUID_FOR_BLUETOOTH);
		// (The shadow hands that one socket out for every device: the device picked is read where the row points.)
		assertEquals(mPeer, ((List<?>) ReflectionHelpers.getField(share, "mBluetoothDevices")).get(0));
		// The click must take the row's device and open the shadow's shared socket, whose sink
		// then holds what the app wrote.
		shadowOf(devices).performItemClick(0);
		// The send runs off the main thread, so readUntil polls the sink until the closing tag has
		// arrived; everything read by then is the whole XML document.
		String sent = readUntil(shadowOf(socket).getOutputStreamSink(), "</gamePlay>");
		assertTrue(Screens.noticeOk(share).contains(share.getString(R.string.trail_share_success_msg)));
		assertTrue(share.isFinishing());
		// Parsing the sent bytes with the app's own parser checks that the XML round-trips: the
		// title, three guardians, and the second guardian's hint.
		TrailGamePlay received = new GamePlayXMLParser().parse(new ByteArrayInputStream(sent.getBytes("UTF-8")));
		assertEquals("Lotus Pond", received.getTrail().getTitle());
		assertEquals(3, received.getGuardians().size());
		assertEquals("Clue 2", received.getGuardians().get(1).getHintText());
	}

	@Test
	public void listeningAfterTheDiscoverableAnswerStoresTheArrivingTrail() throws Exception
	{
		shadowOf(mAdapter).setEnabled(true);
		InitiateReceiveActivity receive = startBluetoothReceive();
		Screens.click(receive, R.string.start_listening_incoming);
		// The discoverable prompt returns the granted seconds as its result code, here 300; the
		// failure test sends RESULT_CANCELED instead.
		answerDiscoverable(receive, 300);
		assertEquals(View.VISIBLE, receive.findViewById(R.id.listeningInProgress).getVisibility());

		// The shared game play comes from the same loader mode the sender uses and becomes XML
		// through the same parser, so the bytes match what a real send writes.
		TrailGamePlay shared = (TrailGamePlay) new TrailDbLoader(receive, TrailDbLoader.RETRIEVE_GAME_PLAY_TO_SHARE, mTrailId).loadInBackground();
		arrive(receive, new GamePlayXMLParser().getTrailGamePlayXML(shared));
		assertTrue(Screens.noticeOk(receive).contains(receive.getString(R.string.trail_receive_success_msg)));
		assertTrue(receive.isFinishing());
		@SuppressWarnings("unchecked")
		List<Trail> trails = (List<Trail>) new TrailDbLoader(receive, TrailDbLoader.RETRIEVE_ALL_TO_SHARE).loadInBackground();
		// The list now holds the trail from setup and the received copy, and the second entry
		// carries the shared title.
		assertEquals(2, trails.size());
		assertEquals("Lotus Pond", trails.get(1).getTitle());
	}

	@Test
	public void failuresGiveTheFailedNotices() throws Exception
	{
		shadowOf(mAdapter).setEnabled(true);
		// Send: the picked device does not answer
		InitiateShareActivity share = startBluetoothShare();
		Screens.click(share, R.string.start_discovery);
		share.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, mPeer));
		Screens.idle();
		BluetoothSocket socket = mPeer.createRfcommSocketToServiceRecord(Constants.UUID_FOR_BLUETOOTH);
		// Every connect on the shared socket now throws, so the row click must end in the
		// share-failed notice rather than a send.
		shadowOf(socket).setConnectException(new IOException("no answer"));
		socket.close();
		ListView devices = (ListView) share.findViewById(android.R.id.list);
		shadowOf(devices).populateItems();
		shadowOf(devices).performItemClick(0);
		assertTrue(Screens.noticeOk(share).contains(share.getString(R.string.trail_share_failed_msg)));

		// Receive: the player refuses to be discoverable
		InitiateReceiveActivity receive = startBluetoothReceive();
		TextView listen = (TextView) receive.findViewById(R.id.listenButton);
		Screens.click(receive, R.string.start_listening_incoming);
		// Refusing the discoverable prompt must give the not-enabled notice and put the listen
		// button's label back to its start text.
		answerDiscoverable(receive, Activity.RESULT_CANCELED);
		assertTrue(Screens.noticeOk(receive).contains(receive.getString(R.string.bluetooth_not_enabled_receive_msg)));
		assertEquals(receive.getString(R.string.start_listening_incoming), listen.getText().toString());

		// Receive: what arrives is no trail; one notice, and the screen is ready to listen again
		Screens.click(receive, R.string.start_listening_incoming);
		answerDiscoverable(receive, 300);
		// The text is not a whole trail, so parsing fails; joining the receive thread for up to
		// ten seconds lets it finish before the notice and the reset screen are checked.
		Thread thread = arrive(receive, "<gamePlay><guardian>");
		thread.join(10000);
		assertTrue(Screens.noticeOk(receive).contains(receive.getString(R.string.trail_receive_failed_msg)));
		// Only one notice: no further dialog follows the failed notice.
		assertNull(Screens.alert(receive));
		assertEquals(receive.getString(R.string.start_listening_incoming), listen.getText().toString());
		assertEquals(View.GONE, receive.findViewById(R.id.listeningInProgress).getVisibility());
	}

	/**
	 * Builds the share intent with the trail id, waits until the mode spinner has an adapter,
	 * since pick needs its items, and then selects Bluetooth.
	 */
	private InitiateShareActivity startBluetoothShare()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InitiateShareActivity.class)
				.putExtra("com.lorvino.templetreasure.TRAIL_ID_EXTRA", mTrailId);
		InitiateShareActivity share = Screens.start(InitiateShareActivity.class, intent);
		Spinner modes = (Spinner) share.findViewById(R.id.shareMode);
		Screens.waitUntil(() -> modes.getAdapter() != null);
		pick(modes, R.string.bluetooth);
		return share;
	}

	private InitiateReceiveActivity startBluetoothReceive()
	{
		InitiateReceiveActivity receive = Screens.start(InitiateReceiveActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), InitiateReceiveActivity.class));
		pick((Spinner) receive.findViewById(R.id.receiveMode), R.string.bluetooth);
		return receive;
	}

	/**
	 * Selects by the visible label, so the tests don't depend on item order; idle lets the
	 * selection listener run before the caller goes on.
	 */
	private static void pick(Spinner spinner, int labelId)
	{
		shadowOf(spinner).selectItemWithText(spinner.getContext().getString(labelId));
		Screens.idle();
	}

	/** Answers the system's "make discoverable" prompt the way it answers: the granted seconds, or cancelled. */
	private static void answerDiscoverable(InitiateReceiveActivity receive, int result)
	{
		// Taking the next started intent consumes it, so each call answers exactly one prompt
		// raised by the click before it.
		Intent discoverable = shadowOf(receive).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
		shadowOf(receive).receiveResult(discoverable, result, null);
		Screens.idle();
	}

	/** A peer connects to the listening socket and writes the text; returns the receive thread. */
	private Thread arrive(InitiateReceiveActivity receive, String text) throws IOException
	{
		// Reflection follows the manager, then its receive thread, then the thread's server
		// socket; all must exist, so call this only after listening has started.
		Object manager = ReflectionHelpers.getField(receive, "mBluetoothManager");
		Thread thread = ReflectionHelpers.getField(manager, "mReceiveThread");
		BluetoothServerSocket server = ReflectionHelpers.getField(thread, "mmServerSocket");
		// deviceConnected hands the app's accept an incoming socket from the peer; closing the
		// feeder after writing ends the input, so the reader sees the end of the data.
		BluetoothSocket incoming = shadowOf(server).deviceConnected(mPeer);
		OutputStream out = shadowOf(incoming).getInputStreamFeeder();
		out.write(text.getBytes("UTF-8"));
		out.close();
		return thread;
	}

	/**
	 * Polls until end appears in the bytes read so far and returns all of them, for example the
	 * whole document up to and including the closing gamePlay tag.
	 */
	private static String readUntil(final InputStream in, final String end)
	{
		final ByteArrayOutputStream read = new ByteArrayOutputStream();
		Screens.waitUntil(() -> {
			try
			{
				// Drains only the bytes available on each poll, one at a time, so the wait never
				// blocks on a read; an IOException is rethrown unchecked because the lambda cannot
				// throw it.
				while (in.available() > 0)
					read.write(in.read());
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
			return read.toString().contains(end);
		});
		return read.toString();
	}

}
