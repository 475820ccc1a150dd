/*
 * Binds each Setting to a row holding its name, its readable value and a seven-segment display of
 * its segment text. Advanced settings light the second and third points of the display; other
 * settings light none. Rows are recycled through a ViewHolder stored in the view's tag.
 */
package it.zenralor.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.zenralor.app.R;
import it.zenralor.app.settings.Setting;
import it.zenralor.app.views.SevenSegmentGroupView;

import java.util.ArrayList;

public class SettingAdapter extends BaseAdapter {
	Context mContext;
	ArrayList<Setting> data;

	public SettingAdapter(Context context, ArrayList<Setting> list) {
		mContext = context;
		data = list;
	}

	@Override
	public int getCount() {
		// There is no placeholder row here: an empty list shows nothing, and the list must not be
		// null.
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder vh;

		if (v == null) {
			v = ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.setting, null, false);
			vh = new ViewHolder();
			vh.name = (TextView) v.findViewById(R.id.text1);
			vh.value = (TextView) v.findViewById(R.id.text2);
			vh.ssgw = (SevenSegmentGroupView) v
					.findViewById(R.id.SevenSegmentGroupView1);
			v.setTag(vh);
		} else {
			vh = (ViewHolder) v.getTag();
		}
		vh.name.setText(data.get(position).getName());
		vh.value.setText(data.get(position).getReadableValue());
		String chars = data.get(position).getSegmentText();
		// The segment display is redrawn only when its text differs from what the view already
		// shows, including text left over from the row's previous setting.
		if (!chars.equals(vh.ssgw.getString())) {
			vh.ssgw.showString(data.get(position).getSegmentText());
		}
		// The points are set on every bind, so a recycled row never keeps the points of an earlier
		// advanced setting.
		if (data.get(position).isAdvanced()) {
			vh.ssgw.setPoints(false, true, true);
		} else {
			vh.ssgw.setPoints(false, false, false);
		}

		return v;
	}

	static class ViewHolder {
		TextView name;
		TextView value;
		SevenSegmentGroupView ssgw;
	}
}
