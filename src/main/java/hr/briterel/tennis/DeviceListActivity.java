/*
 * Shows a dialog that cannot be cancelled and lists bonded Bluetooth devices and, after a scan the
 * user starts, nearby unbonded ones, and stores the chosen address under "selectedDevice" in the
 * shared preferences. onCreateView builds both lists, wires the two option checkboxes and the
 * buttons, and registers one receiver for device-found, discovery-finished and bond-state
 * broadcasts. The receiver fills the new-device list and refreshes the paired list; onDestroy
 * unregisters it. The calledFrom mode sets the behaviour: from options, tapping an unbonded device
 * starts pairing and the device is made discoverable; from a game, a tap stores the device and
 * closes the dialog. Buttons and device taps that close the dialog report a result code to
 * fmListener before dismiss.
 */
package hr.briterel.tennis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

/**
 * This dialog lists any paired devices and devices detected in the area
 * after discovery. The chosen device address is stored in the preferences.
 */
public class DeviceListActivity extends DialogFragment {

    // Debugging
    private static final String TAG = "DeviceListActivity";

    // Return Intent extra
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    // Request codes
    private static final int REQUEST_PAIR_DEVICE = 0;
    /**
     * Passed to ack.startActivityForResult, so the enable result goes to the activity's
     * onActivityResult, not to the one in this fragment.
     */
    private static final int REQUEST_ENABLE_BT = 3;
    /**
     * Rebuilt on each onCreateView; the receiver and the row click handlers notify it after
     * changing its list.
     */
    private DeviceListAdapter newDevicesAdapter;

    /**
     * refreshPairedDevices refills its backing list in place, so the adapter keeps the same list
     * object.
     */
    private PairedDeviceListAdapter pairedAdapter;

    private ArrayList<BluetoothDevice> pairedDeviceList;

    /**
     * Backing list shared with newDevicesAdapter; the receiver appends to it and then notifies
     * newDevicesAdapter.
     */
    private ArrayList<BluetoothDevice> mNewDeviceList;

    /**
     * Assigned in onCreateView; onDestroy checks it for null before cancelling discovery.
     */
    private BluetoothAdapter mBtAdapter;

    /**
     * refreshPairedDevices and doDiscovery look up title views through it, so they depend on
     * onCreateView having run.
     */
    View view;
    
    MainActivity ack; //activity from which this fragment is called
    
    /**
     * Hidden while a scan runs and shown again by the receiver on ACTION_DISCOVERY_FINISHED, so it
     * cannot be tapped again until the scan ends.
     */
    private Button scanButton;
    
    /**
     * Keeps this default when the no-argument constructor is used; it decides discoverability, the
     * game-only buttons and what a device tap does.
     */
    private int calledFrom = Common.CALLED_FROM_OPTIONS;

    FragmentMessageListener fmListener; //we signal event on fragment close to this listener, so we fin out what is the result

    /**
     * Used when the framework re-creates the fragment; calledFrom then keeps its default and
     * fmListener is not set.
     */
    public DeviceListActivity() { //empty constructor
    }

    @SuppressLint("ValidFragment")
	DeviceListActivity(int _calledFrom, FragmentMessageListener listener) //different constructor, parent activity set in onCreate (has not valid value in constructor)
    {
    	// Neither value goes into the saved instance state, so both live only on this instance.
    	calledFrom = _calledFrom;
        fmListener = listener;//set listener
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The cast requires the host activity to be MainActivity, otherwise it throws
    	// ClassCastException.
    	ack = (MainActivity)getActivity();
    	super.onCreate(savedInstanceState);
    	// setStyle must run before the dialog is created, which is why it sits in onCreate and not
    	// in onCreateView.
    	setStyle(R.style.alertDialogCustomStyle, R.style.alertDialogCustom);
    }

