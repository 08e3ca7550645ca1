/*
 * Lets the user send one trail's game play to another device, either to a typed IP address over
 * the network or to a Bluetooth device found by discovery. onCreate reads the trail id and
 * Bluetooth availability from saved state or the launching intent, builds the screen and starts a
 * loader; the share-mode spinner is only filled once the loader returns the game play. Two
 * receivers, registered in onResume and removed in onPause, pass discovery results and the four
 * send success or failure actions to handleBroadcastedIntent. An intent parked on the application
 * object while the screen was paused is replayed on resume, and it is cleared whenever one is
 * handled. A progress dialog covers each send and closes on a result action or when the user
 * cancels it.
 */
package com.lorvino.templetreasure;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lorvino.templetreasure.database.TrailDbLoader;
import com.lorvino.templetreasure.database.TrailGamePlay;
import com.lorvino.templetreasure.misc.AlertManager;
import com.lorvino.templetreasure.misc.BluetoothManager;
import com.lorvino.templetreasure.misc.Constants;
import com.lorvino.templetreasure.misc.CustomProgressDialog;
import com.lorvino.templetreasure.misc.FontButton;
import com.lorvino.templetreasure.misc.FontTextView;
import com.lorvino.templetreasure.misc.Typefaces;
import com.lorvino.templetreasure.misc.Utils;
import com.lorvino.templetreasure.misc.WiFiMobileManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for three things: OK and No presses on AlertManager dialogs, loader results
 * for the game play, and cancelling of the progress dialog.
 */
public class InitiateShareActivity extends SherlockFragmentActivity implements AlertManager.AlertManagerListener, LoaderManager.LoaderCallbacks<Object>, CustomProgressDialog.CustomProgressDialogListener {
	/**
	 * Log tags are built by appending a method name directly to this prefix, with no separator.
	 */
	private final String ERROR_TAG = "com.lorvino.templetreasure.ShareActivity";
	private Long mTrailId;
	/**
	 * Null means not yet known; initialize fills it from saved state or from whether a Bluetooth
	 * adapter exists, and onSaveInstanceState keeps it across recreation.
	 */
	private Boolean mBluetoothAvailable = null;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Request code that onActivityResult matches to recognise the answer to the enable-Bluetooth
	 * prompt.
	 */
	private final int REQUEST_ENABLE_BT = 999;
	private ArrayAdapter<String> mDeviceListAdapter;
	/**
	 * Kept parallel to mDeviceListAdapter: row i of the adapter describes device i here, which the
	 * item click listener relies on; clearDeviceList empties both together.
	 */
	private List<BluetoothDevice> mBluetoothDevices = new ArrayList<BluetoothDevice>();
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * Loader id; it shares the value 1 with NETWORK_SHAREMODE, but the two are never compared with
	 * each other.
	 */
	private final int RETRIEVE_GAMEPLAY = 1;
	private final int NETWORK_SHAREMODE = 1;
	private final int BLUETOOTH_SHAREMODE = 2;
	/**
	 * Starts in network mode, which matches the network steps that setupScreen shows first.
	 */
	private Integer mCurrentShareMode = NETWORK_SHAREMODE;
	/**
	 * Share-mode labels in the order the spinner listener indexes them by position; the Bluetooth
	 * label is present only when Bluetooth is available.
	 */
	private String[] mAvailableShareModes;
	
