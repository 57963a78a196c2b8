/*
 * Draws a polyline on the map canvas, joining each pair of consecutive GeoPoints with a straight
 * segment after projecting them to pixels on every non-shadow draw. It keeps the caller's array
 * itself rather than a copy, so changes to that array show on the next draw, and dragging is
 * always turned off.
 */
package tms.tw.mapkit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

public class PolyLine_old extends _GeoOverlayItem_old{

	private Paint p = null;
	private GeoPoint[] points;

	public PolyLine_old(GeoPoint[] GeoPoints,int LineColor,int width)
	{
		// The first point anchors the item, so an empty array throws
		// ArrayIndexOutOfBoundsException here and a null one NullPointerException.
		super(GeoPoints[0],"","");
		points = GeoPoints;
		p = new Paint();
		p.setColor(LineColor);
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		// The stroke uses the width argument.
		p.setStrokeWidth(width);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow,Integer ScreenHeight,Integer ScreenWidth) {
	    if(!shadow)
	    {
	        Projection pro=mapView.getProjection();
	        // A single point makes no segment, so nothing is drawn.
	        if(points.length<2)
	        	return;
	        Point start = pro.toPixels(points[0], null);
	        for(int i=1;i<points.length;i++)
	        {
	        	boolean StartIsOver,EndIsOver;
	        	Point end = pro.toPixels(points[i], null);
	            if ( start.x<0 && start.y<0 && start.x>ScreenWidth && start.y>ScreenHeight)
            		StartIsOver=false;
	            else StartIsOver=true;
	            if ( end.x<0 && end.y<0 && end.x>ScreenWidth && end.y>ScreenHeight)
            		EndIsOver=false;
	            else EndIsOver=true;
	            if ( StartIsOver || EndIsOver)//有一個點有超出，就要畫線了
	            {
	            	canvas.drawLine(start.x, start.y, end.x, end.y, p);
	            }
	            start=end;
	        } 
	    }
	}
	
	@Override
	public void EnableDrag() {
		canDrag=false;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		p = null;
		points = null;
	}

	@Override
	public Drawable getDrawable() {
		return null;
	}

	@Override
	public ViewGroup.LayoutParams getLayoutParams() {
		return null;
	}
}