	/**
	 * Only the superclass state is saved; the lists and mode are rebuilt from scratch on
	 * re-creation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	}

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
    	// The dialog already exists here because DialogFragment creates it before onCreateView.
    	getDialog().setTitle(ack.getString(R.string.bluetooth_devices));
        view = inflater.inflate(R.layout.activity_device_list, container, false);

        final Typeface tf = Typeface.createFromAsset(ack.getAssets(), "fonts/GROBOLD.ttf");

        // android.R.id.title is the default dialog title view, so the custom font reaches the
        // title bar too.
        TextView titleFirst = (TextView)getDialog().findViewById(android.R.id.title);
		titleFirst.setTypeface(tf);
        
        // With both outside taps and back disabled, the dialog closes only through its own
        // handlers or the dismiss in onStart.
        getDialog().setCanceledOnTouchOutside(false);
        setCancelable(false);
        
	    final SharedPreferences settings = ack.getSharedPreferences(Common.PREFS_NAME, 0); //save preferences to this file in app data
	    // Both options read as false when they have never been stored.
	    boolean playByTouch = settings.getBoolean("playByTouch", false);
	    boolean playUsingThisDeviceAsRacket = settings.getBoolean("playUsingThisDeviceAsRacket", false);

	    CheckBox touchCb = (CheckBox)view.findViewById(R.id.options_play_by_touch);
        touchCb.setTypeface(tf);
	    touchCb.setChecked(playByTouch);
	    // Each toggle is written at once with commit, which writes synchronously, so the value is
	    // stored before the dialog can close.
	    touchCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				   SharedPreferences.Editor editor = settings.edit();
				    editor.putBoolean("playByTouch", isChecked);
				    editor.commit();
			}
	    });
	    

	    CheckBox thisDeviceRacketCb = (CheckBox)view.findViewById(R.id.options_this_device_racket);
	    thisDeviceRacketCb.setTypeface(tf);
	    thisDeviceRacketCb.setChecked(playUsingThisDeviceAsRacket);
	    thisDeviceRacketCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				   SharedPreferences.Editor editor = settings.edit();
				   editor.putBoolean("playUsingThisDeviceAsRacket", isChecked);
				   editor.commit();
			}
	    });
        
        TextView titleTx = (TextView )view.findViewById(R.id.title_paired_devices);
        titleTx.setTypeface(tf);

         titleTx = (TextView )view.findViewById(R.id.title_new_devices);
        titleTx.setTypeface(tf);

        // These two buttons get listeners and become visible only in game mode below.
        Button playTouchButton = (Button)view.findViewById(R.id.button_play_touch);
        playTouchButton.setTypeface(tf);
        Button playOnScreenButton = (Button)view.findViewById(R.id.button_play_on_screen);
        playOnScreenButton.setTypeface(tf);
        // Initialize the button to perform device discovery
        scanButton = (Button)view.findViewById(R.id.button_scan);
        scanButton.setTypeface(tf);
        
        // The button hides itself after starting a scan; the receiver restores it when discovery
        // finishes.
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doDiscovery();
                v.setVisibility(View.GONE);
            }
        });
        
        
        Button okBtn = (Button)view.findViewById(R.id.button_ok);
        okBtn.setTypeface(tf);
        
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Reports DEVICE_LIST_ACT_FIN whether or not a device was chosen; when the
            	// listener is GameActivity, that code makes it call tw.connectToBluetooth.
            	fmListener.onBtFinishDialog(Common.DEVICE_LIST_ACT_FIN);
                dismiss();
            }
        });
        
        
        // Game mode offers two ways to play without a Bluetooth device, each closing the dialog
        // with its own result code.
        if(calledFrom == Common.CALLED_FROM_GAME)
        {
        	playTouchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	fmListener.onBtFinishDialog(Common.PLAY_BY_TOUCH);
                    dismiss();
                }
            });
        	playTouchButton.setVisibility(Button.VISIBLE);
        	playOnScreenButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	fmListener.onBtFinishDialog(Common.PLAY_ON_SCREEN);
		            dismiss();
		        }
		    });
        	playOnScreenButton.setVisibility(Button.VISIBLE);
        }
      
        // New lists are made each time the view is built, and the adapters hold these exact
        // objects, so changes must go through these fields and be followed by
        // notifyDataSetChanged.
        pairedDeviceList = new ArrayList<BluetoothDevice>();
        pairedAdapter = new PairedDeviceListAdapter(ack, R.id.devicename, pairedDeviceList);
        mNewDeviceList = new ArrayList<BluetoothDevice>();
        newDevicesAdapter = new DeviceListAdapter(ack, R.id.devicename, mNewDeviceList);
        // Find and set up the ListView for paired devices
        ListView pairedListView = (ListView) view.findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedAdapter);

        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = (ListView) view.findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(newDevicesAdapter);


        // The same receiver is registered three times, once per action; the single
        // unregisterReceiver in onDestroy removes all of its filters.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        ack.registerReceiver(mReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        ack.registerReceiver(mReceiver, filter);

        // Bond changes refresh the paired list, which is how a device paired through createBond
        // appears there.
        filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        ack.registerReceiver(mReceiver, filter);

        // Get the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // This must follow both the inflation and the adapter lookup, because refreshPairedDevices
        // uses view and mBtAdapter.
        refreshPairedDevices();

        if(calledFrom == Common.CALLED_FROM_OPTIONS) {
	        // Ensure this device is discoverable by others
	        setDeviceDiscoverable();
        }
        
        return view;
    }
    
	private void setDeviceDiscoverable() {
    	Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // EXTRA_DISCOVERABLE_DURATION is given in seconds, so this asks for 300 seconds of
        // visibility.
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        // Started without a request code, so whether the user accepted is never reported back.
        startActivity(discoverableIntent);
	}

	private void refreshPairedDevices() {
        // Clearing first keeps repeated refreshes from listing a device twice.
        pairedDeviceList.clear();
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        // If there are paired devices, add each one to the list
        if (pairedDevices.size() > 0) {
            // The paired title is turned on only when at least one bonded device exists.
            view.findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            for (BluetoothDevice device : pairedDevices) {
                pairedDeviceList.add(device);
            }
        }
        // Notifies even when nothing was added, so a list that was just cleared redraws as empty.
        pairedAdapter.notifyDataSetChanged();
	}

    @Override
    public void onStart() {
        super.onStart();
        super.onStart();
        
        // Stretches the dialog window to full width; the height follows its content.
        if (getDialog() != null)
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                     ViewGroup.LayoutParams.WRAP_CONTENT);

        Log.d(Common.TAG, "Current fragment name: " + ack.mCurrentFragmentName);
        if(ack.mCurrentFragmentName.equals("menu")) //dialog is not kept while in menu
        {
            // Allowing state loss avoids an IllegalStateException if the activity has already
            // saved its state.
            dismissAllowingStateLoss();
        }
        else if (!mBtAdapter.isEnabled())
        {
        	// If BT is not on, request that it be enabled.
        	Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        	ack.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
	
	}
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		if (mBtAdapter != null) {
            // Stops a running scan so it does not outlive the dialog.
            mBtAdapter.cancelDiscovery();
        }
        // Unregister broadcast listeners
        ack.unregisterReceiver(mReceiver);
	}

	/**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {
    	Log.d(TAG, "doDiscovery()");
    	// The new-devices title is shown before any result arrives, so it appears even if the scan
    	// finds nothing.
    	view.findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
        // If we're already discovering, stop it
        if (mBtAdapter.isDiscovering()) {
            // Cancelling first makes startDiscovery begin a fresh scan instead of overlapping the
            // current one.
            mBtAdapter.cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        mBtAdapter.startDiscovery();
    }

    /**
     * The BroadcastReceiver that listens for discovered devices,
     * the end of discovery and bond state changes
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	// BluetoothDevice equality compares addresses, so a device reported twice in one
            	// scan is added once, and bonded devices stay only in the paired list.
            	if (device.getBondState() != BluetoothDevice.BOND_BONDED && !mNewDeviceList.contains(device)) {
	                // If it's already paired or already found, skip it, because it's been listed already
                    mNewDeviceList.add(device);
                    newDevicesAdapter.notifyDataSetChanged();
                }
            // When discovery is finished, show the scan button again
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (mNewDeviceList.size() == 0) {
                   
                }
                // Re-enables scanning that the scan button's click handler disabled.
                scanButton.setVisibility(View.VISIBLE);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            	Log.i(Common.TAG, "BT bonding finished");
            	// Runs on every bond-state transition, not only on completion, so the paired list
            	// is reread each time.
            	refreshPairedDevices();
            }
            
        }
    };

    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	 switch (requestCode) {
         // Only the Bluetooth settings screen that DeviceListAdapter starts reports here.
         case REQUEST_PAIR_DEVICE:
    		 // Only RESULT_OK triggers a refresh; any other result leaves the list as it was.
    		 if (resultCode == Activity.RESULT_OK) {
    			// we can not get device name, so refresh paired devices (so if this is device, it will be named and checked)
    			refreshPairedDevices();
    		 }
    	 }
     } //onActivityResult

    /**
     * Rows for discovered unbonded devices; tapping one either starts pairing (options) or selects
     * it and closes the dialog (game).
     */
    private class DeviceListAdapter extends ArrayAdapter<BluetoothDevice> {

