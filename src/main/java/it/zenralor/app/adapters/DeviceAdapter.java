/*
 * Feeds a list view with Bluetooth devices, one row per device showing its name and address on two
 * lines, plus a paired marker when the device is bonded. With a null or empty list, the adapter
 * reports one placeholder row that says there are no devices.
 */
package it.zenralor.app.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.zenralor.app.R;

import java.util.ArrayList;

public class DeviceAdapter extends BaseAdapter {

	Context mContext;
	ArrayList<BluetoothDevice> mDevices;
	LayoutInflater li;

	public DeviceAdapter(Context context, ArrayList<BluetoothDevice> devices) {
		mContext = context;
		mDevices = devices;
		li = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Returns 1 for a null or empty list so that getView still produces the placeholder row.
		return (mDevices != null && mDevices.size() > 0) ? mDevices.size() : 1;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for the placeholder row, because there is no device behind it.
		return (mDevices != null && position < mDevices.size()) ? mDevices
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored.
		View v = li.inflate(R.layout.btdevice, null);
		TextView textdevice = (TextView) v.findViewById(R.id.devicetext);
		ImageView paired = (ImageView) v.findViewById(R.id.paired);

		if (mDevices != null && mDevices.size() > 0) {
			BluetoothDevice btd = mDevices.get(position);
			textdevice.setText(btd.getName() + "\n" + btd.getAddress());
			// The marker is hidden rather than removed, so it keeps its space in the layout.
			paired.setVisibility((btd.getBondState() == BluetoothDevice.BOND_BONDED) ? View.VISIBLE
					: View.INVISIBLE);

		} else {
			textdevice.setText(R.string.text_no_device);
			paired.setVisibility(View.INVISIBLE);
		}

		return v;
	}

}
