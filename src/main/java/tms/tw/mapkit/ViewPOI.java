/*
 * Places a caller-supplied view on the map as a marker anchored at a GeoPoint, its bottom edge
 * centred on the point. AddToMapView and RemoveFromMapView add and remove the view as a child of
 * the MapView. draw re-applies the stored layout params on each non-shadow pass, while SetDraw and
 * IsDraw switch the view between visible and gone.
 */
package tms.tw.mapkit;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public class ViewPOI extends _GeoOverlayItem {
	View ShowView=null;
	
	public ViewPOI(View aShowView,GeoPoint aGeoPoint) {
		super(aGeoPoint,"","");
		ShowView=aShowView;    	    	
    	MapView.LayoutParams lp =  new MapView.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        aGeoPoint,
        Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
    	LayoutParams=lp;
    	aShowView.setLayoutParams(lp);
		// Taken before the view is drawn, so the drawing cache, and with it the bitmap, may be
		// null.
		drawable = new BitmapDrawable(ShowView.getDrawingCache());
	}
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow,Integer ScreenHeight,Integer ScreenWidth) {
		if(!shadow && mPoint!=null)
		{ 
			if(IsDraw)
			{
				mapView.updateViewLayout(ShowView, LayoutParams);
				ShowView.setVisibility(View.VISIBLE);
			}
			else
			{
				ShowView.setVisibility(View.GONE);
			}
		}
	}
	@Override
	public Drawable getDrawable() {
		return drawable;
	}
	@Override
	public ViewGroup.LayoutParams getLayoutParams() {
		return LayoutParams;
	}
	/**
	 * Zero until the view has gone through a measure pass; the same holds for the height.
	 */
	public int getMeasuredWidth()
	{
		return ShowView.getMeasuredWidth();
	}
	public int getMeasuredHeight()
	{
		return ShowView.getMeasuredHeight();
	}
	
	@Override
	public void SetDraw(boolean draw) {
		super.SetDraw(draw);
		if(draw)
		{
			ShowView.setVisibility(View.VISIBLE);
		}
		else
		{
			ShowView.setVisibility(View.GONE);
		}
	}
	@Override
	public void AddToMapView(MapView mapView) {
		mapView.addView(ShowView);
	}
	@Override
	public void RemoveFromMapView(MapView mapView) {
		mapView.removeView(ShowView);
	}
	public Drawable getMarker(int stateBitset) {
		return(drawable);
	}
	
	/**
	 * Bits 1, 2 and 4 select pressed, selected and focused, filled from the front; e.g. 5 gives
	 * {pressed, focused, 0}.
	 */
	public static void setState(Drawable marker, int stateBitset) {
		int[] states = new int[3];
		int stateCtr = 0;

		if ((stateBitset & 1) > 0) {
			states[stateCtr++] = android.R.attr.state_pressed;
		}
		if ((stateBitset & 2) > 0) {
			states[stateCtr++] = android.R.attr.state_selected;
		}
		if ((stateBitset & 4) > 0) {
			states[stateCtr++] = android.R.attr.state_focused;
		}

		marker.setState(states);
	}
}
