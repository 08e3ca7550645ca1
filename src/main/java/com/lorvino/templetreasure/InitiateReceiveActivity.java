package com.lorvino.templetreasure;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lorvino.templetreasure.misc.AlertManager;
import com.lorvino.templetreasure.misc.BluetoothManager;
import com.lorvino.templetreasure.misc.Constants;
import com.lorvino.templetreasure.misc.FontButton;
import com.lorvino.templetreasure.misc.FontTextView;
import com.lorvino.templetreasure.misc.Utils;
import com.lorvino.templetreasure.misc.WiFiMobileManager;

/**
 * Screen for receiving a trail. The user selects a SHARING mode:
 * 1. WiFi/Mobile Data [SHARING mode ID = 1]
 * 2. Bluetooth - Only offered if the device has a bluetooth adapter [SHARING mode ID = 2]
 * 
 * This screen also provides a "Start Listening!" button for the selected sharing mode.
 * The outcome of the receive is broadcast locally and handled by this activity.
 * */

public class InitiateReceiveActivity extends SherlockFragmentActivity implements AlertManager.AlertManagerListener{

	private final String ERROR_TAG = "com.lorvino.templetreasure.ReceiveActivity: ";
	/**
	 * Null until initialize decides it. After that it is restored from saved state, so the adapter
	 * check runs only on a fresh start.
	 */
	private Boolean mBluetoothAvailable = null;
	private String[] mAvailableShareModes;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothManager mBluetoothManager;
	private WiFiMobileManager mWifiMobileManager;
	private BroadcastReceiver mBroadcastReceiver;
	private LocalBroadcastManager mLocalBroadcastManager;
	
	/**
	 * Request codes that tell the two system Bluetooth prompts apart in onActivityResult.
	 */
	private final int REQUEST_ENABLE_BT = 8001;
	private final int ENABLE_BLUETOOTH_DISCOVERY = 8002;
	
	private final int NETWORK_SHAREMODE = 1;
	private final int BLUETOOTH_SHAREMODE = 2;
	
