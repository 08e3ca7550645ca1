/*
 * Transfers a single trail game play between two devices over an RFCOMM Bluetooth link as XML, and
 * reports each outcome as a local broadcast. The receive thread listens on a server socket
 * registered under a UUID shared with the sender. It parses the first connection's stream into a
 * TrailGamePlay, stores it through TrailDbLoader and then stops. The send thread connects to the
 * chosen device, serialises the game play with the same parser class and writes it. Each thread
 * has a volatile flag set by its cancel(), so the socket errors that cancelling causes are not
 * reported as failures.
 */
package com.lorvino.templetreasure.misc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lorvino.templetreasure.TempleTreasure;
import com.lorvino.templetreasure.database.TrailDbLoader;
import com.lorvino.templetreasure.database.TrailGamePlay;

import java.io.IOException;

public class BluetoothManager
{
	private TempleTreasure mTempleTreasureApp;
	private Context mContext;
	BluetoothReceiveThread mReceiveThread;
	BluetoothSendThread mSendThread;
	
	static public final int SEND_GAME = 1;
	static public final int RECEIVE_GAME = 2;
	
	public BluetoothManager(TempleTreasure templeTreasureApp,Context context)
	{
		 mTempleTreasureApp = templeTreasureApp;
		 mContext = context;
	}
	
	/**
	 * A later call replaces the stored reference, so cancelBluetoothReceiveThread reaches only the
	 * most recently started thread.
	 */
	public void startBluetoothReceiveThread(BluetoothAdapter adapter)
	{
		mReceiveThread = new BluetoothReceiveThread(adapter);
    	mReceiveThread.start();
	}
	
	public void cancelBluetoothReceiveThread()
	{
		if(mReceiveThread != null)
    		mReceiveThread.cancel();
	}
	
	public void startBluetoothSendThread(BluetoothDevice device, BluetoothAdapter adapter,TrailGamePlay gamePlay)
	{
		mSendThread = new BluetoothSendThread(device, adapter, gamePlay);
		mSendThread.start();
	}
	
	public void cancelBluetoothSendThread()
	{
		if(mSendThread != null)
			mSendThread.cancel();
	}
	
	/**
	 * Waits for one incoming connection, saves the game play it carries, broadcasts the result and
	 * ends.
	 */
	private class BluetoothReceiveThread extends Thread
	{
		private final BluetoothAdapter mmBluetoothAdapter;
	    private BluetoothServerSocket mmServerSocket = null;
	    private final String ERROR_TAG = "com.lorvino.templetreasure.misc.BluetoothManager.BluetoothReceiveThread: ";
	    /**
	     * Set by cancel() before it closes the socket. An exception seen while this flag is true
	     * is treated as the cancellation itself: nothing is broadcast, and the flag is reset.
	     */
	    public volatile boolean mInterruptThread = false;

	    public BluetoothReceiveThread(BluetoothAdapter adapter) 
	    {
	    	mmBluetoothAdapter = adapter;
	    	// If the server socket cannot be created, mmServerSocket stays null, the failure is
	    	// broadcast here, and run() returns at once.
	    	try 
	        {
	            // The same UUID is used by the sending side
            	mmServerSocket = mmBluetoothAdapter.listenUsingRfcommWithServiceRecord("TempleTreasure", Constants.UUID_FOR_BLUETOOTH);
	        } 
	        catch (IOException e) 
	        {
	        	Log.e(ERROR_TAG + "BluetoothReceiveThread", e.toString());
	        	if(!mInterruptThread)
	        	{
	        		sendBroadcast(false, false);
	        	}
				else
				{
					mInterruptThread = false;	                	
				}
	        }
	        
	    }

