/*
 * Feeds an array of station names into a list view, one card per name, and sends a tap on a card
 * back to the owning RealTimeRoute screen with that card's index. Each getView call inflates a new
 * card rather than reusing convertView, fills its text from the array at the same index, and
 * attaches a listener that remembers that index.
 */
package tms.tw.governmentcase.TainanBus;

import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class adapterStation extends BaseAdapter{

	LinearLayout llStation;
	TextView txtStation;
	CharSequence[] sqcStation=null;
	private String stationName;
	private LayoutInflater myInflater;
	private RealTimeRoute CTXT;

	public adapterStation(RealTimeRoute context, CharSequence[] station) {
		CTXT = context;
		myInflater = LayoutInflater.from(context);
		this.sqcStation = station;
	}
	/**
	 * The count is the array length, so a null array given to the constructor fails here; getItem
	 * and getItemId both return the position itself rather than the entry.
	 */
	public int getCount() {return sqcStation.length; }
	public Object getItem(int position) {return position; }
	public long getItemId(int position) {return position;}

	public View getView(final int position, View convertView, ViewGroup parent) {

		Display display = CTXT.getWindowManager().getDefaultDisplay();
		int wwidth = display.getWidth(); 
		int wheight = display.getHeight();

    	convertView = myInflater.inflate(R.layout.card_station, null);

		llStation = ((LinearLayout)convertView.findViewById(R.id.llStation));
		txtStation = ((TextView)convertView.findViewById(R.id.txtStation));

		ViewTag_StationList controllt = new ViewTag_StationList(llStation, txtStation);
		convertView.setTag(controllt);
		// The listener captures position at bind time, so tapping the third card passes 2 to
		// RealTimeRoute.onBtnClick_stationID.
		controllt.llStation.setOnClickListener(new btnClick_stationID(CTXT, position));

		txtStation.setText(sqcStation[position]);

		return convertView;
	}

	class ViewTag_StationList
	{
		LinearLayout llStation;
		TextView txtStation;

		public ViewTag_StationList( LinearLayout llStatipn, TextView txtStation) {
			super();
			this.llStation = llStatipn;
			this.txtStation = txtStation;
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
