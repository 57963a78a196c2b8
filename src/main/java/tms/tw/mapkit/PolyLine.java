/*
 * Draws a polyline over the map: on every non-shadow draw the GeoPoints are projected to screen
 * pixels and consecutive points are joined with straight segments in a half-transparent Paint. The
 * line is painted straight onto the canvas, so it has no view, drawable or layout params, and
 * adding it to or removing it from a MapView does nothing here. Points can be edited in place
 * through the public list or the helper methods, and colour, width and alpha update the shared
 * Paint immediately.
 */
package tms.tw.mapkit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import java.util.ArrayList;

public class PolyLine extends _GeoOverlayItem{
	public ArrayList<GeoPoint> mpoints;
	private Paint paint=null;
	private int LineColor=Color.BLUE;
	private int LineWidth=4;
	private int LineAlpha=127;
	/**
	 * The points are copied into a new list, so later changes to the caller's array do not move
	 * the line; a null array throws NullPointerException.
	 */
	public PolyLine(GeoPoint[] points,int LineColor,int width)
	{
		super(null,"","");
		mpoints=new ArrayList<GeoPoint>();		
		paint = new Paint();
		paint.setColor(LineColor);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(width);
		paint.setAlpha(127);//約50%透明
		this.LineColor=LineColor;
		LineWidth=width;
		for(int i=0;i<points.length;i++)
			mpoints.add(points[i]); 
		
		canDrag=false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow,Integer ScreenHeight,Integer ScreenWidth) {
		// Nothing is drawn with fewer than two points or while IsDraw is false.
		if(!shadow && mpoints.size()>1 && IsDraw)
		{

			Point StartPoint,EndPoint;
	        Projection pro=mapView.getProjection();
			StartPoint=pro.toPixels(mpoints.get(0), null);
	        for(int i=1;i<mpoints.size();i++)
	        {
	        	boolean StartIsOver=false,EndIsOver=false;	        	
	        	EndPoint=pro.toPixels(mpoints.get(i), null);	            
	            if (  StartPoint.x<0 && StartPoint.y<0 && StartPoint.x>ScreenWidth && StartPoint.y>ScreenHeight)
            		StartIsOver=false;
	            else StartIsOver=true;
	            if ( EndPoint.x<0 && EndPoint.y<0 && EndPoint.x>ScreenWidth && EndPoint.y>ScreenHeight)
            		EndIsOver=false;
	            else EndIsOver=true;
	            if ( StartIsOver || EndIsOver)//有一個點有超出，就要畫線了
	            	canvas.drawLine(StartPoint.x, StartPoint.y, EndPoint.x, EndPoint.y, paint);
	            // Each projected end point becomes the next start, so every point is projected
	            // once per draw.
	            StartPoint=EndPoint;
	        } 
		}
	}
	
	@Override
	public void EnableDrag() {
		canDrag=false; 
	}

	@Override
	public Drawable getDrawable() {
		return null;
	}

	@Override
	public ViewGroup.LayoutParams getLayoutParams() {
		return null;
	}
	public ArrayList<GeoPoint> getPoints()
	{
		return(mpoints);
	}
	public void removeAt(int index)
	{
		// An index at or past the end is ignored; a negative one still throws from ArrayList.
		if(index<mpoints.size())
			mpoints.remove(index);
	}
	public void remove(GeoPoint point)
	{
 
		mpoints.remove(point);
	}
	public void addpoint(GeoPoint point)
	{ 
		mpoints.add(point);
	}
	public void insertpoint(int index,GeoPoint point)
	{ 
		// An index past the end appends instead; e.g. with 3 points, index 5 puts the new point at
		// position 3.
		if(index<mpoints.size())
			mpoints.add(index,point);
		else 
			mpoints.add(point);
	}
	public int size()
	{
		return mpoints.size();
	}
	public int getLineColor()
	{
		return LineColor;
	}
	public void setLineColor(int aLineColor)
	{
		LineColor=aLineColor;
		// Paint.setColor also replaces the alpha with the colour's own, so LineAlpha is reapplied;
		// without this an opaque colour would draw fully opaque.
		paint.setColor(LineColor);
		paint.setAlpha(LineAlpha);
	}
	public int getLineWidth()
	{
		return LineWidth;
	}
	public void setLineWidth(int aLineWidth)
	{
		LineWidth=aLineWidth;
		paint.setStrokeWidth(LineWidth);
	}
	public int getAlpha() {
		return LineAlpha;
	}
	public void setAlpha(int aLineAlpha) {
		LineAlpha=aLineAlpha;
		paint.setAlpha(LineAlpha);
	}
	@Override
	public void AddToMapView(MapView mapView) {
		
	}

	@Override
	public void RemoveFromMapView(MapView mapView) {
		
	}

	public Drawable getMarker(int stateBitset) {
		return(drawable);
	}
	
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
	}
}