	    public void run() 
	    {
	        BluetoothSocket socket = null;
	        
	        if(mmServerSocket == null) //listening socket could not be created
	        	return;
	        
	        // Keep listening until an exception occurs or a game is received
	        while (true) 
	        {
	            try 
	            {
	                // accept() blocks until a peer connects or the server socket is closed, which
	                // is how cancel() ends the wait.
	                socket = mmServerSocket.accept();
	            } 
	            catch (Exception e) 
	            {
	            	Log.e(ERROR_TAG + "run", e.toString());
	            	if(!mInterruptThread)
	            	{
	            		sendBroadcast(false, false);
	            	}
	                else
	                {
	                	mInterruptThread = false;	                	
	                }
	                break;                
	            }
	            
	            if (socket != null) 
	            {
	            	try
	            	{
							// The whole input stream is handed to the parser as one game play
							// document.
							GamePlayXMLParser parser = new GamePlayXMLParser();
							TrailGamePlay gamePlay = parser.parse(socket.getInputStream());
				        
					        TrailDbLoader dbLoader = new TrailDbLoader(mContext);					        
					        Long insertId = dbLoader.insertTrailGamePlay(gamePlay);					        
					        // insertId is a Long; success means it is non-null and not -1, and
					        // anything else is broadcast as a receive failure.
					        if(insertId != null && insertId != -1)
					        {
					        	sendBroadcast(false, true);
					        }
					        else
					        {
					        	sendBroadcast(false, false);
					        }

					        // Stop listening once the received game has been handled
					        break;
					}
	            	catch (Exception e) 
	            	{
	            		Log.e(ERROR_TAG + "run", e.toString());
	            		sendBroadcast(false, false);	            		 
	            		break;
					}
	            	finally
	            	{
	            		// Runs on both the success and the failure break. The server socket is
	            		// closed only when not cancelled, because cancel() has already closed it.
	            		try 
	            		{
	            			if(socket != null)
	            				socket.close();
	            			if(!mInterruptThread)
	                		{
			                	if(mmServerSocket != null)
			                		mmServerSocket.close();
	                		}
	            		} 
	            		catch (IOException e) 
	            		{
	            			Log.e(ERROR_TAG + "run", e.toString());
	            		}
					}	            		
	            }
	            else
	            {
	            	// If accept() returned no socket, both sockets are closed unless the thread
	            	// was cancelled, and the loop goes back to accept().
	            	try 
	        		{
	            		if(!mInterruptThread)
	            		{
	                		if(socket != null)
	                			socket.close();
	                		if(mmServerSocket != null)
	                			mmServerSocket.close();	                		
            			}
					} 
	        		catch (IOException e) 
	        		{
	        			Log.e(ERROR_TAG + "run", e.toString());
	        		}
	            }
	            
	            
	        }
	        
	    }

	    /** Will cancel the listening socket, and cause the thread to finish */
	    public void cancel() 
	    {
	        try 
	        {
	        	// The flag is set before closing, so the thread woken by the close sees it and
	        	// stays silent.
	        	mInterruptThread = true;
	        	if(mmServerSocket != null)
	        		mmServerSocket.close();
	        	
	        	
	        } 
	        catch (IOException e) 
	        { 
	        	Log.e(ERROR_TAG + "cancel", e.toString());
	        }
	    }
	}
	
	/**
	 * Connects to one device, writes the game play as XML, broadcasts the result and ends.
	 */
	private class BluetoothSendThread extends Thread
	{
		private final BluetoothAdapter mmBluetoothAdapter;
	    private BluetoothSocket mmSocket = null;
	    private TrailGamePlay mmGamePlay;
	    private final String ERROR_TAG = "com.lorvino.templetreasure.misc.BluetoothManager.BluetoothSendThread: ";
	    public volatile boolean mInterruptThread = false;

	    public BluetoothSendThread(BluetoothDevice device,BluetoothAdapter adapter,TrailGamePlay gamePlay) 
	    {
	    	mmBluetoothAdapter = adapter;
	    	mmGamePlay = gamePlay;
	    	// If the socket cannot be created, mmSocket stays null and the failure is broadcast
	    	// here; run() then only cancels discovery.
	    	try 
	        {
	            // The same UUID is used by the receiving side
	    		mmSocket = device.createRfcommSocketToServiceRecord(Constants.UUID_FOR_BLUETOOTH);
	        } 
	        catch (IOException e) 
	        {
	        	if(!mInterruptThread)
	    		{
	    			sendBroadcast(true, false);	    			
	    		}
	            else
	            {
	            	mInterruptThread = false;	                	
	            }
	        	Log.e(ERROR_TAG + "run", e.toString());
	        }
	        
	    }

