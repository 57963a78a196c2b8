/*
 * Shows one line of text per element of a single array in a RealTimeRoute list. getView inflates a
 * new row, sets its text from the array entry at that position and stores a one-view holder as the
 * row's tag.
 */
package tms.tw.governmentcase.TainanBus;

import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class adapterSmartWaiting extends BaseAdapter {

    private RealTimeRoute CTXT;
    private LayoutInflater myInflater;
    TextView txtInfo;

    CharSequence[] sqcContent = null;

    public adapterSmartWaiting(RealTimeRoute realTimeRoute, CharSequence[] sqcContent) {
        CTXT=realTimeRoute;
        myInflater = LayoutInflater.from(realTimeRoute);
        this.sqcContent = sqcContent;
    }

    @Override
    public int getCount() {
        // The content array's length is the row count, so an empty array yields an empty list.
        return sqcContent.length;
    }

    @Override
    public Object getItem(int position) {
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

        itemView = myInflater.inflate(R.layout.item_smartwaiting, null);

        // The adapter field is reassigned for each row and ends up pointing at the last row built;
        // the holder in the tag keeps this row's own view.
        txtInfo = (TextView)  itemView.findViewById(R.id.txtInfo);
        ViewTag_SmartWaitinglList viewTag_SmartWaitinglList = new ViewTag_SmartWaitinglList(txtInfo);

        itemView.setTag(viewTag_SmartWaitinglList);
        txtInfo.setText(sqcContent[position]);
        return itemView;
    }

    class ViewTag_SmartWaitinglList {
        TextView txtContent;

        public ViewTag_SmartWaitinglList(TextView txtContent) {
            this.txtContent = txtContent;
        }
    }

}