	/**
	 * Null until the loader delivers it; every send passes it as the payload.
	 */
	private TrailGamePlay mTrailGamePlay;
	private LocalBroadcastManager mLocalBroadcastManager;
	private BroadcastReceiver mLocalBroadcastReceiver;
	private BluetoothManager mBluetoothManager;
	/**
	 * Non-null while a progress dialog should be on screen; pausing dismisses the fragment but
	 * keeps this reference so that resuming shows the dialog again.
	 */
	private CustomProgressDialog mProgressDialog;
	/**
	 * A new instance is created on each send-to-IP click, and onDialogCancelled cancels through
	 * the most recent one.
	 */
	private WiFiMobileManager mWifiMobileManager;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_initiate_share);
        
        // Must run before the loader restart below, which reads mTrailId, and before any spinner
        // selection, which reads mAvailableShareModes.
        initialize(savedInstanceState);
        
        setupScreen();

        TempleTreasure templeTreasureApp = (TempleTreasure) getApplication();
        // Drops any intent stored earlier so that registerReceiver does not replay it on the first
        // onResume of this screen.
        templeTreasureApp.setBroadcastedIntent(null);
        
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);		        
        // Receives the send result actions, which arrive through the in-app LocalBroadcastManager
        // rather than as system broadcasts.
        mLocalBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {				
				handleBroadcastedIntent(intent);
			}
		};
		
        // Receives broadcasts when a device is discovered
        mBroadcastReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	handleBroadcastedIntent(intent);
		    	
		    }
		};
        
        // restartLoader discards any existing loader with this id and starts a new one, so the
        // game play is loaded again on every creation.
        getSupportLoaderManager().restartLoader(RETRIEVE_GAMEPLAY, null, this);
    }
    
    /**
     * Each unregister has its own try block, so a failure on the first, such as a receiver that
     * was never registered, still lets the second run.
     */
    private void unregisterLocalReceivers() {
    	try {
    		unregisterReceiver(mBroadcastReceiver);
    	}
    	catch (Exception ex) {
			Log.e(ERROR_TAG + "unregisterLocalReceiver", 
					"Error unregistering mBroadcastReceiver: " + ex.toString());
    	}
    	try {
    		mLocalBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
    	}
    	catch (Exception ex) {
			Log.e(ERROR_TAG + "unregisterLocalReceiver", 
					"Error unregistering mLocalBroadcastReceiver: " + ex.toString());
    	}
    }
    
    /**
     * Clears the stored intent first, then branches on the action: a found device is added to both
     * device lists, success closes the progress dialog and shows a notice whose OK finishes the
     * screen, and failure shows a notice whose OK only dismisses it.
     */
    private void handleBroadcastedIntent(Intent intent) {
        // Discard the intent that is broadcast so the same intent is not rebroadcasted. 
        ((TempleTreasure) getApplication()).setBroadcastedIntent(null);

        String action = intent.getAction();
        // When discovery finds a device
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Get the bluetooth device name and address.
            mBluetoothDevices.add(device);
            // Each row has two lines, the device name above its address.
            mDeviceListAdapter.add(device.getName() + "\n" + device.getAddress());
            mDeviceListAdapter.notifyDataSetChanged();
        }
        else if (action.equals("com.lorvino.templetreasure.ACTION_BLUETOOTH_SEND_SUCCESS")
        		|| action.equals("com.lorvino.templetreasure.ACTION_NETWORK_SEND_SUCCESS")) {
        	hideProgressDialog();
    		// This caller id makes onDialogYesButtonClick finish the activity once OK is pressed.
    		showNoticeDialogWithOKButton(R.string.trail_share_success_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
        }
        else if (action.equals("com.lorvino.templetreasure.ACTION_BLUETOOTH_SEND_FAILED")
        		|| action.equals("com.lorvino.templetreasure.ACTION_NETWORK_SEND_FAILED")) {
        	hideProgressDialog();
    		showNoticeDialogWithOKButton(R.string.trail_share_failed_msg, Constants.DIALOG_DISMISS_ONLY_CALLERID);
        }
    }
    
    private void setupScreen() {
    	
    	EditText serverIpAddress = (EditText) findViewById(R.id.phoneIp);
    	Typeface tf = Typefaces.get(getApplicationContext(), "fonts/papyrus.ttf");
    	serverIpAddress.setTypeface(tf, Typeface.BOLD);

    	ListView listView = (ListView) findViewById(android.R.id.list);
    	
    	TextView textView = (TextView) findViewById(android.R.id.empty);
    	// The empty view is shown in place of the list while the adapter has no rows.
    	listView.setEmptyView(textView);

    	listView.setOnItemClickListener(onBluetoothDeviceClickListener);
    	mDeviceListAdapter = new ArrayAdapter<String>(this, R.layout.device_list_row, R.id.text);
        listView.setAdapter(mDeviceListAdapter);
        
        // Install listener on spinner items
        Spinner shareModeSpinner=(Spinner)findViewById(R.id.shareMode);
        shareModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position,
					long id) {
				// The label at the selected position is compared, ignoring case, with the network
				// string; any other label switches to Bluetooth mode and shows the device list.
				String selectedShareMode=mAvailableShareModes[position];
				LinearLayout deviceListLayout=(LinearLayout)findViewById(R.id.deviceListLayout);

				if (selectedShareMode.equalsIgnoreCase(getString(R.string.network))) {
					mCurrentShareMode = NETWORK_SHAREMODE;
					deviceListLayout.setVisibility(View.GONE);
				}
				else {
					mCurrentShareMode = BLUETOOTH_SHAREMODE;
					deviceListLayout.setVisibility(View.VISIBLE);
				}
				// Keeps the steps panel in step with the mode that was just chosen.
				displaySteps();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
    	});
        
        // Initial visibility mirrors the default NETWORK_SHAREMODE until the spinner reports a
        // selection.
        LinearLayout networkStepsLayout=(LinearLayout)findViewById(R.id.networkStepsLayout);
        networkStepsLayout.setVisibility(View.VISIBLE);
        LinearLayout bluetoothStepsLayout=(LinearLayout)findViewById(R.id.bluetoothStepsLayout);
        bluetoothStepsLayout.setVisibility(View.GONE);
        FontTextView discoveryInProgress=(FontTextView)findViewById(R.id.discoveryInProgress);
        discoveryInProgress.setVisibility(View.GONE);
    }	

    // On selection of a spinner item, either display the steps of Bluetooth or Network
    private void displaySteps() {
    	LinearLayout networkStepsLayout=(LinearLayout)findViewById(R.id.networkStepsLayout);
    	LinearLayout bluetoothStepsLayout=(LinearLayout)findViewById(R.id.bluetoothStepsLayout);
    	if (mCurrentShareMode == NETWORK_SHAREMODE) {
    		networkStepsLayout.setVisibility(View.VISIBLE);
    		bluetoothStepsLayout.setVisibility(View.GONE);
    	}
    	else {
    		networkStepsLayout.setVisibility(View.GONE);
    		bluetoothStepsLayout.setVisibility(View.VISIBLE);
    	}
    }
    
    // On clicking of discover devices button, either start or stop discovery
    public void onDiscoverDevicesButtonClick(View v) {
    	// The button's own label records the discovery state: the start label means discovery is
    	// idle, and flipDiscoverButtonLabel keeps it in sync.
    	FontButton discoverButton=(FontButton)v;
    	String buttonLabel=discoverButton.getText().toString();
    	if (buttonLabel.equalsIgnoreCase(getString(R.string.start_discovery))) {
    		bluetoothStartDiscovery();
    	}
    	else {
    		bluetoothStopDiscovery();
    	}
    }
    
    // On selection of an device from the list of discovered devices
    private AdapterView.OnItemClickListener onBluetoothDeviceClickListener = new AdapterView.OnItemClickListener() {

    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {    		
    		
    		// Send the trail to the selected device over Bluetooth
    		showProgressDialog();
    		// The position indexes mBluetoothDevices because each found device is appended to both
    		// lists at the same moment; the progress dialog is shown first so a result action can
    		// close it.
    		mBluetoothManager.startBluetoothSendThread(mBluetoothDevices.get(position), 
    				mBluetoothAdapter, mTrailGamePlay);
    	}
    };
    
    public void onSendToIpButtonClick(View v) {
    	// Connectivity is checked first and then the address; for example, an entry of "  " trims
    	// to length 0 and only shows the enter-IP notice.
    	if (Utils.isConnected(this)) {
    		TempleTreasure templeTreasureApp = (TempleTreasure) getApplication();
    		mWifiMobileManager=new WiFiMobileManager(getApplicationContext(), templeTreasureApp);
    		EditText phoneIpAddress = (EditText) findViewById(R.id.phoneIp);
    		String ipAddress=phoneIpAddress.getText().toString();
    		if (ipAddress == null || ipAddress.trim().length() == 0) {
        		showNoticeDialogWithOKButton(R.string.enter_ip_address, Constants.DIALOG_DISMISS_ONLY_CALLERID);
    		}
    		else {
    			showProgressDialog();
    			// The typed text is passed on as entered, untrimmed.
    			mWifiMobileManager.send(ipAddress, mTrailGamePlay);
    		}
    	}
    	else {
    		showNoticeDialogWithOKButton(R.string.not_connected_msg, Constants.DIALOG_DISMISS_ONLY_CALLERID);
    	}
    }
    
    /**
     * Runs only after the game play has loaded; the resource array is chosen by Bluetooth
     * availability, and setting the adapter makes the spinner report a selection to the listener
     * installed in setupScreen.
     */
    private void displayConnectivityOptions() {
    	SpinnerAdapter spinnerAdapter=null;
        if (mBluetoothAvailable) {
        	spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.all_sharing_options, R.layout.spinner_item);
        }
        else {
        	spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.network_only_sharing_option, R.layout.spinner_item);
        }
    	Spinner shareModeSpinner = (Spinner)findViewById(R.id.shareMode);
    	shareModeSpinner.setAdapter(spinnerAdapter); 
    }
    
    private void initialize(Bundle savedInstanceState) {
    	// Saved state takes priority over the launching intent for both values.
    	if (savedInstanceState != null) {
    		mTrailId = (Long) savedInstanceState.getSerializable("com.lorvino.templetreasure.TRAIL_ID_EXTRA");
    		mBluetoothAvailable = (Boolean) savedInstanceState.getSerializable("com.lorvino.templetreasure.BLUETOOTH_AVAILABLE_EXTRA");
    	}
    	
		Bundle extras = getIntent().getExtras();
    	if (mTrailId == null) {
    		// With no extras, or no id key, the id becomes -1L, and that value is passed to the
    		// loader.
    		mTrailId = (extras == null) ? -1L : extras.getLong("com.lorvino.templetreasure.TRAIL_ID_EXTRA", -1L);
    	}
    	
    	// getDefaultAdapter returns null on hardware with no Bluetooth, which marks Bluetooth
    	// unavailable.
    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	if (mBluetoothAvailable == null) {
    		if (mBluetoothAdapter != null) {
    			mBluetoothAvailable = true;
    		}
    		else {
    			mBluetoothAvailable = false;
    		}
    	}

    	// BluetoothManager is created only here, so the Bluetooth send and cancel paths have one
    	// only when Bluetooth is available.
    	if (mBluetoothAvailable) {
    		TempleTreasure templeTreasureApp = (TempleTreasure) getApplication();
    		mBluetoothManager = new BluetoothManager(templeTreasureApp, getApplicationContext());
    		mAvailableShareModes=new String[] {
					getString(R.string.network),
					getString(R.string.bluetooth)
			};
    	}
    	else {
    		mAvailableShareModes=new String[] {
					getString(R.string.network)
			};
    	}
    }
    
    private void bluetoothStartDiscovery() {
		// Ensure bluetooth is enabled.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
		else {
			discoverDevicesOverBluetooth();
		}
    }
    
    private void clearDeviceList() {
    	if (mDeviceListAdapter != null) {
	    	mDeviceListAdapter.clear();
	    	mBluetoothDevices.clear();
	    	mDeviceListAdapter.notifyDataSetChanged();
    	}
    }
    
    private void discoverDevicesOverBluetooth() {
        // If we're already discovering, stop it
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        
        // Request discover from BluetoothAdapter
        if (!mBluetoothAdapter.startDiscovery()) {
    		showNoticeDialogWithOKButton(R.string.bluetooth_discovery_error_msg, Constants.DIALOG_DISMISS_ONLY_CALLERID);
        }
        else {
        	clearDeviceList();
        	flipDiscoverButtonLabel();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }

    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Only REQUEST_ENABLE_BT is acted on: RESULT_OK starts discovery, and any other result
        // shows the Bluetooth-disabled notice.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				if (requestCode == REQUEST_ENABLE_BT) {
					if (resultCode == Activity.RESULT_OK) {
						discoverDevicesOverBluetooth();
					}
					else {
		        		showNoticeDialogWithOKButton(R.string.bluetooth_disabled_msg, Constants.DIALOG_DISMISS_ONLY_CALLERID);			            	
	            	}
				}
            }
        });
     
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override 
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Stored as Serializable boxed values so that a null id or availability comes back as null
    	// rather than a default.
    	outState.putSerializable("com.lorvino.templetreasure.TRAIL_ID_EXTRA", mTrailId);
    	outState.putSerializable("com.lorvino.templetreasure.BLUETOOTH_AVAILABLE_EXTRA", mBluetoothAvailable);
    }

	public void showNoticeDialogWithOKButton(final int messageId, final int callerId) {
        // Posted to the UI thread so callers on any thread can show the notice.
        runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
				AlertManager alertManager = AlertManager.newInstance(messageId, R.string.OK_label, -1, callerId);
				alertManager.show(getSupportFragmentManager(), "dialog");
	        }
        });
	}

	@Override
	public void onDialogYesButtonClick(DialogFragment dialog, int callerId) {
		// The caller id chosen when the dialog was shown decides what OK does: dismiss only,
		// dismiss and finish, or go back to MainActivity; any unknown id only dismisses.
		switch (callerId) {
			case Constants.DIALOG_DISMISS_ONLY_CALLERID:
				dialog.dismiss();
				break;
			case Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID:
				dialog.dismiss();
				finish();
				break;
			case Constants.DIALOG_RESTART_APP_CALLERID:
				dialog.dismiss();
				Intent mainScreenIntent = new Intent(this, MainActivity.class);
				// CLEAR_TOP closes the activities above an existing MainActivity instead of
				// stacking a new one on top.
				mainScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainScreenIntent);
				finish();
				break;
			default:
				dialog.dismiss();
				break;
		}
	}
	
	@Override
	public void onDialogNoButtonClick(DialogFragment dialog, int callerId) {
		dialog.dismiss();
	}

	@Override
	public void onDialogDismissed() {
	}
	
    /**
     * Cancels first and then flips the label, so the caller must have the stop label showing for
     * the two to stay in sync.
     */
    private void bluetoothStopDiscovery() {
		// Stop any discovery in progress.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
    	flipDiscoverButtonLabel();
    }
    
    /**
     * Toggles between the start and stop labels and shows the in-progress indicator exactly while
     * the stop label is displayed.
     */
    private void flipDiscoverButtonLabel() {
    	FontButton discoverButton=(FontButton)findViewById(R.id.discoverDevicesButton);
    	String buttonLabel=discoverButton.getText().toString();
    	FontTextView discoveryInProgress=(FontTextView)findViewById(R.id.discoveryInProgress);
    	if (buttonLabel.equalsIgnoreCase(getString(R.string.start_discovery))) {
    		discoverButton.setText(getString(R.string.stop_discovery));
    		discoveryInProgress.setVisibility(View.VISIBLE);
    	}
    	else {
    		discoverButton.setText(getString(R.string.start_discovery));
    		discoveryInProgress.setVisibility(View.GONE);
    	}
    }

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		Loader<Object> loader=null;
		// This is the only loader id handled; any other id gets a null loader.
		if (id == RETRIEVE_GAMEPLAY) {
			loader = new TrailDbLoader(getApplicationContext(), TrailDbLoader.RETRIEVE_GAME_PLAY_TO_SHARE, mTrailId);
		}
		return loader; 
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		if (loader.getId() == RETRIEVE_GAMEPLAY) {
			// A null result means the game play could not be retrieved, so the error notice
			// finishes the screen once OK is pressed.
			mTrailGamePlay = (data == null) ? null : (TrailGamePlay) data;
			if (mTrailGamePlay == null) {
				showNoticeDialogWithOKButton(R.string.trail_retrieve_error_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
			}
			else {
				displayConnectivityOptions();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The dialog is shown again before the receivers are registered, so a replayed result
		// intent can close it.
		resumeProgressDialog();
		registerReceiver();
	}

	private void registerReceiver() {
		// The system filter takes only ACTION_FOUND, and the local filter takes the four send
		// result actions.
		IntentFilter filter = new IntentFilter();
		IntentFilter localFilter=new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		localFilter.addAction("com.lorvino.templetreasure.ACTION_BLUETOOTH_SEND_SUCCESS");
		localFilter.addAction("com.lorvino.templetreasure.ACTION_BLUETOOTH_SEND_FAILED");
		localFilter.addAction("com.lorvino.templetreasure.ACTION_NETWORK_SEND_SUCCESS");
		localFilter.addAction("com.lorvino.templetreasure.ACTION_NETWORK_SEND_FAILED");
		
        TempleTreasure templeTreasureApp = (TempleTreasure) getApplication();

        // Handle an intent that was broadcast while this screen was paused
        Intent pendingIntent = templeTreasureApp.getBroadcastedIntent();
        // An intent stored while the screen was paused is handled before the receivers are
        // registered again.
        if (pendingIntent != null) {
            handleBroadcastedIntent(pendingIntent);
        }
        mLocalBroadcastManager.registerReceiver(mLocalBroadcastReceiver, localFilter);

		// Register for broadcasts when a device is discovered
		registerReceiver(mBroadcastReceiver, filter);		
	}

	@Override
	public void onPause() {
		super.onPause();
		// Both receivers are removed on pause, which is why results that arrive meanwhile depend
		// on the stored-intent replay.
		unregisterLocalReceivers();
		pauseProgressDialog();
	}
	
	private void resumeProgressDialog() {
		if (mProgressDialog != null) {
			showProgressDialog();
		}
	}
	
	private void pauseProgressDialog() {
		if (mProgressDialog != null) {
			// Dismisses without nulling the reference, which is what tells resumeProgressDialog to
			// show it again.
			mProgressDialog.dismissAllowingStateLoss();
		}
	}

	private void showProgressDialog() {
		// Hiding first keeps at most one progress dialog on screen; its message is chosen by the
		// current share mode.
		hideProgressDialog();
		if (mCurrentShareMode == BLUETOOTH_SHAREMODE) {
			mProgressDialog=CustomProgressDialog.newInstance(getString(R.string.sharing_over_bluetooth_msg));
		}
		else if (mCurrentShareMode == NETWORK_SHAREMODE) {
			mProgressDialog=CustomProgressDialog.newInstance(getString(R.string.sharing_over_network_msg));
		}
		mProgressDialog.setCancelable(true);
		FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
		ft.add(mProgressDialog, null);
		// commitAllowingStateLoss lets the dialog be added even when the activity's state has
		// already been saved.
		ft.commitAllowingStateLoss();
	}

	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismissAllowingStateLoss();
			// Clearing the reference marks that no dialog is wanted, so resuming will not bring it
			// back.
			mProgressDialog=null;
		}
	}

	@Override
	public void onDialogCancelled() {
		// Closes the dialog, cancels the send for the current mode, then tells the user that
		// sharing was cancelled.
		hideProgressDialog();
		if (mCurrentShareMode == NETWORK_SHAREMODE) {
			mWifiMobileManager.cancelSend();
		}
		else if (mCurrentShareMode == BLUETOOTH_SHAREMODE) {
			// In Bluetooth mode this stops a discovery that the discover label shows running,
			// and then cancels the send thread.
			if (!((FontButton) findViewById(R.id.discoverDevicesButton)).getText().toString().equalsIgnoreCase(getString(R.string.start_discovery))) {
				bluetoothStopDiscovery();
			}
			// The Bluetooth send thread is cancelled after any running discovery has been stopped.
			mBluetoothManager.cancelBluetoothSendThread();
		}

		showNoticeDialogWithOKButton(R.string.trail_share_cancelled_msg, Constants.DIALOG_DISMISS_ONLY_CALLERID);

	}
}