	/**
	 * Matches the spinner's first entry, which is always network in both option lists.
	 */
	private Integer mCurrentShareMode = NETWORK_SHAREMODE;  //Default to this
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initiate_receive);
        
        //Initialize all required data
        initialize(savedInstanceState);
        
        //reset the value when activity is created for the first time to prevent unwanted remanent
        TempleTreasure templeTreasureApp = (TempleTreasure)getApplication();
        // Clears any intent the application still holds from an earlier receive, so
        // registerReceiver does not replay it on this new screen.
        templeTreasureApp.setBroadcastedIntent(null);
        
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        
    	mBroadcastReceiver = new BroadcastReceiver(){
    		
    		@Override
    		public void onReceive(Context context, final Intent intent) {
    			
    			handleBroadcastedIntent(intent);
    		}
    	};

        //Setup screen UI
        setupScreen();
	}
	
	/**
	 * Requires initialize to have run, because mBluetoothAvailable is unboxed here and would throw
	 * if still null.
	 */
	private void setupScreen(){
		
		SpinnerAdapter shareMethodsAdapter;
		if (mBluetoothAvailable) {
			shareMethodsAdapter = ArrayAdapter.createFromResource(this, R.array.all_sharing_options, R.layout.spinner_item);
		} else {
			shareMethodsAdapter = ArrayAdapter.createFromResource(this, R.array.network_only_sharing_option, R.layout.spinner_item);
		}
		
		
		Spinner receiveMode = ((Spinner) findViewById(R.id.receiveMode));
		receiveMode.setAdapter(shareMethodsAdapter);

		receiveMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				
				// The position is read through mAvailableShareModes, so that array must list modes
				// in the same order as the string arrays behind the adapter. Any entry other than
				// network is treated as Bluetooth.
				String selectedShareMode = mAvailableShareModes[position];
				if(selectedShareMode.equalsIgnoreCase(getString(R.string.network))){
					mCurrentShareMode = NETWORK_SHAREMODE;
				} else {
					mCurrentShareMode = BLUETOOTH_SHAREMODE;
				}
				displaySteps();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

        //Screen by default display's instructions for Network
        LinearLayout networkShareSteps = (LinearLayout)findViewById(R.id.networkStepsLayout);
        networkShareSteps.setVisibility(View.VISIBLE);
        
        LinearLayout bluetoothShareSteps = (LinearLayout)findViewById(R.id.bluetoothStepsLayout);
        bluetoothShareSteps.setVisibility(View.GONE);
        
        //Keep the listening in progress label hidden as well        
        FontTextView listeningInProgress = (FontTextView)findViewById(R.id.listeningInProgress);
        listeningInProgress.setVisibility(View.GONE);
		
	}

	private void displaySteps(){
		
		LinearLayout networkShareSteps = (LinearLayout) findViewById(R.id.networkStepsLayout);
		LinearLayout bluetoothShareSteps = (LinearLayout) findViewById(R.id.bluetoothStepsLayout);

		if (mCurrentShareMode.intValue() == NETWORK_SHAREMODE) {
			// Display network instructions
			networkShareSteps.setVisibility(View.VISIBLE);
			bluetoothShareSteps.setVisibility(View.GONE);
		} else {
			// Display bluetooth instructions
			networkShareSteps.setVisibility(View.GONE);
			bluetoothShareSteps.setVisibility(View.VISIBLE);
		}
	}
	
	private void handleBroadcastedIntent(final Intent intent){
		
		//as we have already received an intent which was broadcasted reset it to null to avoid unwanted handling in future
		TempleTreasure templeTreasureApp = (TempleTreasure)getApplication();
		// Cleared first so the same result is not handled again when registerReceiver checks for a
		// pending intent on the next resume.
		templeTreasureApp.setBroadcastedIntent(null);
		
		
		// Success uses callerId 2, so OK closes the screen, while failure uses 1 and keeps it open
		// for another try. Either way the receive has ended, so the button goes back to its start
		// label.
		if(intent.getAction().equals("com.lorvino.templetreasure.ACTION_BLUETOOTH_RECEIVE_SUCCESS") || intent.getAction().equals("com.lorvino.templetreasure.ACTION_NETWORK_RECEIVE_SUCCESS")){
			//We have received the trail, show the user the acceptance message and close this screen upon OK click
			flipListenButtonLabel();
			showNoticeDialogWithOKButton(R.string.trail_receive_success_msg, Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID);
			
		} else if (intent.getAction().equals("com.lorvino.templetreasure.ACTION_BLUETOOTH_RECEIVE_FAILED") || intent.getAction().equals("com.lorvino.templetreasure.ACTION_NETWORK_RECEIVE_FAILED")){
			//User did not receive the proper trail from the game
			flipListenButtonLabel();
			showNoticeDialogWithOKButton(R.string.trail_receive_failed_msg, Constants.DIALOG_DISMISS_ONLY_CALLERID);
			
		} else if (intent.getAction().equals("com.lorvino.templetreasure.ACTION_NETWORK_SERVER_IP_DISPLAY")){
			
			//Server has been created, display the IP address to which a sender has to connect 
			String serverIp = intent.getStringExtra("com.lorvino.templetreasure.SERVER_IP_EXTRA");
			FontTextView ipAddressValue = (FontTextView)findViewById(R.id.ipAddressValue);
			ipAddressValue.setText(serverIp);
		}
	}
	
    private void initialize(Bundle savedInstanceState){
    	
    	if(savedInstanceState!=null){
    		mBluetoothAvailable = (Boolean) savedInstanceState.getSerializable("com.lorvino.templetreasure.BLUETOOTH_AVAILABLE_EXTRA");
    	}
    	
		//Check if device supports bluetooth and populate the bluetoothAvailable accordingly
    	if(mBluetoothAvailable==null){
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		    if (mBluetoothAdapter != null) {
				mBluetoothAvailable = true;
		    } else {
				mBluetoothAvailable = false;
			}
		}
		
    	
		// mBluetoothManager and the Bluetooth share mode exist only when an adapter is present,
		// and the Bluetooth paths below rely on that.
		if(mBluetoothAvailable){
			//adapter is not fetched above when the availability was restored from saved state
			if (mBluetoothAdapter == null) {
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}
			TempleTreasure templeTreasureApp = (TempleTreasure)getApplication();
			mBluetoothManager = new BluetoothManager(templeTreasureApp, getApplicationContext());
			mAvailableShareModes = new String[] { getString(R.string.network), getString(R.string.bluetooth) };
		} else {
			//bluetooth is not available and will be disabled in sharing options
			mAvailableShareModes = new String[] { getString(R.string.network) };
		}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stop listening, as Stop does, so the port and the Bluetooth socket are let go
        if (mWifiMobileManager != null) {
            mWifiMobileManager.cancelReceive();
        }
        if (mBluetoothManager != null) {
            mBluetoothManager.cancelBluetoothReceiveThread();
        }
    }

    private void networkStopReceive(){
		
    	flipListenButtonLabel();
    	mWifiMobileManager.cancelReceive();
    	
    }
    
    private void bluetoothStopReceive(){
    	
    	flipListenButtonLabel();
		mBluetoothManager.cancelBluetoothReceiveThread();
    	
    }
    
    /**
     * The button text holds the listening state: the start label means idle, and any other text
     * means a receive is running. Each start and each stop flips the label exactly once to keep
     * text and state in step.
     */
    public void onListenButtonClick(View v){
    	
    	String buttonLabel = ((FontButton)v).getText().toString();
    	if(buttonLabel.equalsIgnoreCase(getString(R.string.start_listening_incoming))){
    		//First time the button has been clicked, either a network / bluetooth receive has to happen
    		if(mCurrentShareMode.intValue()==NETWORK_SHAREMODE){
    			networkReceive();
    		} else {
    			bluetoothReceive();
    		}
    	} else {
    		//This time the user want's to stop the receive event
    		if(mCurrentShareMode.intValue()==NETWORK_SHAREMODE){
    			networkStopReceive();
    			
    			FontTextView ipAddressValue = (FontTextView)findViewById(R.id.ipAddressValue);
    			// The address shown belonged to the receive that was just cancelled.
    			ipAddressValue.setText(getString(R.string.click_start_to_get_address));
    			
    		} else {
    			bluetoothStopReceive();
    		}
    		
    		//received cancelled message to user
    		showNoticeDialogWithOKButton(R.string.trail_receive_cancelled_msg, Constants.DIALOG_DISMISS_ONLY_CALLERID);
    	}
    }
    
    private void networkReceive(){
    	
    	if(Utils.isConnected(InitiateReceiveActivity.this)){
			// The label flips before the receive starts. The outcome comes back as a local
			// broadcast handled in handleBroadcastedIntent.
			flipListenButtonLabel();
			//Start network receive; the outcome is broadcast and caught by this activity
			TempleTreasure templeTreasureApp = (TempleTreasure)getApplication();
			mWifiMobileManager = new WiFiMobileManager(getApplicationContext(), templeTreasureApp);
			mWifiMobileManager.receive();
			
		} else {
			//network is not available
			showNoticeDialogWithOKButton(R.string.not_connected_msg, Constants.DIALOG_DISMISS_ONLY_CALLERID);
		}
    }
    
	private void bluetoothReceive(){
		
		
		// If Bluetooth is off, the user is asked to turn it on first, and discovery follows from
		// onActivityResult once they accept.
		if (mBluetoothAdapter.isEnabled()) {
		    // Bluetooth is already enabled on the device
			enableBluetoothDiscovery();
		} else {
		    //Create an intent to ask user to enable bluetooth and wait for the result in onActivity result
		    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
	}
	
	private void enableBluetoothDiscovery(){
		
		Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		// Asks for 300 seconds of discoverability. The result check in onActivityResult compares
		// against this same value, so both must change together.
		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
		startActivityForResult(discoverableIntent, ENABLE_BLUETOOTH_DISCOVERY);
	}
    
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				
				if(requestCode == REQUEST_ENABLE_BT){
					if (resultCode == RESULT_OK) {
						enableBluetoothDiscovery();
					} else {
						//bluetooth has not been enabled, user cannot receive
						showNoticeDialogWithOKButton(R.string.bluetooth_not_enabled_receive_msg, Constants.DIALOG_DISMISS_ONLY_CALLERID);
					}
				} else if (requestCode == ENABLE_BLUETOOTH_DISCOVERY){
					// When the user accepts, the discoverable prompt returns the granted duration
					// as its result code, and a refusal returns RESULT_CANCELED. So only an
					// accepted 300-second request starts listening.
					if(resultCode == 300 ){
						//Bluetooth enabled for a duration of 300 seconds
						flipListenButtonLabel();
						//Begin listening for a message from bluetooth device
				    	mBluetoothManager.startBluetoothReceiveThread(mBluetoothAdapter);
					} else {
						//not enabled for 300 seconds
						showNoticeDialogWithOKButton(R.string.bluetooth_not_enabled_receive_msg, Constants.DIALOG_DISMISS_ONLY_CALLERID);
					}
				}
			}
		});
		super.onActivityResult(requestCode, resultCode, data);
	}
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		//Save the data that preserves the state of this activity
		super.onSaveInstanceState(outState);
		outState.putSerializable("com.lorvino.templetreasure.BLUETOOTH_AVAILABLE_EXTRA", mBluetoothAvailable);
	}
    
    /**
	 * This method shows an alert dialog with an OK button on the UI thread
	 * */
    public void showNoticeDialogWithOKButton(final int messageId, final int callerId) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertManager alertManager = AlertManager.newInstance(messageId, R.string.OK_label, -1, callerId);
				// Tagged "dialog" in the support fragment manager.
				alertManager.show(getSupportFragmentManager(), "dialog");
			}
		});
	}

	@Override
	public void onDialogYesButtonClick(DialogFragment dialog, int callerId) {
		
		// callerId 1 dismisses, 2 also finishes this screen, and 3 opens MainActivity with
		// FLAG_ACTIVITY_CLEAR_TOP. Unknown ids are simply dismissed.
		switch(callerId){
		
			case Constants.DIALOG_DISMISS_ONLY_CALLERID:
			
				dialog.dismiss();
				break;
			
			case Constants.DIALOG_DISMISS_ACTIVITY_FINISH_CALLERID:
				
				dialog.dismiss();
				finish();
				
				break;
				
			case Constants.DIALOG_RESTART_APP_CALLERID:

				dialog.dismiss();

				Intent intent = new Intent(InitiateReceiveActivity.this,MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			default:
				//Handle any unknowns
				dialog.dismiss();
		}
	}
	
	
	private void flipListenButtonLabel(){
		
		FontButton listenButton = (FontButton)findViewById(R.id.listenButton);
		String buttonLabel = listenButton.getText().toString();
		
    	FontTextView listeningInProgress = (FontTextView)findViewById(R.id.listeningInProgress);
    	
		if(buttonLabel.equalsIgnoreCase(getString(R.string.start_listening_incoming))){
			//Receive is starting: display the in progress label and flip the buttons text
	    	listeningInProgress.setVisibility(View.VISIBLE);
			listenButton.setText(getString(R.string.stop_listening_incoming));
		} else {
			//Receive has stopped
			//Hence change button: text -> start listening 
			//hide listening in progress text
			listeningInProgress.setVisibility(View.GONE);
			listenButton.setText(getString(R.string.start_listening_incoming));
		}
	}

	@Override
	public void onDialogNoButtonClick(DialogFragment dialog, int callerId) {
		
		dialog.dismiss();
	}
	
	private void registerReceiver(){
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lorvino.templetreasure.ACTION_BLUETOOTH_RECEIVE_SUCCESS");
		intentFilter.addAction("com.lorvino.templetreasure.ACTION_BLUETOOTH_RECEIVE_FAILED");
		intentFilter.addAction("com.lorvino.templetreasure.ACTION_NETWORK_RECEIVE_SUCCESS");
		intentFilter.addAction("com.lorvino.templetreasure.ACTION_NETWORK_RECEIVE_FAILED");
		intentFilter.addAction("com.lorvino.templetreasure.ACTION_NETWORK_SERVER_IP_DISPLAY");
		
		//Check if any intent was broadcasted & trapped before this could be initialized
		TempleTreasure templeTreasureApp = (TempleTreasure)getApplication();
		Intent pendingIntent = templeTreasureApp.getBroadcastedIntent();
		// An intent held by the application through getBroadcastedIntent is handled before live
		// broadcasts are received.
		if(pendingIntent!=null){
			//there is something pending, handle that before waiting for mBroadcastReceiver
			handleBroadcastedIntent(pendingIntent);
		}
		
		mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Registered here and unregistered in onPause, so results are only delivered while the
		// screen is in the foreground.
		registerReceiver();
	}

	private void unregisterLocalReceiver(){
		// A failure to unregister is logged and ignored so that onPause always completes.
		try {
			mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			Log.e(ERROR_TAG + "onPause", "Error unregistering mBroadcastReceiver: " + e.toString());
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		unregisterLocalReceiver();
	}
}
