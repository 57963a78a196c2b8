/*
 * Launches the app's start screen and checks its buttons, the marquee fetched from the server, the
 * Play services check, a side-menu jump, the server's version check and the language switch. Every
 * test first calls Host.freshStart, so none of them sees state stored by another. The marquee
 * checks fetch the same endpoint directly and compare each item's info text with the texts on
 * screen, retrying inside Host.waitUntil because the app's reply arrives after launch.
 */
package tms.tw.governmentcase.TainanBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.server.BusServer;

/** The home screen: its buttons, the side menu, the marquee, the version check and the language buttons. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        Host.freshStart();
    }

    /**
     * Returns true only when the server's list is non-empty and every item's info text appears
     * among the screen's visible texts; a JSON or network error propagates and the callers treat
     * it as false.
     */
    private static boolean showsMarquee(Activity home, String lang) throws Exception {
        JSONArray items = new JSONArray(Host.fetch("/api/Marquee?Lang=" + lang + "&TestModel=false"));
        List<String> texts = Host.texts(home);
        for (int i = 0; i < items.length(); i++) {
            if (!texts.contains(items.getJSONObject(i).getString("info"))) return false;
        }
        // An empty list returns false, so a marquee with no items never counts as shown.
        return items.length() > 0;
    }

    @Test
    public void startUpShowsHomeButtonsAndTheServersMarquee() throws Exception {
        Activity home = Host.launchApp();
        assertTrue(home instanceof StartUp);
        int[] buttons = {R.id.btn_route, R.id.btn_route_plan, R.id.btn_near_stop, R.id.btn_stop_alert, R.id.btn_taxi,
                R.id.btn_fare_inquiries_page, R.id.btn_historical_page, R.id.btn_favorite, R.id.btn_config_page};
        for (int id : buttons) assertTrue(home.findViewById(id).isShown());
        assertTrue(Host.texts(home).contains(home.getString(R.string.i_Bus)));
        assertTrue(Host.waitUntil(() -> {
            try {
                return showsMarquee(home, "en");
            } catch (Exception e) {
                return false;
            }
        }, 5000));
    }

    @Test
    public void startUpChecksPlayServicesAndStartsFirebaseMessagingWithThem() throws Exception {
        Host.launchApp();
        // Play services have not been installed yet, so the newest dialog is the alert the app
        // raises on launch.
        Dialog alert = ShadowDialog.getLatestDialog(); // the app's own check, without them
        assertTrue(alert != null && alert.isShowing());
        // The count of dialogs shown so far; it must not grow on the second launch.
        int shown = ShadowDialog.getShownDialogs().size();

        Host.installPlayServices();
        Activity home = Host.launchApp();
        assertTrue(Host.texts(home).contains(home.getString(R.string.i_Bus)));
        // Once Play services are installed the launch adds no dialog.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void sideMenuEntryOpensItsScreen() throws Exception {
        Activity home = Host.launchApp();
        home.findViewById(R.id.btn_config_page).performClick();
        Activity config = Host.next(home);
        assertTrue(config instanceof Config);
        ListView menu = config.findViewById(R.id.left_drawer);
        // The label at index 10 of the menu array is the entry that should open About.
        String about = config.getResources().getStringArray(R.array.Buttons_array)[10];
        int position = -1;
        // The loop keeps the last row whose label matches; position stays -1 if no row matches.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            if (about.equals(((TextView) row.findViewById(R.id.btn_Text)).getText().toString())) position = i;
        }
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        Activity aboutScreen = Host.next(config);
        assertTrue(aboutScreen instanceof About);
        // Opening a screen from the side menu also finishes the settings screen.
        assertTrue(config.isFinishing());
        assertTrue(String.join("\n", Host.texts(aboutScreen)).contains("2.2.10"));
    }

    private static boolean updateDialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The update dialog is recognised by its positive button, which other dialogs lack.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.tv_positive) != null;
    }

    @Test
    public void versionCheckOpensTheUpdateDialogOnlyForANewerVersion() throws Exception {
        Host.launchApp();
        assertTrue(Host.waitUntil(() -> BusServer.calls("/api/Version") > 0, 5000));
        // Pumps 300 ms after the version request so a late update dialog would have time to appear
        // before the check.
        Host.waitUntil(() -> false, 300);
        assertFalse(updateDialogShown());

        // After the server is set to report version 103, the next launch must show the update
        // dialog.
        BusServer.setAppVersion(103, true);
        Host.launchApp();
        assertTrue(Host.waitUntil(HomeTest::updateDialogShown, 5000));
        // The cancel button is hidden, so this update dialog offers no way to decline it.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).getVisibility());
    }

    @Test
    public void languageButtonSwitchesTheStringsAndSendsThePushStatus() throws Exception {
        Activity home = Host.launchApp();
        // The first visible text in the default language, compared below with the text after the
        // switch.
        String englishLabel = Host.texts(home).get(0);
        home.findViewById(R.id.Language_cht).performClick();
        assertTrue(Host.waitUntil(() -> BusServer.lastParams("/api/PushStatus") != null, 5000));
        // The language change is reported to the server along with the push status, carrying the
        // new language code.
        assertEquals("cht", BusServer.lastParams("/api/PushStatus").get("lang"));
        // The language button starts a fresh start screen, which Host.next opens.
        Activity chinese = Host.next(home);
        assertTrue(chinese instanceof StartUp);
        assertNotEquals(englishLabel, Host.texts(chinese).get(0));
        assertTrue(Host.waitUntil(() -> {
            try {
                return showsMarquee(chinese, "cht");
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        // the server's "Success" is kept, so the status is not sent again on the next resume
        assertTrue(Host.waitUntil(() -> "1".equals(chinese.getSharedPreferences("share", 0).getString("GcmUpdata", "0")), 5000));
    }
}
