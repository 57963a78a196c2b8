/*
 * Drives a RecyclerView of public bike stations by joining live availability with station names
 * and distances. The constructor copies two lists: availability records and station records. For
 * each row, onBindViewHolder finds the station record whose id matches the availability id and
 * uses it for the name and distance. It then colors the rent and return counts by service status
 * and count. Taps go through each holder to the OnItemClickListener. Set that listener before
 * holders are created, because each holder keeps the listener it was given when it was made.
 */
package tms.tw.governmentcase.TainanBus;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tms.tw.api.response.GetUbikeInfoByStationIDResponse;
import tms.tw.api.response.GetUbikeStationResponse;
import tms.tw.utils.pLog;

public class adapterUbikeInfos extends RecyclerView.Adapter<adapterUbikeInfos.StationViewHolder>{

	private ArrayList<GetUbikeInfoByStationIDResponse.dataInfo> ubikeStationList;
	private ArrayList<GetUbikeStationResponse.dataInfo.ubikesInfo> ubikeInfo;
	private Context context;
	private OnItemClickListener onItemClickListener;
	
	private int color_green;
	private int color_red;
	private int color_gray;
	private int color_orange;
	private int color_white;
	private int color_black;

	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	public adapterUbikeInfos(Context context, ArrayList<GetUbikeInfoByStationIDResponse.dataInfo> ubikeStationList, ArrayList<GetUbikeStationResponse.dataInfo.ubikesInfo> ubikeInfo) {
		this.context = context;
		// The lists are copied, so later changes to the caller's lists don't change what is shown;
		// there is no update method, so new data needs a new adapter.
		this.ubikeStationList = new ArrayList<GetUbikeInfoByStationIDResponse.dataInfo> (ubikeStationList);
		this.ubikeInfo = new ArrayList<GetUbikeStationResponse.dataInfo.ubikesInfo> (ubikeInfo);

		// Colors are resolved once here so that binding a row needs no resource lookups.
		color_gray = ContextCompat.getColor(context, R.color.ubike_status_nooperation);
		color_red = ContextCompat.getColor(context, R.color.ubike_status_full);
		color_orange = ContextCompat.getColor(context, R.color.ubike_status_nobike);
		color_green = ContextCompat.getColor(context, R.color.ubike_status_rentok);
		color_white = ContextCompat.getColor(context, R.color.white);
		color_black = ContextCompat.getColor(context, R.color.black);
	}

	@Override
	public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_ubike, parent, false);
		return new StationViewHolder(view, onItemClickListener);
	}

	@Override
	public void onBindViewHolder(StationViewHolder holder, int position) {
		GetUbikeInfoByStationIDResponse.dataInfo curr = ubikeStationList.get(position);
		String stationName = "";
		String distance = "";

		// The availability id is turned into a string with String.valueOf before the comparison.
		// The loop never breaks, so if several station records match, the last one wins. With no
		// match, the name and distance stay empty strings.
		for(int i = 0; i < ubikeInfo.size(); i++) {
			if(ubikeInfo.get(i).getId().equals(String.valueOf(curr.getId()))) {
				distance = String.valueOf(ubikeInfo.get(i).getDistance());
				stationName = ubikeInfo.get(i).getName();
				// The raw distance value is placed into the txtdistance string resource, which
				// formats the shown text.
				distance = context.getString(R.string.txtdistance, distance );
			}
		}

		holder.txtStationName.setText(stationName);
		holder.txtUpdateTime.setText(curr.getSrcUtime());
		holder.txtDistance.setText(distance);
		holder.txtRentNum.setText(String.valueOf(curr.getAvailRentBikes()));
		holder.txtReturnNum.setText(String.valueOf(curr.getAvailReturnBikes()));

		pLog.e(false, "TainanBus", " >>>> set ubike [" + position + "] "+ stationName);

		// 更新狀態
		if(curr.getServiceStatus() == 1) { //營運中之單車站
			// The rent badge is tinted from getGeneralBikes, not from the available-rent number
			// shown. Zero gives orange and anything else gives green, with black text in both
			// cases.
			if (curr.getGeneralBikes() == 0) {
				holder.txtRentNum.setTextColor(ColorStateList.valueOf(color_black));
				ViewCompat.setBackgroundTintList(holder.txtRentNum, ColorStateList.valueOf(color_orange));
			} else {
				holder.txtRentNum.setTextColor(ColorStateList.valueOf(color_black));
				ViewCompat.setBackgroundTintList(holder.txtRentNum, ColorStateList.valueOf(color_green));
			}
			// A return count of zero means no free spots: white text on red. Any other count gives
			// black on green.
			if (curr.getAvailReturnBikes() == 0) {
				holder.txtReturnNum.setTextColor(ColorStateList.valueOf(color_white));
				ViewCompat.setBackgroundTintList(holder.txtReturnNum, ColorStateList.valueOf(color_red));
			} else {
				holder.txtReturnNum.setTextColor(ColorStateList.valueOf(color_black));
				ViewCompat.setBackgroundTintList(holder.txtReturnNum, ColorStateList.valueOf(color_green));
			}
		} else { // 停止營運單車站
			// For a station not in service, both counts are overwritten with 0 and shown white on
			// gray, whatever the record holds.
			holder.txtRentNum.setText("0");
			holder.txtReturnNum.setText("0");
			holder.txtRentNum.setTextColor(ColorStateList.valueOf(color_white));
			holder.txtReturnNum.setTextColor(ColorStateList.valueOf(color_white));
			ViewCompat.setBackgroundTintList(holder.txtRentNum, ColorStateList.valueOf(color_gray));
			ViewCompat.setBackgroundTintList(holder.txtReturnNum, ColorStateList.valueOf(color_gray));
		}

		// 更新電動車資訊
		if(curr.getElectricBikes() > 0) {
			// The icon hides with INVISIBLE rather than GONE, so it keeps its space and rows
			// without electric bikes keep the same layout.
			holder.imgElc.setVisibility(View.VISIBLE);
		} else {
			holder.imgElc.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public int getItemCount() {
		return ubikeStationList.size();
	}

	public static class StationViewHolder extends RecyclerView.ViewHolder{
		TextView txtRentNum;
		TextView txtReturnNum;
		TextView txtStationName;
		TextView txtDistance;
		TextView txtUpdateTime;
		ImageView imgElc;

		public StationViewHolder(View view, OnItemClickListener listener) {
			super(view);
			txtRentNum = view.findViewById(R.id.txtRentNum);
			txtReturnNum = view.findViewById(R.id.txtReturnNum);
			txtStationName = view.findViewById(R.id.txtStationName);
			txtUpdateTime = view.findViewById(R.id.txtUpdateTime);
			txtDistance = view.findViewById(R.id.txtDistancee);
			imgElc = view.findViewById(R.id.imgElc);

			// The listener is captured when the holder is created, so a listener set later never
			// reaches holders that already exist.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(listener != null) {
						// getAdapterPosition returns NO_POSITION while the item is being removed
						// or the layout is pending, so such taps are dropped instead of passing
						// -1.
						int pos = getAdapterPosition();
						if(pos != RecyclerView.NO_POSITION) {
							listener.onItemClick(pos);
						}
					}
				}
			});
		}
	}

	public interface OnItemClickListener {
		void onItemClick(int pos);
	}
}
