/*
 * Builds a map marker out of real views: a horizontal row holding the image and, when both title
 * and description are given, a column with the title in blue and the description in red.
 * MapView.LayoutParams in MODE_MAP pin the row to the GeoPoint, so the MapView repositions it as
 * the map moves, and draw pushes those params again and shows the row on each non-shadow pass. A
 * bitmap of the row serves as the drawable for dragging.
 */
package tms.tw.mapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/*
 * 圖形點用ImageView製作，將會畫於map上
 */
public class ImgPOI_old extends _GeoOverlayItem_old{
	Drawable drawable=null;
	LinearLayout ll =null;

	public ImgPOI_old(int resid, Context ctx,GeoPoint aGeoPoint,String Title,String Desc)
	{
		super(aGeoPoint,"","");
		ll=new LinearLayout(ctx);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ImageView iv=new ImageView(ctx);
		iv.setImageResource(resid);			
		iv.setScaleType(ImageView.ScaleType.MATRIX);
		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.addView(iv);
		MapView.LayoutParams lp =  new MapView.LayoutParams(ll.getLayoutParams());
		lp.mode=MapView.LayoutParams.MODE_MAP;

		lp.point=aGeoPoint;
		//顯示Title,Desc
		if(Title==null||Desc==null ||Desc.length()==0||Title.length()==0){
			lp.alignment = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;//置中水平移動
		}
		else
		{
			LinearLayout sll =new LinearLayout(ctx);
			sll.setOrientation(LinearLayout.VERTICAL);
			TextView titletv=new TextView(ctx);
			TextView desctv=new TextView(ctx);
			sll.addView(titletv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			sll.addView(desctv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));		
			titletv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			desctv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			titletv.setTextColor(Color.BLUE);
			desctv.setTextColor(Color.RED);
			if(Title!=null && Title.length()!=0)
			{
				titletv.setText(Title);
			}		
			else
			{
				titletv.setVisibility(View.INVISIBLE);
			}
			if(Desc!=null && Desc.length()!=0)
			{
				desctv.setText(Desc);
			}
			else
			{
				desctv.setVisibility(View.INVISIBLE);
			}
			ll.addView(sll);
			// The view has not been laid out yet, so the image is measured here to get its width.
			lp.alignment = Gravity.BOTTOM;//靠下對齊，再以x往左移半個圖寬
			iv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			// Aligning the row's bottom on the point and shifting it left by half the image width
			// centres the image, not the whole row, over the point; e.g. a 41 px image gives 41/2
			// = 20 and x = -20, integer division dropping the odd pixel.
			lp.x=iv.getMeasuredWidth()/2*-1;
		}
		ll.setLayoutParams(lp);
		// The drawing cache is read before any layout or draw, so it may be null; EnableDrag
		// rebuilds it when drawable or its bitmap is null.
		drawable = new BitmapDrawable(ll.getDrawingCache());
	}


	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow, Integer ScreenHeight, Integer ScreenWidth) {
		if(!shadow && gp!=null)
		{
			// ll must already be a child of mapView for updateViewLayout; gp is inherited, and
			// when it is null the row is left as it was.
			mapView.updateViewLayout(ll, ll.getLayoutParams());
			ll.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}


	@Override
	public void EnableDrag() {
		super.EnableDrag();
		if(drawable==null || ((BitmapDrawable)drawable).getBitmap()==null)
			drawable = new BitmapDrawable(ll.getDrawingCache());
	}

	@Override
	public Drawable getDrawable() {
		return drawable;
	}

	@Override
	public ViewGroup.LayoutParams getLayoutParams() {
		return ll.getLayoutParams();
	}
}
