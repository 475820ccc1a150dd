/*
 * Lists nearby Bluetooth devices and lets the user pick one to connect to. Discovery is restarted
 * every time it finishes, until a device is picked. onCreate registers a receiver that adds each
 * newly found device to the shared list behind the ListView and restarts discovery when a scan
 * ends. Tapping a row stores the device address, then IdLoader reads the IdHolder saved for that
 * address on a background thread. Its onPostExecute publishes the holder and calls finishedLoad,
 * which opens ConnectActivity and closes this screen.
 */
package it.zenralor.app.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.R;
import it.zenralor.app.adapters.DeviceAdapter;
import it.zenralor.app.files.IdHolder;

import java.io.File;
import java.util.ArrayList;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ScanActivity extends Activity implements AdapterView.OnItemClickListener{
	
	/**
	 * Shared by the adapter and the receiver; contains() keeps a device that is reported again
	 * from being listed twice.
	 */
	ArrayList<BluetoothDevice> devices;
	ListView found;
	ImageButton scan;
	ProgressBar searching;
	DeviceAdapter foundAdapter;
	/**
	 * Set when a row is tapped; while it is false, every finished scan starts a new one.
	 */
	boolean isSelectedDevice;
	BluetoothAdapter mBtAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
				
		devices = new ArrayList<BluetoothDevice>();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		// Registered before the discovery() call at the end of onCreate, so results from the first
		// scan are not lost.
		this.registerReceiver(mReceiver, filter); // Don't forget to unregister during onDestroy

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		
		foundAdapter = new DeviceAdapter(this, devices);
		found = (ListView) findViewById(R.id.listNew);
		found.setOnItemClickListener(this);
		found.setAdapter(foundAdapter);
		scan = (ImageButton) findViewById(R.id.buttonScan);
		scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				discovery();
			}
		});
		searching = (ProgressBar) findViewById(R.id.searching);
		// Stays hidden until discovery() shows it.
		searching.setVisibility(View.GONE);
		isSelectedDevice = false;
		
		discovery();
	}
	
    /**
     * Shows the spinner and hides the scan button; any scan still running is cancelled first, so
     * the call always begins a new scan.
     */
    protected void discovery() {
    	scan.setVisibility(View.GONE);
    	foundAdapter.notifyDataSetChanged();
		
    	searching.setVisibility(View.VISIBLE);
    	
    	if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		// Request discover from BluetoothAdapter
		mBtAdapter.startDiscovery();
	}

	// The BroadcastReceiver that listens for discovered devices and
    // restarts discovery when it finishes while no device has been selected
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Skip devices that are already listed
                if (!devices.contains(device)) {
					devices.add(device);
					foundAdapter.notifyDataSetChanged();
				}
            // When discovery is finished
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
            	// Keeps scanning in a loop until the user picks a device.
            	if (!isSelectedDevice) {
            		discovery();
				}
            }
        }
    };
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		// Make sure we're not doing discovery anymore
		this.unregisterReceiver(mReceiver);
		mBtAdapter.cancelDiscovery();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means this screen shows no options menu.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Guards the devices.get(position) call below against an empty list.
		if (!devices.isEmpty()) {
			// Set before cancelDiscovery so that the discovery-finished broadcast caused by
			// cancelling does not start another scan.
			isSelectedDevice = true;
			
			if (mBtAdapter.isDiscovering()) {
    			mBtAdapter.cancelDiscovery();
    		}
			
			// Row positions match list indices because the adapter is built directly on devices.
			String address = devices.get(position).getAddress();
			BluetoothApplication.getInstance().setDevice(address);
			
			IdLoader idLoader = new IdLoader();
			idLoader.execute(address);
		}
	}
    
    /**
     * Runs on the UI thread from onPostExecute; finish() removes this screen from the back stack.
     */
    public void finishedLoad() {
    	Intent i = new Intent(this, ConnectActivity.class); //start the connecting process
		startActivity(i);
		finish();
	}
    
    private class IdLoader extends AsyncTask<String, Void, Void>{

    	IdHolder mIdHolder;
    	
		@Override
		protected Void doInBackground(String... params) {
			if (params != null) {
				String filename = params[0];
				// An address such as 00:11:22:33:44:55 becomes the file id/001122334455.xml under
				// the app's files directory.
				filename = filename.replace(":", "");
				
				File ids = new File(BluetoothApplication.getInstance().getFilesDir().getAbsolutePath()+"/id/"+filename+".xml");
				if (ids.exists()) {
					Serializer s = new Persister();
					try {
						mIdHolder = s.read(IdHolder.class, ids);
					} catch (Exception e) {
						// A file that cannot be parsed is treated like a missing one, and an empty
						// IdHolder is used.
						mIdHolder = new IdHolder();
					}
				} else {
					mIdHolder = new IdHolder();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The holder is published before ConnectActivity starts, so the next screen can read
			// it from the application.
			BluetoothApplication.getInstance().setIdHolder(mIdHolder);
			finishedLoad();
			super.onPostExecute(result);
		}
    	
    }
}
