/*
 * Shows a user's order history as list rows, each built from thirteen parallel text arrays read at
 * the same position. getView inflates a new row, gathers its containers and text views into a
 * holder stored as the row's tag, and copies the date, status, route, stops, stop notes and seat
 * count straight through. It blanks the car number, driver name and driver phone when they hold
 * the literal text "null". Two listeners route taps back to the hosting activity: the driver-phone
 * area to a call handler and the whole row to a selection handler, both keyed by row position. The
 * context passed in must therefore be a MyOrderHistory.
 */
package tms.tw.governmentcase.TainanBus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public class adapterOrder_History extends BaseAdapter {
    private Context CTXT;
    private LayoutInflater myInflater;
    private String stationName;
    /**
     * Adapter-level view fields are reassigned on every getView call, so after binding they point
     * only at the last row built; per-row access goes through the holder in each row's tag.
     */
    ConstraintLayout item,cl_date,cl_path,cl_in,cl_out,cl_num,cl_status,cl_carnum,cl_driverName,cl_driverPhone,cl_in_note,cl_out_note;
    TextView txtDate,txtIn,txtOut,txtNum,txtStatus,txtPath,txtCarNum,txtDriverName,txtDriverPhone,txtInNote,txtOutNote;


    CharSequence[] sqcPathInfo = null,sqcFromStopName = null,sqcFromStopNote = null,sqcToStopName = null,sqcToStopNote = null,sqcSeatCount = null,sqcDateTime = null,sqcDutyStatus = null,sqcCarNum=null,
            sqcDriverName=null,sqcDriverPhoneNo=null,sqcContact=null,sqcContactPhone=null;

    /**
     * Stores the caller's arrays as given, without copying, so changes the caller makes to them
     * show up the next time rows are bound.
     */
    public adapterOrder_History(Context c, CharSequence[] sqcPathInfo, CharSequence[] sqcFromStopName,
                                CharSequence[] sqcFromStopNote , CharSequence[] sqcToStopName, CharSequence[] sqcToStopNote, CharSequence[] sqcSeatCount, CharSequence[] sqcDateTime,
                                CharSequence[] sqcDutyStatus,CharSequence[] sqcCarNum,
                                CharSequence[] sqcDriverName,CharSequence[] sqcDriverPhoneNo,
                                CharSequence[] sqcContact, CharSequence[] sqcContactPhone) {

        CTXT = c;
        myInflater = LayoutInflater.from(c);
        this.sqcPathInfo = sqcPathInfo;
        this.sqcFromStopName = sqcFromStopName;
        this.sqcFromStopNote = sqcFromStopNote;
        this.sqcToStopName = sqcToStopName;
        this.sqcToStopNote = sqcToStopNote;
        this.sqcSeatCount = sqcSeatCount;
        this.sqcDateTime = sqcDateTime;
        this.sqcDutyStatus = sqcDutyStatus;
        this.sqcCarNum = sqcCarNum;
        this.sqcDriverName = sqcDriverName;
        this.sqcDriverPhoneNo = sqcDriverPhoneNo;
        this.sqcContact = sqcContact;
        this.sqcContactPhone = sqcContactPhone;
    }



    @Override
    public int getCount() {
        // Row count comes from the path array; every other array read in getView must be at least
        // this long, or binding the later rows throws.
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

        itemView = myInflater.inflate(R.layout.item_order_history, null);

        // Each lookup is assigned to the adapter field and passed to the holder in one expression.
        // The arguments must pair up with the holder constructor's parameters in order; many share
        // a type, so a swap would still compile and put text into the wrong view.
        lsDataList = new ViewTag_DataList(item=(ConstraintLayout)itemView.findViewById(R.id.item),
                cl_date=(ConstraintLayout)itemView.findViewById(R.id.cl_date),txtDate=(TextView)itemView.findViewById(R.id.txt_date),
                cl_path=(ConstraintLayout)itemView.findViewById(R.id.cl_path),txtPath=(TextView)itemView.findViewById(R.id.txt_path),
                cl_in=(ConstraintLayout)itemView.findViewById(R.id.cl_in),txtIn=(TextView)itemView.findViewById(R.id.txt_in),
                cl_in_note=(ConstraintLayout)itemView.findViewById(R.id.cl_in_note),txtInNote=(TextView)itemView.findViewById(R.id.txt_in_note),
                cl_out=(ConstraintLayout)itemView.findViewById(R.id.cl_out),txtOut=(TextView)itemView.findViewById(R.id.txt_out),
                cl_out_note=(ConstraintLayout)itemView.findViewById(R.id.cl_out_note),txtOutNote=(TextView)itemView.findViewById(R.id.txt_out_note),
                cl_num=(ConstraintLayout)itemView.findViewById(R.id.cl_num),txtNum=(TextView)itemView.findViewById(R.id.txt_num),
                cl_status=(ConstraintLayout)itemView.findViewById(R.id.cl_status),txtStatus=(TextView)itemView.findViewById(R.id.txt_order_status),
                cl_carnum=(ConstraintLayout)itemView.findViewById(R.id.cl_carnum),txtCarNum=(TextView)itemView.findViewById(R.id.txt_carnum),
                cl_driverName=(ConstraintLayout)itemView.findViewById(R.id.cl_driverName),txtDriverName=(TextView)itemView.findViewById(R.id.txt_driverName),
                cl_driverPhone=(ConstraintLayout)itemView.findViewById(R.id.cl_driverPhone),txtDriverPhone=(TextView)itemView.findViewById(R.id.txt_driverPhone)
        );

        // Storing the holder as the tag lets other code reach this row's views through the row
        // itself.
        itemView.setTag(lsDataList);

        lsDataList.txtDate.setText(sqcDateTime[position]);
        lsDataList.txtStatus.setText(sqcDutyStatus[position]);
        lsDataList.txtPath.setText(sqcPathInfo[position]);
        lsDataList.txtIn.setText(sqcFromStopName[position]);
        lsDataList.txtInNote.setText(sqcFromStopNote[position]);
        lsDataList.txtOut.setText(sqcToStopName[position]);
        lsDataList.txtOutNote.setText(sqcToStopNote[position]);
        lsDataList.txtNum.setText(sqcSeatCount[position]);

        // the literal text "null" means the value has not been assigned yet
        String strCarNum = "";
        // The check compares text, so an element that is an actual null would throw here; each car
        // number, driver name and driver phone element must be non-null. For example "null"
        // becomes an empty label, while "ABC-123" is shown unchanged.
        if (sqcCarNum[position].toString().equals("null") == false) {
            strCarNum = sqcCarNum[position].toString();
        }
        lsDataList.txtCarNum.setText(strCarNum);

        String strDriverName = "";
        // Same rule as the car number: the literal text "null" is shown as an empty label.
        if (sqcDriverName[position].toString().equals("null") == false) {
            strDriverName = sqcDriverName[position].toString();
        }
        lsDataList.txtDriverName.setText(strDriverName);

        String strDriverPhone = "";
        // Same rule again for the phone number, so the call area shows nothing when the number is
        // still "null".
        if (sqcDriverPhoneNo[position].toString().equals("null") == false) {
            strDriverPhone = sqcDriverPhoneNo[position].toString();
        }

        lsDataList.txtDriverPhone.setText(strDriverPhone);

        // The phone area gets its own listener, separate from the whole-row listener below, so the
        // activity receives distinct call and select events carrying the same position.
        lsDataList.cl_driverPhone.setOnClickListener(new btnClick_call(CTXT, position));
        lsDataList.item.setOnClickListener(new btnClick_selectID(CTXT, position));

        return itemView;
    }

    /**
     * Holds one row's views so they travel with that row through its tag; unlike the adapter-level
     * fields, these stay fixed for the row.
     */
    class ViewTag_DataList {
        ConstraintLayout item,cl_date,cl_path,cl_in,cl_out,cl_num,cl_status,cl_carnum,cl_driverName,cl_driverPhone,cl_in_note,cl_out_note;
        TextView txtDate,txtIn,txtOut,txtNum,txtStatus,txtPath,txtCarNum,txtDriverName,txtDriverPhone,txtInNote,txtOutNote;

        public ViewTag_DataList(ConstraintLayout item, ConstraintLayout cl_date,TextView txtDate,ConstraintLayout cl_path,TextView txtPath,
                                ConstraintLayout cl_in,TextView txtIn,ConstraintLayout cl_in_note,TextView txtInNote,ConstraintLayout cl_out,TextView txtOut,ConstraintLayout cl_out_note,TextView txtOutNote,ConstraintLayout cl_num,TextView txtNum,
                                ConstraintLayout cl_status,TextView txtStatus,ConstraintLayout cl_carnum,TextView txtCarNum,ConstraintLayout cl_driverName,
                                TextView txtDriverName,ConstraintLayout cl_driverPhone,TextView txtDriverPhone
                                ) {
            this.item = item;
            this.cl_date=cl_date;this.txtDate=txtDate;
            this.cl_path=cl_path;this.txtPath=txtPath;
            this.cl_in=cl_in;this.txtIn=txtIn;
            this.cl_in_note=cl_in_note;this.txtInNote=txtInNote;
            this.cl_out=cl_out;this.txtOut=txtOut;
            this.cl_out_note=cl_out_note;this.txtOutNote=txtOutNote;
            this.cl_num=cl_num;this.txtNum=txtNum;
            this.cl_status=cl_status;this.txtStatus=txtStatus;
            this.cl_carnum=cl_carnum;this.txtCarNum=txtCarNum;
            this.cl_driverName=cl_driverName;this.txtDriverName=txtDriverName;
            this.cl_driverPhone=cl_driverPhone;this.txtDriverPhone=txtDriverPhone;

        }
    }

    /**
     * The cast runs in the constructor, which getView calls, so a context that is not a
     * MyOrderHistory throws ClassCastException while the row is being bound, not on tap.
     */
    class btnClick_call implements View.OnClickListener {
        private MyOrderHistory activity;
        private int position;

        btnClick_call(Context context, int position) {
            this.activity = (MyOrderHistory) context;
            this.position = position;
        }

        public void onClick(View v) {
            activity.onBtnClick_callDriver(position);
        }
    }

    /**
     * Same pattern as the call listener, forwarding the stored position to onBtnClick_selectID.
     */
    class btnClick_selectID implements View.OnClickListener {
        private MyOrderHistory activity;
        private int position;

        btnClick_selectID(Context context, int position) {
            this.activity = (MyOrderHistory) context;
            this.position = position;
        }

        public void onClick(View v) {
            activity.onBtnClick_selectID(position);
        }
    }
}
