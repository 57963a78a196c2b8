/*
 * Supplies one row per station entry to a list shown by RealTimeRoute, each row showing an area
 * name above its station text. getView inflates item_controlarea on every call and fills it from
 * the two arrays at the same index. When MainModule.language is not "cht", the area line is hidden
 * and only the stations show. The nested listener forwards a click, with its row position, to the
 * activity's onBtnClick_stationID.
 */
package tms.tw.governmentcase.TainanBus;

import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class adapterControlArea extends BaseAdapter
{
    private String stationName;
    CharSequence[] sqcAreaName = null;
    CharSequence[] sqcStations = null;
    private RealTimeRoute CTXT;
	private LayoutInflater myInflater;
	
	LinearLayout llAreaName;
	TextView txtAreaName;
	
	LinearLayout llStations;
	TextView txtStations;
	
	public adapterControlArea(RealTimeRoute context, CharSequence[] AreaName,CharSequence[] Stations) {
        CTXT = context;
        myInflater = LayoutInflater.from(context);
        sqcAreaName               = AreaName;
        sqcStations               = Stations;
	}
	
	@Override
	public int getCount() {
		// The row count comes from the stations array alone, so with language "cht" the area array
		// needs at least as many entries, or getView throws for the extra rows.
		return sqcStations.length;
	}
	@Override
	public Object getItem(int position) {
		// The item is just its position; callers look up data in the arrays themselves.
		return position;
	}
	@Override
	public long getItemId(int position) {
        return position;
	}
        
    /**
     * Holds the four views of one row and is attached to that row as its tag.
     */
    class ViewTag_ControlList {
		  LinearLayout llAreaName;
		  TextView     txtAreaName;
		  LinearLayout llStations;
		  TextView     txtStations;
		  
		  public ViewTag_ControlList(LinearLayout  msg_llAreaName ,
				  					 TextView      msg_txtAreaName ,
				  					 LinearLayout  msg_llStations  ,
				  					 TextView      msg_txtStations ){
	
			  this.llAreaName   = msg_llAreaName;
  		      this.txtAreaName  = msg_txtAreaName;
			  this.llStations   = msg_llStations;
			  this.txtStations  = msg_txtStations;
		  }
	}
	
	/**
	 * Stores the row position at construction so that each click reports its own row.
	 */
	class btnClick_stationID implements View.OnClickListener {
        private RealTimeRoute activity;
        private int position;

        btnClick_stationID(RealTimeRoute activity, int msg_position)
        {
            this.activity = activity;
            this.position = msg_position;
        }
        @Override
        public void onClick(View v) {
            activity.onBtnClick_stationID(position);
        }
    };
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Display display = CTXT.getWindowManager().getDefaultDisplay(); 
		final int window_width  = display.getWidth();
		final int window_height = display.getHeight();
			
		ViewTag_ControlList viewtag = null;
		
		// A new row is inflated on each call and the passed convertView is overwritten, so no row
		// is recycled.
		convertView = myInflater.inflate(R.layout.item_controlarea, null);
		// The assignments inside the arguments also store this row's views in the adapter's
		// fields, which the branch below then uses.
		viewtag = new ViewTag_ControlList(llAreaName  = (LinearLayout)convertView.findViewById(R.id.llAreaName) ,
				 						  txtAreaName = (TextView)convertView.findViewById(R.id.txtAreaName),
				 						  llStations  = (LinearLayout)convertView.findViewById(R.id.llStations),
				 						  txtStations = (TextView)convertView.findViewById(R.id.txtStations));
		convertView.setTag(viewtag);
		
		// Example: with language "en", the row hides llAreaName and shows only
		// sqcStations[position].
		if (MainModule.language.equals("cht")) {
			txtAreaName.setText(sqcAreaName[position]);
			txtStations.setText(sqcStations[position]);
		}else {
			llAreaName.setVisibility(View.GONE);
			txtStations.setText(sqcStations[position]);
		}
		
		
		return convertView;
	}
}
