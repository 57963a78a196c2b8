/*
 * A RecyclerView adapter that shows each BillboardData row's time and title, with pinned rows
 * drawn in a different style. It keeps its own copy of the list, filled by the constructor and
 * replaced by updateAll. Each view holder remembers the position it last bound. On click, it logs
 * a Firebase event and passes that row's title and URL to the registered listener.
 */
package tms.tw.governmentcase.TainanBus;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tms.tw.utils.firebase.FireBase;

public class BillboardAdapter extends RecyclerView.Adapter<BillboardAdapter.BillboardViewHolder> {

    /**
     * A private copy, so changes to the caller's list show only after updateAll; updateAll does
     * not notify, so the caller must redraw.
     */
    private ArrayList<BillboardData> mList = new ArrayList<>();
    private OnItemClickListener mListener;

    BillboardAdapter(List<BillboardData> list) {
        mList.addAll(list);
    }

    @Override
    public BillboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_content_billboard,
                parent, false);
        BillboardViewHolder viewHolder = new BillboardViewHolder(rootView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BillboardViewHolder holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    void updateAll(List<BillboardData> list) {
        mList.clear();
        mList.addAll(list);
    }

    void setOnItemClickerListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * The id equals the position, so a row's stable id follows its place in the list, not its
     * content.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    class BillboardViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set in bindView and read by the click listener, so a click reports the item last bound
         * to this recycled holder.
         */
        private int mPosition;

        /**
         * Captured once from the freshly inflated title view, so bindView can restore the original
         * look on a holder that previously showed a pinned row.
         */
        private final Typeface mDefaultTypeface;
        private final ColorStateList mDefaultColors;

        BillboardViewHolder(View itemView) {
            super(itemView);
            mDefaultTypeface = ((TextView) itemView.findViewById(R.id.tv_title)).getTypeface();
            mDefaultColors = ((TextView) itemView.findViewById(R.id.tv_title)).getTextColors();

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event is logged on every click, even when no listener is set.
                    FireBase.logEvent(true, FireBase.News_NewsList);
                    if (mListener != null) {
                        mListener.onItemClick(mList.get(mPosition).getTitle(), mList.get(mPosition).getUrl());
                    }
                }
            });
        }

        void bindView(int position) {
            mPosition = position;

            ((TextView) itemView.findViewById(R.id.tv_time)).setText(mList.get(position).getTime());
            ((TextView) itemView.findViewById(R.id.tv_title)).setText(mList.get(position).getTitle());

            // A nonzero TOP_ORDER marks a pinned row, shown in bold red. Normal rows get the
            // layout's original style back.
            if (mList.get(mPosition).getTopOrder() != 0) {
                ((TextView) itemView.findViewById(R.id.tv_title)).setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                ((TextView) itemView.findViewById(R.id.tv_title)).setTextColor(Color.rgb(230, 0, 0));
            } else {
                ((TextView) itemView.findViewById(R.id.tv_title)).setTypeface(mDefaultTypeface);
                ((TextView) itemView.findViewById(R.id.tv_title)).setTextColor(mDefaultColors);
            }
        }
    }

    /**
     * Implemented by the hosting screen to receive the title and URL of a clicked row.
     */
    interface OnItemClickListener {

        void onItemClick(String title, String url);
    }
}
