/*
 * Shows saved favorite trips as list rows built from parallel text arrays read at the same row
 * position. getView inflates the favorite layout, gathers its views into a holder kept as the
 * row's tag, hides the date and status sections, and fills the route, stops, seat count, reserve
 * time and stop notes. The page identifier set at construction decides which activity type the
 * row-tap listener casts the context to and which one it calls back. The context must match that
 * identifier.
 */
package tms.tw.governmentcase.TainanBus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public class adapterOrder_MyFavorite extends BaseAdapter {

    // the same layout serves the history list (1) and the favorite list (2)
    private int pageID;

    private Context CTXT;
    private LayoutInflater myInflater;
    private String stationName;
    /**
     * Adapter-level view fields are overwritten by each getView call and so reflect only the last
     * row built; the tag holder keeps each row's own views.
     */
    ConstraintLayout item,cl_date,cl_path,cl_in,cl_out,cl_num,cl_status,cl_time,cl_in_note,cl_out_note;
    TextView txtDate,txtIn,txtOut,txtNum,txtStatus,txtTime,txtPath,txtInNote,txtOutNote;


    CharSequence[] sqcPathInfo = null,sqcFromStopName = null,sqcToStopName = null,sqcSeatCount = null,sqcReserveTime = null,sqcFromStopNote = null,sqcToStopNote = null,sqcContact=null,sqcContactPhone=null;

    /**
     * nPageID must be 1 when the context is a MyOrderHistory and 2 when it is a MyOrderFavorite,
     * matching the casts in the row listener.
     */
    public adapterOrder_MyFavorite(Context c, int nPageID, CharSequence[] sqcPathInfo, CharSequence[] sqcFromStopName, CharSequence[] sqcToStopName, CharSequence[] sqcSeatCount,
                                   CharSequence[] sqcReserveTime, CharSequence[] sqcFromStopNote, CharSequence[] sqcToStopNote,
                                   CharSequence[] sqcContact, CharSequence[] sqcContactPhone) {

        CTXT = c;

        myInflater = LayoutInflater.from(c);

        this.pageID = nPageID;
        this.sqcPathInfo = sqcPathInfo;
        this.sqcFromStopName = sqcFromStopName;
        this.sqcToStopName = sqcToStopName;
        this.sqcSeatCount = sqcSeatCount;
        this.sqcReserveTime = sqcReserveTime;

        this.sqcFromStopNote = sqcFromStopNote;
        this.sqcToStopNote = sqcToStopNote;

        this.sqcContact = sqcContact;
        this.sqcContactPhone = sqcContactPhone;
    }

    @Override
    public int getCount() {
        // Row count comes from the path array; every other array read in getView must cover the
        // same indices.
        return sqcPathInfo.length;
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

        ViewTag_DataList lsDataList;

        itemView = myInflater.inflate(R.layout.item_order_myfavorite, null);

        // The arguments must pair up with the holder constructor's parameters in order; many share
        // a type, so a swap would still compile and fill the wrong view.
        lsDataList = new ViewTag_DataList(item=(ConstraintLayout)itemView.findViewById(R.id.item),
                cl_date=(ConstraintLayout)itemView.findViewById(R.id.cl_date),txtDate=(TextView)itemView.findViewById(R.id.txt_date),
                cl_path=(ConstraintLayout)itemView.findViewById(R.id.cl_path),txtPath=(TextView)itemView.findViewById(R.id.txt_path),
                cl_in=(ConstraintLayout)itemView.findViewById(R.id.cl_in),txtIn=(TextView)itemView.findViewById(R.id.txt_in),
                cl_out=(ConstraintLayout)itemView.findViewById(R.id.cl_out),txtOut=(TextView)itemView.findViewById(R.id.txt_out),
                cl_num=(ConstraintLayout)itemView.findViewById(R.id.cl_num),txtNum=(TextView)itemView.findViewById(R.id.txt_num),
                cl_status=(ConstraintLayout)itemView.findViewById(R.id.cl_status),txtStatus=(TextView)itemView.findViewById(R.id.txt_order_status),
                cl_time=(ConstraintLayout)itemView.findViewById(R.id.cl_time),txtTime=(TextView)itemView.findViewById(R.id.txt_time),
                cl_in_note=(ConstraintLayout)itemView.findViewById(R.id.cl_in_note),txtInNote=(TextView)itemView.findViewById(R.id.txt_in_note),
                cl_out_note=(ConstraintLayout)itemView.findViewById(R.id.cl_out_note),txtOutNote=(TextView)itemView.findViewById(R.id.txt_out_note)

        );

        itemView.setTag(lsDataList);

        // favorites have no date or order status
        lsDataList.cl_date.setVisibility(View.GONE);
        // The date and status text views are still looked up and kept in the holder but are never
        // filled here.
        lsDataList.cl_status.setVisibility(View.GONE);

        // Unlike the history list, these values are shown as given, with no replacement of literal
        // "null" text.
        lsDataList.txtPath.setText(sqcPathInfo[position]);
        lsDataList.txtIn.setText(sqcFromStopName[position]);
        lsDataList.txtOut.setText(sqcToStopName[position]);
        lsDataList.txtNum.setText(sqcSeatCount[position]);
        lsDataList.txtTime.setText(sqcReserveTime[position]);
        lsDataList.txtInNote.setText(sqcFromStopNote[position]);
        lsDataList.txtOutNote.setText(sqcToStopNote[position]);

        // The listener is built with this row's position and resolves its target activity from
        // pageID at that moment.
        lsDataList.item.setOnClickListener(new adapterOrder_MyFavorite.btnClick_selectID(CTXT, position));

        return itemView;
    }

    class ViewTag_DataList {
        ConstraintLayout item,cl_date,cl_path,cl_in,cl_out,cl_num,cl_status,cl_time,cl_in_note,cl_out_note;
        TextView txtDate,txtIn,txtOut,txtNum,txtStatus,txtTime,txtPath,txtInNote,txtOutNote;

        public ViewTag_DataList(ConstraintLayout item, ConstraintLayout cl_date,TextView txtDate,ConstraintLayout cl_path,TextView txtPath,
                                ConstraintLayout cl_in,TextView txtIn,ConstraintLayout cl_out,TextView txtOut,ConstraintLayout cl_num,TextView txtNum,
                                ConstraintLayout cl_status,TextView tctStatus,ConstraintLayout cl_time,TextView txtTime,
                                ConstraintLayout cl_in_note,TextView txtInNote,ConstraintLayout cl_out_note,TextView txtOutNote
                                ) {
            this.item = item;
            this.cl_date=cl_date;this.txtDate=txtDate;
            this.cl_path=cl_path;this.txtPath=txtPath;
            this.cl_in=cl_in;this.txtIn=txtIn;
            this.cl_out=cl_out;this.txtOut=txtOut;
            this.cl_num=cl_num;this.txtNum=txtNum;
            this.cl_status=cl_status;this.txtStatus=tctStatus;
            this.cl_time=cl_time;this.txtTime=txtTime;
            this.cl_in_note=cl_in_note;this.txtInNote=txtInNote;
            this.cl_out_note=cl_out_note;this.txtOutNote=txtOutNote;
        }
    }

    /**
     * With pageID 1 only activity1 is set and with 2 only activity2, so onClick calls the one that
     * was assigned; for any other pageID neither is set and a tap does nothing. A context of the
     * wrong type for the given pageID throws ClassCastException while the row is being bound.
     */
    class btnClick_selectID implements View.OnClickListener {
        private int position;
        private MyOrderHistory activity1;
        private MyOrderFavorite activity2;

        btnClick_selectID(Context context, int position) {
            if (pageID == 1)
                this.activity1 = (MyOrderHistory) context;
            else if (pageID == 2)
                this.activity2 = (MyOrderFavorite) context;

            this.position = position;
        }

        public void onClick(View v) {
            if (pageID == 1)
                activity1.onBtnClick_selectID(position);
            else if (pageID == 2)
                activity2.onBtnClick_selectID(position);
        }
    }

}
