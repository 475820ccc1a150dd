/*
 * Lists files by name with their last extension removed. When adding is enabled, a "new file" row
 * comes first and display positions from 1 map to file index position-1. With a null or empty list
 * there is exactly one row: it reads "new file" if adding is enabled and "no files" otherwise.
 */
package it.zenralor.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.zenralor.app.R;

import java.io.File;
import java.util.ArrayList;

public class FileAdapter extends BaseAdapter {
	private Context mContext;
	private boolean addEnabled;
	private ArrayList<File> mFiles;
	private LayoutInflater li;

	public FileAdapter(Context ctx, ArrayList<File> files, boolean addNewEnabled) {
		if (ctx == null)
			throw new IllegalArgumentException();
		mContext = ctx;
		addEnabled = addNewEnabled;
		mFiles = files;
		li = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// For example, 3 files with adding enabled give 4 rows. A null or empty list gives 1 row
		// whatever the flag.
		int count = 1;
		if (mFiles != null && mFiles.size() > 0) {
			count = mFiles.size();
			if (addEnabled)
				count++;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		Object o = null;
		// The "new file" row and the empty-list row have no file behind them, so null is returned
		// for them.
		if ((addEnabled && position == 0) || mFiles == null || mFiles.isEmpty())
			;
		else {
			// Shifts past the "new file" row: with adding enabled, position 2 is file index 1.
			if (addEnabled)
				position--;
			o = mFiles.get(position);
		}

		return o;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv;
		if (convertView == null)
			tv = (TextView) li.inflate(android.R.layout.simple_list_item_1,
					null);
		else {
			tv = (TextView) convertView;
		}
		if (addEnabled && position == 0) {
			tv.setText(R.string.text_new_file);
		} else if (mFiles == null || mFiles.size() == 0) {
			if (position == 0) {
				tv.setText(R.string.text_no_files);
			}
		} else {
			if (addEnabled)
				position--;
			String fileName = mFiles.get(position).getName();
			// Cuts at the last dot, so "a.b.txt" shows as "a.b" and ".cfg" shows as an empty
			// string.
			if (fileName.contains(".")) {
				tv.setText(fileName.substring(0, fileName.lastIndexOf('.')));
			} else {
				tv.setText(fileName);
			}
		}
		return tv;
	}
}
