package com.lorvino.templetreasure.misc;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lorvino.templetreasure.TempleTreasure;
import com.lorvino.templetreasure.database.TrailDbLoader;
import com.lorvino.templetreasure.database.TrailGamePlay;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

/**
 * Sends or receives one trail game as XML over a TCP connection on SHARE_PORT, on worker threads.
 * Every outcome is reported as a local broadcast, and kept on the application, as BluetoothManager
 * does. A cancelled send or receive broadcasts nothing, because the screens report the
 * cancellation themselves.
 */
public class WiFiMobileManager
{
	static public final int SHARE_PORT = 8988;
	static private final int CONNECT_TIMEOUT = 15000;

	private final String ERROR_TAG = "com.lorvino.templetreasure.misc.WiFiMobileManager: ";
	private TempleTreasure mTempleTreasureApp;
	private Context mContext;
	private ReceiveThread mReceiveThread;
	private SendThread mSendThread;

	public WiFiMobileManager(Context context, TempleTreasure templeTreasureApp)
	{
		mContext = context;
		mTempleTreasureApp = templeTreasureApp;
	}

	public void send(String ipAddress, TrailGamePlay gamePlay)
	{
		mSendThread = new SendThread(ipAddress.trim(), gamePlay);
		mSendThread.start();
	}

	public void cancelSend()
	{
		if (mSendThread != null)
			mSendThread.cancel();
	}

	public void receive()
	{
		mReceiveThread = new ReceiveThread();
		mReceiveThread.start();
	}

	public void cancelReceive()
	{
		if (mReceiveThread != null)
			mReceiveThread.cancel();
	}

	private class ReceiveThread extends Thread
	{
		private volatile ServerSocket mmServerSocket;
		private volatile Socket mmSocket;
		private volatile boolean mInterruptThread = false;

		public void run()
		{
			try
			{
				ServerSocket serverSocket = new ServerSocket();
				serverSocket.setReuseAddress(true);
				serverSocket.bind(new InetSocketAddress(SHARE_PORT));
				mmServerSocket = serverSocket;
				if (mInterruptThread)
					return;

				Intent ipIntent = new Intent(Constants.ACTION_NETWORK_SERVER_IP_DISPLAY);
				ipIntent.putExtra(Constants.SERVER_IP_EXTRA, getIpAddress());
				broadcast(ipIntent);

				// Blocks until a sender connects or cancel() closes the server socket
				mmSocket = mmServerSocket.accept();
				GamePlayXMLParser parser = new GamePlayXMLParser();
				TrailGamePlay gamePlay = parser.parse(mmSocket.getInputStream());

				TrailDbLoader dbLoader = new TrailDbLoader(mContext);
				Long insertId = dbLoader.insertTrailGamePlay(gamePlay);
				sendBroadcast(false, insertId != null && insertId != -1);
			}
			catch (Exception e)
			{
				Log.e(ERROR_TAG + "ReceiveThread.run", e.toString());
				if (!mInterruptThread)
					sendBroadcast(false, false);
			}
			finally
			{
				close();
			}
		}

		public void cancel()
		{
			mInterruptThread = true;
			close();
		}

		private void close()
		{
			try
			{
				if (mmSocket != null)
					mmSocket.close();
				if (mmServerSocket != null)
					mmServerSocket.close();
			}
			catch (IOException e)
			{
				Log.e(ERROR_TAG + "ReceiveThread.close", e.toString());
			}
		}
	}

	private class SendThread extends Thread
	{
		private final String mmIpAddress;
		private final TrailGamePlay mmGamePlay;
		private final Socket mmSocket = new Socket();
		private volatile boolean mInterruptThread = false;

		public SendThread(String ipAddress, TrailGamePlay gamePlay)
		{
			mmIpAddress = ipAddress;
			mmGamePlay = gamePlay;
		}

		public void run()
		{
			try
			{
				GamePlayXMLParser parser = new GamePlayXMLParser();
				String gamePlayXML = parser.getTrailGamePlayXML(mmGamePlay);

				// Blocks until connected; cancel() closes the socket to end it
				mmSocket.connect(new InetSocketAddress(mmIpAddress, SHARE_PORT), CONNECT_TIMEOUT);
				OutputStream out = mmSocket.getOutputStream();
				// The XML declaration names UTF-8, and the receiving parser reads it from there
				out.write(gamePlayXML.getBytes("UTF-8"));
				out.flush();
				mmSocket.shutdownOutput();
				sendBroadcast(true, true);
			}
			catch (Exception e)
			{
				Log.e(ERROR_TAG + "SendThread.run", e.toString());
				if (!mInterruptThread)
					sendBroadcast(true, false);
			}
			finally
			{
				close();
			}
		}

		public void cancel()
		{
			mInterruptThread = true;
			close();
		}

		private void close()
		{
			try
			{
				mmSocket.close();
			}
			catch (IOException e)
			{
				Log.e(ERROR_TAG + "SendThread.close", e.toString());
			}
		}
	}

	/**
	 * The Wi-Fi address of this device; without one, the first IPv4 address of a network interface
	 * that is up and not loopback; without that, the loopback address.
	 */
	private String getIpAddress()
	{
		try
		{
			WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			int ip = (wifiManager == null || wifiManager.getConnectionInfo() == null) ? 0
					: wifiManager.getConnectionInfo().getIpAddress();
			if (ip != 0)
			{
				// The int holds the address in little-endian byte order
				return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
			}
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if (!networkInterface.isUp() || networkInterface.isLoopback())
					continue;
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
				{
					if (address instanceof Inet4Address && !address.isLoopbackAddress())
						return address.getHostAddress();
				}
			}
		}
		catch (Exception e)
		{
			Log.e(ERROR_TAG + "getIpAddress", e.toString());
		}
		return "127.0.0.1";
	}

	/**
	 * Same four outcomes as BluetoothManager, with the network actions.
	 */
	private void sendBroadcast(boolean send, boolean success)
	{
		String action;
		if (send)
			action = success ? Constants.ACTION_NETWORK_SEND_SUCCESS : Constants.ACTION_NETWORK_SEND_FAILED;
		else
			action = success ? Constants.ACTION_NETWORK_RECEIVE_SUCCESS : Constants.ACTION_NETWORK_RECEIVE_FAILED;
		broadcast(new Intent(action));
	}

	private void broadcast(Intent intent)
	{
		mTempleTreasureApp.setBroadcastedIntent(intent);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
}
