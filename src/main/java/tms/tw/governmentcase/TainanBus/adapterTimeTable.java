/*
 * Shows a timetable for the RealTimeRoute screen as a plain list of text rows, one row per array
 * entry. Each getView call inflates a fresh row, tags it with a holder for its TextView and sets
 * the text at the same index.
 */
package tms.tw.governmentcase.TainanBus;

import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class adapterTimeTable extends BaseAdapter{

	TextView txtInfo;

	CharSequence[] sqcInfo=null;
	private String info;
	private LayoutInflater myInflater;
	private RealTimeRoute CTXT;

	public adapterTimeTable(RealTimeRoute context, CharSequence[] infoList) {
		CTXT = context;
		myInflater = LayoutInflater.from(context);
		this.sqcInfo = infoList;
	}
	/**
	 * The row count equals the array length; getItem returns the position, not the entry.
	 */
	public int getCount() {return sqcInfo.length; }
	public Object getItem(int position) {return position; }
	public long getItemId(int position) {return position;}

	public View getView(final int position, View convertView, ViewGroup parent) {

		Display display = CTXT.getWindowManager().getDefaultDisplay();
		int wwidth = display.getWidth(); 
		int wheight = display.getHeight();

    	// A new row is inflated on every call, so the convertView passed in is never reused.
    	convertView = myInflater.inflate(R.layout.item_timetable, null);

		txtInfo = ((TextView)convertView.findViewById(R.id.txtInfo));

		ViewTag_ControlList controllt = new ViewTag_ControlList(txtInfo);
		convertView.setTag(controllt);

		// The text comes straight from the array index: position 0 shows the first timetable
		// entry.
		txtInfo.setText(sqcInfo[position]);

		return convertView;
	}

	class ViewTag_ControlList
	{
		TextView txtInfo;

		public ViewTag_ControlList(TextView txtInfo) {
			super();
			this.txtInfo = txtInfo;
		}
	}

	class btnClick_stationID implements View.OnClickListener {
		private int position;
		private RealTimeRoute activity;

		btnClick_stationID(RealTimeRoute act, int position) {
			activity = act;
			this.position = position;
		} 

		public void onClick(View view) {
			activity.onBtnClick_stationID(position);
		}
	}
}
