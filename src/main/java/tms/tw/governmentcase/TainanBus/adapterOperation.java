/*
 * Binds three parallel text arrays (date, info, link) to rows of a list in a RealTimeRoute screen,
 * one row per index. getView inflates a new row, fills the date and info text, and shows a
 * read-more label only when the link text contains an http or https scheme. It also wires the row
 * container to call back into the activity with the row index. The arrays are read at the same
 * index, so each must be at least as long as the info array that sets the count.
 */
package tms.tw.governmentcase.TainanBus;

import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class adapterOperation extends BaseAdapter {

    private RealTimeRoute CTXT;
    private LayoutInflater myInflater;
    /**
     * These adapter-level view fields are reassigned on every getView call, so after binding they
     * refer only to the most recently built row.
     */
    LinearLayout llItem;
    TextView txtDate,txtInfo,txtReadMore;

    CharSequence[] sqcDate = null,sqcInfo = null,sqcURL=null;

    public adapterOperation(RealTimeRoute realTimeRoute, CharSequence[] sqcDate, CharSequence[] sqcInfo,CharSequence[] sqcURL) {
        CTXT=realTimeRoute;
        myInflater = LayoutInflater.from(realTimeRoute);
        this.sqcDate = sqcDate;
        this.sqcInfo = sqcInfo;
        this.sqcURL = sqcURL;
    }

    @Override
    public int getCount() {
        // The info array alone decides the row count; a shorter date or link array makes getView
        // throw for the trailing positions.
        return sqcInfo.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed as an Integer, rather than the row's data, so callers
        // read the arrays directly by index.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View itemView;

        Display display = CTXT.getWindowManager().getDefaultDisplay();
        int width=display.getWidth();
        int height=display.getHeight();

        itemView = myInflater.inflate(R.layout.item_operation, null);

        llItem = (LinearLayout) itemView.findViewById(R.id.llinfo);
        txtDate = (TextView)  itemView.findViewById(R.id.txtDate);
        txtInfo = (TextView)  itemView.findViewById(R.id.txtInfo);
        txtReadMore = (TextView)  itemView.findViewById(R.id.txtReadMore);

        ViewTag_ControlList lsControlList = new ViewTag_ControlList(llItem,txtInfo,txtDate,txtReadMore);

        itemView.setTag(lsControlList);
        // The listener captures this row's position when the row is built, so a tap reports that
        // index.
        lsControlList.llItem.setOnClickListener(new itemClick_OperationInfo(CTXT,position));

        txtDate.setText(sqcDate[position]);
        txtInfo.setText(sqcInfo[position]);

        // "read more" is shown only when the item carries a web link
        String strURL = sqcURL[position].toString();
        if ((!TextUtils.isEmpty(strURL)) && (strURL.contains("http://")||strURL.contains("https://")))
            txtReadMore.setVisibility(View.VISIBLE);
        else
            txtReadMore.setVisibility(View.GONE);
        return itemView;

    }

    class ViewTag_ControlList {
        LinearLayout llItem;
        TextView txtDate,txtInfo,txtReadMore;

        public ViewTag_ControlList(LinearLayout llItem, TextView txtDate,TextView txtInfo,TextView txtReadMore) {
            this.llItem = llItem;
            this.txtDate = txtDate;
            this.txtInfo = txtInfo;
            this.txtReadMore = txtReadMore;
        }
    }

    /**
     * Holds the activity and one index, so each row gets its own listener instance that forwards
     * the stored index on tap.
     */
    class itemClick_OperationInfo implements View.OnClickListener{
        private RealTimeRoute activity;
        private int Position;

        itemClick_OperationInfo(RealTimeRoute activity,int Position){
            this.activity = activity;
            this.Position = Position;
        }

        public void onClick(View v){
            activity.onItemClick_OperationInfo(Position);
        }
    }

}
