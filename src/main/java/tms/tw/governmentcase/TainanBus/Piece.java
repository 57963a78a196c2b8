/*
 * Holds one jigsaw tile: its bitmap, its home cell (sx, sy) and its current position (Posx, Posy).
 * The owning view assigns the three paints after construction, moves the tile with setPos and
 * toggles the Selected and Tapped flags, which choose how draw renders it. A tile counts as
 * correctly placed only when its position equals its home exactly.
 */
package tms.tw.governmentcase.TainanBus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

public class Piece
{
	public Paint selectedP;
	public Paint borderLineP;
	public Paint selectedborderLineP;
	private int sx, sy, Posx, Posy;
	private Bitmap display;
	private ImageView Iv;
	private Boolean Selected = false;
	private Boolean Tapped = false;
	/**
	 * Starts at its home cell; selectedP is null until the view assigns it, and draw uses the
	 * plain style while it is null.
	 */
	public Piece(Context context, Bitmap b, int x, int y)
	{
		sx = x;
		sy = y;
		Posx = x;
		Posy = y;
		display = b;
		Iv = new ImageView(context);
		Iv.setImageBitmap(display);
		Selected = false;
		selectedP = null;
	}
	public void draw(Canvas canvas)
	{
		// A tapped tile is drawn centred on its position, with no border, to match the drag code
		// that sets the position to the finger point.
		if (Tapped)
		{
			int drawx= Posx - (display.getWidth() / 2);
			int drawy= Posy - (display.getHeight() / 2);
			canvas.drawBitmap(display, drawx, drawy, null);
		}
		else if(Selected && selectedP != null)
		{
			// selectedP's alpha of 128 draws the selected tile about half transparent, and the
			// border uses the selected border paint.
			canvas.drawBitmap(display, Posx, Posy, selectedP);
			canvas.drawLine(Posx, Posy, Posx + display.getWidth(), Posy, selectedborderLineP);
			canvas.drawLine(Posx, Posy, Posx, Posy + display.getHeight(), selectedborderLineP);
			canvas.drawLine(Posx + display.getWidth(), Posy, Posx + display.getWidth(), Posy + display.getHeight(), selectedborderLineP);
			canvas.drawLine(Posx, Posy + display.getHeight(), Posx + display.getWidth(), Posy + display.getHeight(), selectedborderLineP);
		}
		else
		{
			canvas.drawBitmap(display, Posx, Posy, null);
			canvas.drawLine(Posx, Posy, Posx + display.getWidth(), Posy, borderLineP);
			canvas.drawLine(Posx, Posy, Posx, Posy + display.getHeight(), borderLineP);
			canvas.drawLine(Posx + display.getWidth(), Posy, Posx + display.getWidth(), Posy + display.getHeight(), borderLineP);
			canvas.drawLine(Posx, Posy + display.getHeight(), Posx + display.getWidth(), Posy + display.getHeight(), borderLineP);
		}
	}
	public void setPos(int x, int y)
	{
		Posx = x;
		Posy = y;
	}
	public int getSx()
	{
		return sx;
	}
	public int getSy()
	{
		return sy;
	}
	public int getPosX()
	{
		return Posx;
	}
	public int getPosY()
	{
		return Posy;
	}
	public int getHeight()
	{
		return display.getHeight();
	}
	public int getWidth()
	{
		return display.getWidth();
	}
	public boolean inMe(float x, float y)
	{
		// Bounds are inclusive, so a point on an edge shared by two tiles matches both; callers
		// take the first match in array order.
		if (x >= Posx && x <= Posx + display.getWidth())
			if (y >= Posy && y <= Posy + display.getHeight())
				return true;
		return false;
	}
	public void SetSelected(Boolean value)
	{
		Selected = value;
	}
	public void SetTapped(Boolean value)
	{
		Tapped = value;
	}
	public boolean isMoveCurrect()
	{
		if(Posx == sx && Posy == sy)
			return true;
		return false;
	}
}
