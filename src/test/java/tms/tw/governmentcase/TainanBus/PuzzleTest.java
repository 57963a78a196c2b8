/*
 * Opens the jigsaw puzzle from Game_Start, shuffles it, then solves it tile by tile with synthetic
 * finger drags and checks that the finish text is drawn only once every tile is in place. draw
 * renders the board onto an offscreen bitmap and returns the text recorded by Robolectric's canvas
 * shadow. drag sends a down, four moves and an up. The private pieces array is read by reflection
 * to learn each tile's current and home position.
 */
package tms.tw.governmentcase.TainanBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The puzzle that Game_Start opens (nothing in the app starts Game_Start; the host does). */
@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {

    @Before
    public void setUp() throws Exception {
        Host.freshStart();
        Host.prefer("language_status", "cht");
    }

    /** Draws the view as the display would and returns the texts drawn. */
    private static List<String> draw(JigsawView view) {
        // The bitmap takes the view's laid-out size, so the board must be measured first; a zero
        // width or height makes createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) texts.add(shadow.getDrawnTextEvent(i).text);
        return texts;
    }

    /** A finger drag from one point to another. */
    private static void drag(JigsawView view, int x0, int y0, int x1, int y1) {
        long t = SystemClock.uptimeMillis();
        // DOWN at the start, then MOVEs 40 ms apart at each quarter of the way, then UP at 200 ms;
        // from (10,10) to (110,50) the moves land at (35,20), (60,30), (85,40) and (110,50).
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40L * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4f, y0 + (y1 - y0) * i / 4f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void solvingTheShuffledPuzzleShowsTheFinishText() throws Exception {
        Activity home = Host.launchApp();
        Activity game = Host.open(new Intent(home, Game_Start.class));
        game.findViewById(R.id.Btn_Puzzle).performClick();
        Activity puzzle = Host.next(game);
        JigsawView board = (JigsawView) ((ViewGroup) puzzle.findViewById(R.id.GameV)).getChildAt(0);
        draw(board); // the first draw cuts the jigsaw picture into 3x3 tiles
        // Pressing play shuffles the tiles.
        puzzle.findViewById(R.id.GamePlay).performClick();
        Field f = JigsawView.class.getDeclaredField("pieces"); // what the player sees: each tile and its place
        f.setAccessible(true);
        Piece[] pieces = (Piece[]) f.get(board);
        assertEquals(9, pieces.length);
        int misplaced = 0;
        for (Piece p : pieces) if (!p.isMoveCurrect()) misplaced++;
        // More than one misplaced tile proves that the shuffle moved something.
        assertTrue(misplaced > 1);
        // While the puzzle is unsolved, no text is drawn at all.
        assertTrue(draw(board).isEmpty());

        // Drags start and end at tile centres; the half width is added to both x and y.
        int half = pieces[0].getWidth() / 2;
        for (Piece p : pieces) {
            if (p.isMoveCurrect()) continue;
            // The finish text must stay absent before every move, including the one that places
            // the last tile.
            assertTrue(draw(board).isEmpty());
            // Drags from the tile's current position to its home position (getSx, getSy), after
            // which it must count as placed.
            drag(board, p.getPosX() + half, p.getPosY() + half, p.getSx() + half, p.getSy() + half);
            assertTrue(p.isMoveCurrect());
            drag(board, p.getPosX() + half, p.getPosY() + half, p.getPosX() + half, p.getPosY() + half);
            assertTrue(p.isMoveCurrect()); // a tap without a drag moves nothing
        }
        // Once all tiles are placed, the finish string is the only text drawn.
        assertEquals(List.of(puzzle.getString(R.string.finish)), draw(board));
    }
}
