/*
 * Runs a swap-to-solve jigsaw puzzle inside a custom view. LoadImage cuts a square region of a
 * bitmap into a grid of Piece objects, filled row by row, and Start shuffles their positions.
 * Touches go through a GestureDetector: onDown or onScroll picks the piece under the finger
 * (tapped), onScroll drags it and marks the piece beneath it as selected, and TouchUp either swaps
 * the two or puts the dragged piece back. After each swap CheckGameFinish tests whether every
 * piece sits at its home cell. The first draw with no pieces records the measured size and asks
 * the delegate to load the image.
 */
package tms.tw.governmentcase.TainanBus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class JigsawView extends View implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
{
	private Paint BorderLineP;
	private Paint SelectedBorderLineP;
	private Paint SelectedP;
	/**
	 * Sets the grid cell size; the 900 defaults are replaced by the measured size in draw before
	 * any pieces exist.
	 */
	private int ViewWidth = 900;
	private int ViewHeight = 900;
	private Piece[] pieces;
	private float scale = 1;
	private boolean Playing = false;
	private boolean Finished = false;
	private GestureDetector gesture;
	/**
	 * selected is the piece under the finger during a drag and tapped is the piece being dragged;
	 * beforeTapX/Y hold tapped's cell so a drag with no target can be undone.
	 */
	private Piece selected;
	private Piece tapped;
	private int beforeTapX, beforeTapY;
	public JigsawViewDelegate delegate;
	/**
	 * Wall-clock millis; GameEnd stays null until a game finishes, and GetFinishSec depends on
	 * that.
	 */
	private Long GameStart, GameEnd;
	
	private final static Boolean LogOut = false;

	public JigsawView(Context context)
	{
		super(context);
	}

	public JigsawView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public JigsawView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Must run after the view is measured, because cell size comes from ViewWidth and ViewHeight;
	 * it also creates the GestureDetector that onTouchEvent feeds.
	 */
	public void LoadImage(Bitmap image, int gridsize, Context context)
	{
		gesture = new GestureDetector(getContext(), this);
		if (SelectedP == null)
			CreatePaint();
		// Cells are square: the smaller view side divided by gridsize, so 900x1200 with gridsize 3
		// gives 300.
		int ViewGrideW = Math.min(ViewWidth / gridsize, ViewHeight
				/ gridsize);
		int amount = gridsize * gridsize;
		pieces = new Piece[amount];
		int Iwidth = image.getWidth();
		int Iheight = image.getHeight();
		// Source cells are square too, so only the top-left ImageGridW*gridsize square of the
		// image is used; 600x450 with gridsize 3 gives 150, covering 450x450.
		int ImageGridW = Math.min(Iwidth / gridsize, Iheight / gridsize);
		int curx = 0, cury = 0, dx = 0, dy = 0;
		Matrix m = new Matrix();
		// Scales each source cell to the on-screen cell, e.g. 300 / 150 = 2.0.
		float ScaleGrid = (float) ViewGrideW / (float) ImageGridW;
		m.postScale(ScaleGrid, ScaleGrid);
		for (int i = 0; i < amount; i++)
		{
			Bitmap b = Bitmap.createBitmap(image, curx, cury, ImageGridW,
					ImageGridW, m, true);
			Piece p = new Piece(context, b, dx, dy);
			p.selectedP = SelectedP;
			p.borderLineP = BorderLineP;
			p.selectedborderLineP = SelectedBorderLineP;
			pieces[i] = p;
			curx += ImageGridW;
			dx += ViewGrideW;
			// Wraps to the next row after gridsize cells, so pieces are stored in row-major order.
			if (curx >= ImageGridW * gridsize)
			{
				cury += ImageGridW;
				dy += ViewGrideW;
				curx = 0;
				dx = 0;
			}
		}
		this.invalidate();
	}

	/**
	 * Does nothing while a game is running or before LoadImage has created pieces.
	 */
	public void Start()
	{
		if (pieces == null || pieces.length == 0)
			return;
		if (Playing)
			return;
		// Pool of home positions not yet handed out; each piece takes a random remaining one, so
		// the result is a permutation of the cells.
		ArrayList<Piece> tmp = new ArrayList<Piece>(
				Arrays.asList(pieces));
		for (int i = 0; i < pieces.length; i++)
		{
			// rd stays 0 when one entry is left, so the last piece takes the last position.
			int rd = 0;
			Random rand = new Random();
			// nextInt(size) may pick any entry that remains.
			if (tmp.size() > 1)
				rd = rand.nextInt(tmp.size());
			Piece p1 = pieces[i];
			Piece p2 = tmp.get(rd);
			tmp.remove(rd);
			// Only the current position moves; the home cell returned by getSx/getSy stays fixed,
			// and CheckGameFinish compares against it.
			p1.setPos(p2.getSx(), p2.getSy());
		}
		this.Finished = false;
		this.Playing = true;
		this.GameEnd = null;
		this.GameStart = System.currentTimeMillis();
		this.invalidate();
		if (delegate != null)
			delegate.GameStart();
	}

	private void CreatePaint()
	{
		SelectedP = new Paint();
		SelectedP.setAntiAlias(true);
		SelectedP.setColor(Color.BLACK);
		SelectedP.setAlpha(128);
		BorderLineP = new Paint();
		BorderLineP.setAntiAlias(true);
		BorderLineP.setColor(Color.BLUE);
		BorderLineP.setAlpha(204);
		SelectedBorderLineP = new Paint();
		SelectedBorderLineP.setAntiAlias(true);
		SelectedBorderLineP.setColor(Color.RED);
		SelectedBorderLineP.setAlpha(204);
	}
	
	/**
	 * Picks the first piece in array order whose rectangle holds the touch point and records its
	 * cell for undo; returns false when a piece is already tapped or no piece is hit.
	 */
	private Boolean SetTapPiece(MotionEvent e)
	{
		if (tapped == null)
		{
			Piece NeedTap = null;
			for (Piece p : pieces)
				if (p.inMe((int) e.getX(), (int) e.getY()))
				{
					NeedTap = p;
					break;
				}
			if (NeedTap != null)
			{
				tapped = NeedTap;
				NeedTap.SetTapped(true);
				beforeTapX = tapped.getPosX();
				beforeTapY = tapped.getPosY();
				return true;
			}
		}
		return false;
	}
	
	private void RemoveTapPiece()
	{
		tapped.SetTapped(false);
		tapped = null;
	}
	
	/**
	 * Called from ACTION_UP, onFling and onShowPress; once tapped is cleared, later calls do
	 * nothing. With a target, tapped takes selected's cell and selected takes tapped's old cell,
	 * so both stay grid-aligned.
	 */
	private void TouchUp(MotionEvent e)
	{
		if (tapped != null)
		{
			if (selected != null)
			{
				tapped.setPos(selected.getPosX(), selected.getPosY());
				selected.setPos(beforeTapX, beforeTapY);
				selected.SetSelected(false);
				selected = null;
				RemoveTapPiece();
				CheckGameFinish();
			}
			else
			{
				// No target: the dragged piece returns to its cell, and the finish check is
				// skipped because no cell changed.
				tapped.setPos(beforeTapX, beforeTapY);
				RemoveTapPiece();
			}
			invalidate();
			if (delegate != null)
				if(Finished)
					delegate.GameFinish();
		}
	}
	
	/**
	 * Finished only if all pieces are at home; then Playing turns false, so onDown and onScroll
	 * ignore input until Start runs again.
	 */
	private void CheckGameFinish()
	{
		Finished = true;
		for(Piece p:pieces)
		{
			if(!p.isMoveCurrect())
			{
				Finished = false;
				break;
			}
		}
		if(Finished)
		{
			Playing = false;
			GameEnd = System.currentTimeMillis();
		}
	}
	
	/**
	 * Whole seconds, truncated: 65,900 ms gives 65. Returns 0 unless both a start and an end are
	 * recorded.
	 */
	public int GetFinishSec()
	{
		if(GameStart != null && GameEnd != null)
		{
			Long sec = (GameEnd - GameStart)/1000;
			return sec.intValue();
		}
		return 0;
	}

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		canvas.drawColor(Color.GRAY);
		canvas.scale(scale, scale);
		// No pieces yet: store the measured size and ask the delegate to load; nothing else is
		// drawn.
		if (pieces == null || pieces.length == 0)
		{
			ViewWidth = this.getMeasuredWidth();
			ViewHeight = this.getMeasuredHeight();
			if (delegate != null)
				delegate.JigsawOnLoad();
			return;
		}
		for (Piece p : pieces)
			if (p != tapped)
				p.draw(canvas);
		// The dragged piece is drawn last so it stays on top.
		if (tapped != null)
			tapped.draw(canvas);
		
		if (Finished)
		{
			Rect me = new Rect(0, 0, ViewWidth, ViewHeight);
			Paint textP = new Paint();
			String TextStr = getResources().getString(R.string.finish);
			textP.setColor(Color.RED);
			textP.setAlpha(128);
			textP.setTextSize(100);
			RectF TextBackgroud = new RectF(me);
			TextBackgroud.right = textP.measureText(TextStr, 0, TextStr.length());
			TextBackgroud.bottom = textP.descent() - textP.ascent();
			// Centres the text: left gets half the spare width, e.g. (900 - 300) / 2 = 300; the
			// baseline is top minus ascent, because ascent is negative.
			TextBackgroud.left += (me.width() - TextBackgroud.right) / 2.0f;
			TextBackgroud.top += (me.height() - TextBackgroud.bottom) / 2.0f;
			canvas.drawText(TextStr, TextBackgroud.left, TextBackgroud.top - textP.ascent(), textP);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The detector sees every event first; ACTION_UP is also handled here so a drag ends
		// however the gesture is classified.
		gesture.onTouchEvent(event);
		switch(event.getAction())
		{
		case MotionEvent.ACTION_UP:
			TouchUp(event);
			break;
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		if(!Playing)
			return false;
		if(tapped == null)
			return SetTapPiece(e);
		return false;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		TouchUp(e2);
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (!Playing)
			return false;
		if (tapped == null)
			this.SetTapPiece(e2);
		else
		{
			// Puts the piece's centre under the finger, because Piece.draw centres a tapped piece
			// on its position.
			tapped.setPos((int) e2.getX(), (int) e2.getY());
			selected = null;
			boolean set = false;
			Piece[] CopyPieces = pieces;
			// Only the first other piece under the finger becomes selected and all others are
			// cleared, so at most one is highlighted.
			for (Piece p : CopyPieces)
				if (p != tapped)
					if (!set
							&& p.inMe((int) e2.getX(), (int) e2.getY()))
					{
						selected = p;
						set = true;
						p.SetSelected(true);
					}
					else
						p.SetSelected(false);
		}
		invalidate();
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
	}

	/**
	 * A press held still puts any tapped piece back in its cell; a later scroll picks a piece
	 * again through SetTapPiece.
	 */
	@Override
	public void onShowPress(MotionEvent e)
	{
		TouchUp(e);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return true;
	}
	
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return true;
	}
}
