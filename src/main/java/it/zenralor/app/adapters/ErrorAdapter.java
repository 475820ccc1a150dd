/*
 * Shows control-unit errors newest first by reversing the given list at construction. Each row
 * shows its 1-based position, a formatted timestamp and a description built by the application's
 * control unit from the error's code. An empty list yields one row reading "no errors". Rows are
 * recycled through a ViewHolder kept in the view's tag.
 */
package it.zenralor.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.zenralor.app.BluetoothApplication;
import it.zenralor.app.R;
import it.zenralor.app.errors.CuError;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class ErrorAdapter extends BaseAdapter {
	private LayoutInflater li;
	private ArrayList<CuError> errorlist;

	public ErrorAdapter(ArrayList<CuError> errors, Context context) {
		if (context == null)
			throw new IllegalArgumentException();

		errorlist = errors;
		// Collections.reverse works in place on the caller's list, which errorlist refers to, so
		// the caller sees the reversed order too.
		Collections.reverse(errors);
		li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// One placeholder row when there are no errors.
		return (errorlist.size() != 0) ? errorlist.size() : 1;
	}

	@Override
	public Object getItem(int position) {
		return errorlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder vh;
		// Only a newly inflated row looks up its three TextViews; recycled rows take them from the
		// tag.
		if (v == null) {
			v = li.inflate(R.layout.error_item, null);
			vh = new ViewHolder();
			vh.errorno = (TextView) v.findViewById(R.id.texterrno);
			vh.time = (TextView) v.findViewById(R.id.texttime);
			vh.errordesc = (TextView) v.findViewById(R.id.texterrdesc);
			v.setTag(vh);
		} else {
			vh = ((ViewHolder) v.getTag());
		}
		if (errorlist.size() != 0) {
			// Numbering follows display order, so after the reversal #1 is the last element of the
			// original list.
			vh.errorno.setText("#" + (position + 1));
			// A timestamp of 0 is shown as an empty time instead of being formatted.
			if (errorlist.get(position).getTimestamp() != 0) {
				Date date = new Date(errorlist.get(position).getTimestamp());
				vh.time.setText(DateFormat.getDateTimeInstance().format(date));
			} else {
				vh.time.setText("");
			}
			String errorsl = BluetoothApplication.getInstance()
					.getControlUnit().getErrorsString(
							errorlist.get(position).getError());

			vh.errordesc.setText(errorsl);
		} else {
			vh.errorno.setText("");
			vh.time.setText("");
			vh.errordesc.setText(R.string.text_no_errors);
		}
		return v;
	}

	static class ViewHolder {
		TextView errorno, time, errordesc;
	}

}
