/*
 * Builds the same card-per-station list for either a history screen or a favorites screen, chosen
 * by id_2. An id_2 of 1 casts the context to MyOrderHistory and 2 casts it to MyOrderFavorite.
 * That single value then decides which activity supplies the display and which one receives taps.
 * The context passed in must match id_2, or the cast throws ClassCastException.
 */
package tms.tw.governmentcase.TainanBus;

import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class adapterStations extends BaseAdapter{

	LinearLayout llStation;
	TextView txtStation;
	CharSequence[] sqcStation=null;
	private String stationName;
	private LayoutInflater myInflater;

	private MyOrderHistory CTXT1;
	private MyOrderFavorite CTXT2;
	private int id_2;

	/**
	 * id_2 must be 1 or 2: with any other value both activity fields stay null, and getView has no
	 * activity to take the display from.
	 */
	public adapterStations(Context context, int id_2, CharSequence[] subroute) {
		if(id_2==1) CTXT1 = (MyOrderHistory) context;
		else if(id_2==2) CTXT2 = (MyOrderFavorite) context;

		myInflater = LayoutInflater.from(context);
		this.sqcStation = subroute;
		this.id_2 = id_2;
	}
	public int getCount() {return sqcStation.length; }
	public Object getItem(int position) {return position; }
	public long getItemId(int position) {return position;}

	public View getView(final int position, View convertView, ViewGroup parent) {

		Display display = null;
		if(id_2==1) display = CTXT1.getWindowManager().getDefaultDisplay(); 
		else if(id_2==2) display = CTXT2.getWindowManager().getDefaultDisplay(); 
		int wwidth = display.getWidth(); 
		int wheight = display.getHeight();

    	convertView = myInflater.inflate(R.layout.card_station, null);

		llStation = ((LinearLayout)convertView.findViewById(R.id.llStation));
		txtStation = ((TextView)convertView.findViewById(R.id.txtStation));

		ViewTag_StationList controllt = new ViewTag_StationList(llStation, txtStation);
		convertView.setTag(controllt);
		// The branch repeats the constructor's choice, so the listener gets the same activity
		// whose display was read above.
		if(id_2==1) controllt.llStation.setOnClickListener(new btnClick_stationID(CTXT1, position));
		else if(id_2==2) controllt.llStation.setOnClickListener(new btnClick_stationID(CTXT2, position));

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
		private MyOrderHistory activity1;
		private MyOrderFavorite activity2;

		/**
		 * The inner listener checks the outer id_2 again, so act must be the activity matching it;
		 * onClick forwards the captured position to that activity's onBtnClick_stationID.
		 */
		btnClick_stationID(Context act, int position) {

			if(id_2==1) activity1 = (MyOrderHistory) act;
			else if(id_2==2) activity2 = (MyOrderFavorite) act;
			this.position = position;
		} 

		public void onClick(View view) {
			if(id_2==1) activity1.onBtnClick_stationID(position);
			else if(id_2==2) activity2.onBtnClick_stationID(position);
		}
	}
}
