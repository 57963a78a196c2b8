/*
 * Shows a caller-supplied view as a map marker and moves it to the inherited point gp on each
 * non-shadow draw. A bitmap of the view is taken for dragging the first time EnableDrag runs.
 */
package tms.tw.mapkit;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public class ViewPOI_old extends _GeoOverlayItem_old
{
	View ShowView=null;
	Drawable drawable=null;
	public ViewPOI_old(View aShowView,GeoPoint aGeoPoint)
	{
		super(aGeoPoint,"","");
		ShowView=aShowView;
	}
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow,Integer ScreenHeight,Integer ScreenWidth) {
		if(!shadow && gp!=null)
		{
			// The view must already carry MapView.LayoutParams or this cast fails; setting point
			// on each pass lets a change to gp move the view.
			MapView.LayoutParams lp = (MapView.LayoutParams) ShowView.getLayoutParams();
			lp.point =gp;
			mapView.updateViewLayout(ShowView, lp);
			ShowView.setVisibility(View.VISIBLE);
		}
	}
	public void SetView(View v)
	{
		ShowView=v;
	}
	public View getView()
	{
		return(ShowView);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}


	@Override
	public void EnableDrag() {
		super.EnableDrag();
		// Built only once; later changes to the view do not refresh it.
		if(drawable==null)
			drawable = new BitmapDrawable(ShowView.getDrawingCache());
	}


	@Override
	public Drawable getDrawable() {
		return drawable;
	}


	@Override
	public ViewGroup.LayoutParams getLayoutParams() {
		return ShowView.getLayoutParams();
	}
}