        /**
         * The same list object as mNewDeviceList, so items added by the receiver show up here.
         */
        private ArrayList<BluetoothDevice> items;

          public DeviceListAdapter(Context context, int textViewResourceId, ArrayList<BluetoothDevice> _items) {
           super(context, textViewResourceId, _items);
           this.items = _items;
          }
          
          @SuppressLint("NewApi")
		@Override
          public View getView(int position, View convertView, ViewGroup parent) {
           // Reuses a recycled row when one is given and inflates the device_name layout only when
           // none is.
           View v = convertView;
           if (v == null) {
            LayoutInflater vi = (LayoutInflater)ack.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.device_name, null);
           }
           
           final SharedPreferences settings = ack.getSharedPreferences(Common.PREFS_NAME, 0); //save preferences to this file in app data
           final BluetoothDevice device = items.get(position);
           if (device != null) {
        	 TextView deviceName = (TextView) v.findViewById(R.id.devicename);
             deviceName.setText(device.getName());
             CheckBox deviceChecked = (CheckBox) v.findViewById(R.id.checkeddevice);
             // Unbonded rows have no selection checkbox; they are chosen by tapping the row.
             deviceChecked.setVisibility(View.GONE);
             final Typeface tf = Typeface.createFromAsset(ack.getAssets(), "fonts/GROBOLD.ttf");
         	 deviceName.setTypeface(tf);
          }
          // The listener is replaced on every getView, so a recycled row always acts on the device
          // at its current position.
          v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Cancel discovery because it's costly and we're about to connect
		            mBtAdapter.cancelDiscovery(); 
					