	    public void run() 
	    {
	        // Cancel discovery because it will slow down the connection
	    	try
	    	{
	    		mmBluetoothAdapter.cancelDiscovery();
		    	
		        if(mmSocket != null)
		        {
		        	// Connect the device through the socket. This will block until it succeeds or throws an exception
			        try 
			        {
			            mmSocket.connect();
			            
			        } 
			        catch (Exception connectException) 
			        {
			        	// Same rule as in the receive thread: a failure caused by cancel() is
			        	// swallowed and the flag is reset.
			        	if(!mInterruptThread)
			    		{
			    			sendBroadcast(true, false);	    			
			    		}
			            else
			            {
			            	mInterruptThread = false;	                	
			            }
			            Log.e(ERROR_TAG + "run", connectException.toString());
			            
			            return;
			        }
			        
			        try
					{							
						GamePlayXMLParser parser = new GamePlayXMLParser();
						// The XML is written as bytes in the platform default charset, for the
						// receiving side's GamePlayXMLParser to read.
						String gamePlayXML = parser.getTrailGamePlayXML(mmGamePlay);
						mmSocket.getOutputStream().write(gamePlayXML.getBytes());							
						
						// Success means the write returned, so the bytes were handed to the socket
						// stream; it does not confirm that the peer stored the game.
						sendBroadcast(true, true);
					}
			        catch (Exception exceptionWriting) 
			        {
			        	Log.e(ERROR_TAG + "run", exceptionWriting.toString());
			        	// A write ended by cancel() is not a failure to report.
			        	if(!mInterruptThread)
			        		sendBroadcast(true, false);
			        }
			        finally
					{
						try 
						{
							// Skipped when cancelled, because cancel() has already closed the
							// socket.
							if(!mInterruptThread)					
								mmSocket.close();
						} 
						catch (Exception closeException)
						{
							Log.e(ERROR_TAG + "run", closeException.toString());
						}
					}
		        }
		        
	    	}
			catch(Exception e)
			{
				// Catches anything not handled above, such as cancelDiscovery throwing. This path
				// reports a failure whatever the interrupt flag says.
				Log.e(ERROR_TAG + "run", e.toString());
    			sendBroadcast(true, false);
			}
	    }

	    /** Will cancel an in-progress connection, and close the socket */
	    public void cancel() 
	    {
	        try 
	        {
	        	mInterruptThread = true;
	        	if(mmSocket != null)
	        		mmSocket.close();
	        } 
	        catch (IOException e) 
	        {
	        	Log.e(ERROR_TAG + "cancel", e.toString());
	        }
	    }
	}
	
	/**
	 * Maps (send, success) to one of four actions; the four branches cover every combination, so
	 * the intent is never null. The intent is first handed to the app object, then sent through
	 * LocalBroadcastManager, which delivers it only to receivers registered in this process.
	 */
	private void sendBroadcast( boolean send, boolean success)
	{
		Intent broadcastIntent = null;
		if(send && success)
		{
			broadcastIntent = new Intent("com.lorvino.templetreasure.ACTION_BLUETOOTH_SEND_SUCCESS");
		}
		else if(send && !success)
		{
			broadcastIntent = new Intent("com.lorvino.templetreasure.ACTION_BLUETOOTH_SEND_FAILED");
		}
		else if(!send && success)
		{
			broadcastIntent = new Intent("com.lorvino.templetreasure.ACTION_BLUETOOTH_RECEIVE_SUCCESS");
		}
		else if(!send && !success)
		{
			broadcastIntent = new Intent("com.lorvino.templetreasure.ACTION_BLUETOOTH_RECEIVE_FAILED");
		}
		
		mTempleTreasureApp.setBroadcastedIntent(broadcastIntent);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
				
	}
}
