/*
 * Checks the news screen opened from the home screen's news button on a fresh start in Chinese.
 * The list must hold the server's five items with the two pinned ones first. A keyword search
 * narrows the list, and a linked item opens in a dialog's web view. A keyword with no match must
 * show the empty panel, not the earlier results. Each step waits for the list's adapter or views
 * before asserting.
 */
package tms.tw.governmentcase.TainanBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.server.BusServer;

/** The news list from the home screen's news button: pinned items first, the keyword search, a linked item. */
@RunWith(RobolectricTestRunner.class)
public class BillboardTest {

    @Before
    public void setUp() throws Exception {
        Host.freshStart();
        Host.prefer("language_status", "cht");
    }

    /** The titles the news list shows, in order. */
    private static List<String> titles(RecyclerView list) {
        // Only the children the RecyclerView has laid out are read, so the titles can be fewer
        // than the adapter's items.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        return out;
    }

    @Test
    public void newsPinnedFirstSearchAndLink() throws Exception {
        Activity home = Host.launchApp();
        home.findViewById(R.id.btn_historical_page).performClick();
        Activity news = Host.next(home);
        assertTrue(news instanceof Billboard);
        RecyclerView list = news.findViewById(R.id.rv_billboard);
        // The adapter is set only after the reply arrives, hence the null check before its count.
        assertTrue(Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5, 5000));
        // The "cht" sent as Lang comes from the language preference set in setUp.
        assertEquals("cht", BusServer.lastParams("/api/News").get("Lang"));
        // the two pinned items, then the others newest first (as many as fit on the screen)
        assertEquals(List.of("公車票價優惠說明", "預約公車服務上線", "端午節加開班次", "1路部分班次改道"), titles(list).subList(0, 4));

        // This button opens the search dialog, which is read back as the latest dialog.
        news.findViewById(R.id.RightBtnMenu).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.et_search)).setText("班次");
        search.findViewById(R.id.tv_ok).performClick();
        // Of the five items, only the two titles containing the keyword remain.
        assertTrue(Host.waitUntil(() -> list.getAdapter().getItemCount() == 2, 5000));
        assertEquals("班次", BusServer.lastParams("/api/News").get("Kw"));
        assertEquals(List.of("端午節加開班次", "1路部分班次改道"), titles(list));

        // The second child is "1路部分班次改道". Its link opens in a dialog's web view, not in a new
        // activity.
        list.getChildAt(1).performClick();
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.web_view);
        assertEquals("https://news.standin.example/103.html", shadowOf(page).getLastLoadedUrl());

        // a keyword that no item has: the empty panel, not the earlier results
        news.findViewById(R.id.RightBtnMenu).performClick();
        // Each search opens a new dialog, so the latest one is fetched again.
        search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.et_search)).setText("捷運");
        search.findViewById(R.id.tv_ok).performClick();
        // The empty panel must be shown and the regular one hidden, so the two earlier results are
        // no longer displayed.
        assertTrue(Host.waitUntil(() -> news.findViewById(R.id.cl_empty).isShown(), 5000));
        assertFalse(news.findViewById(R.id.cl_regular).isShown());
    }
}