				      // The address is what gets stored, as the device name may be unavailable.
				      String address = device.getAddress();

				      try {
				    	  if(calledFrom == Common.CALLED_FROM_OPTIONS)
				    	  {
				    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				    			// createBond works asynchronously; the receiver's
				    			// ACTION_BOND_STATE_CHANGED branch moves the device into the
				    			// paired list.
				    			device.createBond();
								} else
								{
									// before KitKat, pairing is done in the Bluetooth settings
									Intent intent1 = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
									// Uses the fragment's startActivityForResult, so the result
									// comes to this fragment's onActivityResult as
									// REQUEST_PAIR_DEVICE.
									startActivityForResult(intent1, REQUEST_PAIR_DEVICE);
								}
				    	  }
				    	  else
				    	  {
					    		  // In game mode an unbonded device is stored as the selection
					    		  // without pairing first.
					    		  SharedPreferences.Editor editor = settings.edit();
	 						    editor.putString("selectedDevice", address);
	 						    editor.commit();
	 						    newDevicesAdapter.notifyDataSetChanged();
	 						   
						   fmListener.onBtFinishDialog(Common.DEVICE_LIST_ACT_FIN);
						   dismiss();
				    	  }
					  } catch (Exception e) {
						// Any exception is only printed, and the dialog stays open.
						e.printStackTrace();
					  }
				}
			});
          return v;
         }

        }

    /**
     * Rows for bonded devices, with a checkbox marking the one whose address matches the stored
     * "selectedDevice".
     */
    private class PairedDeviceListAdapter extends ArrayAdapter<BluetoothDevice> {

        private ArrayList<BluetoothDevice> items;

          public PairedDeviceListAdapter(Context context, int textViewResourceId, ArrayList<BluetoothDevice> _items) {
           super(context, textViewResourceId, _items);
           this.items = _items;
          }
          
          @Override
          public View getView(int position, View convertView, ViewGroup parent) {
           View v = convertView;
           if (v == null) {
            LayoutInflater vi = (LayoutInflater)ack.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.device_name, null);
           }
           
           final SharedPreferences settings = ack.getSharedPreferences(Common.PREFS_NAME, 0); //save preferences to this file in app data
	       
	       // Read again for every row, so a redraw after a new selection moves the check mark;
	       // null when nothing was ever chosen.
	       final String selectedDevice = settings.getString("selectedDevice", null);
           final BluetoothDevice device = items.get(position);
           if (device != null) {
        	 TextView deviceName = (TextView) v.findViewById(R.id.devicename);
             deviceName.setText(device.getName());
             final Typeface tf = Typeface.createFromAsset(ack.getAssets(), "fonts/GROBOLD.ttf");
         	deviceName.setTypeface(tf);
             
             CheckBox deviceChecked = (CheckBox) v.findViewById(R.id.checkeddevice);
             // Reset before the match test because recycled rows may still be checked from another
             // device.
             deviceChecked.setChecked(false);
             if (calledFrom == Common.CALLED_FROM_GAME) {
            	 // In game mode the checkbox is hidden, but tapping the row still selects the
            	 // device.
            	 deviceChecked.setVisibility(View.GONE);
	         }
	         // Example: with "selectedDevice" stored as address A, only the row whose device
	         // address is A comes out checked.
	         if (selectedDevice != null && selectedDevice.equals(device.getAddress())) {
	        	  deviceChecked.setChecked(true);
 	         }

	         
	         // Tapping the checkbox stores this device and redraws all rows, so the previous check
	         // mark clears and only one row stays checked.
	         deviceChecked.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					   SharedPreferences.Editor editor = settings.edit();
					    editor.putString("selectedDevice", device.getAddress());
					    editor.commit();
					    pairedAdapter.notifyDataSetChanged();
				}
			});

          // A row tap also stores the selection; only game mode then reports DEVICE_LIST_ACT_FIN
          // and closes the dialog.
          v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Cancel discovery because it's costly and we're about to connect
		            mBtAdapter.cancelDiscovery(); 
					
				      String address = device.getAddress();

					   SharedPreferences.Editor editor = settings.edit();
					    editor.putString("selectedDevice", address);
					    editor.commit();
					    pairedAdapter.notifyDataSetChanged();

					   // In options mode the dialog stays open, so the user can change the
					   // selection or pair more devices.
					   if(calledFrom == Common.CALLED_FROM_GAME)
					   {
						   fmListener.onBtFinishDialog(Common.DEVICE_LIST_ACT_FIN);
						   dismiss();
					   }
				}
			});
          }
          return v;
         }

        }
    
}
