/*
 * Drives the settings screen, reached from the home screen's config button with the Chinese
 * language preset, through the push switch and phone registration, and checks what the server
 * received and what the app stored. Each test begins with Host.freshStart, so server state and
 * cached preferences from earlier tests are gone. The helpers act on the newest dialog: dialogSays
 * pumps the main looper until that dialog shows the given message, close taps its OK, and verify
 * taps the verification button and then accepts the notice that pops up. A code must be requested
 * before verifying, because the code typed is the one the server recorded for PHONE.
 */
package tms.tw.governmentcase.TainanBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.server.BusServer;
import tms.tw.utils.pAES;
import tms.tw.utils.pDB;

/** Settings in Chinese: the push switch and the phone registration for ride booking. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private static final String PHONE = "0912345678";
    private Activity config;

    @Before
    public void setUp() throws Exception {
        // Starts the server and drops state left by earlier tests, before any preference is
        // written or the app is launched.
        Host.freshStart();
        // Written before launchApp so the app reads it when it starts.
        Host.prefer("language_status", "cht");
        Activity home = Host.launchApp();
        home.findViewById(R.id.btn_config_page).performClick();
        // Host.next opens the activity that the button click started, so config is the settings
        // screen.
        config = Host.next(home);
    }

    private void type(int id, String text) {
        ((EditText) config.findViewById(id)).setText(text);
    }

    /** The message of the newest dialog, once one with that text is showing. */
    private String dialogSays(String text) {
        // Pumps the main looper for up to 5 s; the result is not checked here, so a missing dialog
        // shows up as a failed equality or a null dereference on the return line.
        Host.waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && text.equals(((TextView) d.findViewById(R.id.str_1)).getText().toString());
        }, 5000);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.str_1)).getText().toString();
    }

    private void close() {
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
    }

    private void verify() {
        config.findViewById(R.id.btnVerification).performClick();
        // The tap reaches the notice only because it is the newest dialog once the button has been
        // clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick(); // the data-use notice: accept
    }

    @Test
    public void pushSwitchSendsTheStatusAndKeepsIt() {
        assertTrue(config.findViewById(R.id.Config_btn).isShown());
        config.findViewById(R.id.switch_push).performClick();
        // Advances the main looper clock by 1.1 s so that work the tap posted with a delay up to
        // that long gets to run before the request is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(Host.waitUntil(() -> BusServer.lastParams("/api/PushStatus") != null, 5000));
        assertEquals("0", BusServer.lastParams("/api/PushStatus").get("status"));
        // The default is "1", so this passes only if the app actually stored "0".
        assertEquals("0", config.getSharedPreferences("share", 0).getString("Gcm_Status", "1"));
        // The default is "0", so this waits until the app records "1" after the server's reply.
        assertTrue(Host.waitUntil(() -> "1".equals(config.getSharedPreferences("share", 0).getString("GcmUpdata", "0")), 5000));
    }

    @Test
    public void registrationGetsACodeAndSavesTheVerifiedPhoneEncrypted() throws Exception {
        type(R.id.edtOrderPhone, PHONE);
        type(R.id.edtOrderName, "Tester");
        // Kept by identity so the wait below ends only when a different dialog, the reply to the
        // code request, is newest; before may be null.
        Dialog before = ShadowDialog.getLatestDialog();
        config.findViewById(R.id.btnGetVerifcode).performClick();
        assertTrue(Host.waitUntil(() -> ShadowDialog.getLatestDialog() != before, 5000));
        // The server keeps the code it issued for this phone, and the test types that same code
        // back.
        assertNotNull(BusServer.lastCode(PHONE));
        close();
        type(R.id.edtVerifyCode, BusServer.lastCode(PHONE));
        verify();
        assertTrue(Host.waitUntil(() -> BusServer.isVerified(PHONE), 5000));
        assertTrue(Host.waitUntil(() -> !pDB.get("ORDER_PHONE", "").isEmpty(), 5000));
        String stored = pDB.get("ORDER_PHONE", "");
        assertNotEquals(PHONE, stored);
        // The bytes of the RANDOM_KEY preference serve as both the AES key and the CBC IV.
        byte[] key = pDB.get("RANDOM_KEY", "").getBytes();
        // The stored value differs from PHONE yet decrypts back to it, so the phone is saved only
        // in encrypted form.
        assertEquals(PHONE, new String(pAES.decryptBase64EncodeData(stored.getBytes(), key, key, "AES/CBC/PKCS5Padding")));
        // the OK button of the success dialog returns to the home screen
        Host.waitUntil(() -> false, 200);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        // A condition that is never true simply pumps the main looper for 200 ms; the returned
        // false is ignored.
        Host.waitUntil(() -> false, 200);
        assertTrue(Host.next(config) instanceof StartUp);
    }

    @Test
    public void registrationRejectsBadInputAndAWrongCode() {
        // With both fields empty, the phone check is the first to fail.
        config.findViewById(R.id.btnGetVerifcode).performClick();
        assertEquals(config.getString(R.string.setting_err_nophone), dialogSays(config.getString(R.string.setting_err_nophone)));
        close();
        // Ten digits, but in a format the app rejects, so the format message follows the
        // missing-phone one.
        type(R.id.edtOrderPhone, "1234567890");
        config.findViewById(R.id.btnGetVerifcode).performClick();
        assertEquals(config.getString(R.string.setting_err_phone_format), dialogSays(config.getString(R.string.setting_err_phone_format)));
        close();
        type(R.id.edtOrderPhone, PHONE);
        config.findViewById(R.id.btnGetVerifcode).performClick();
        assertEquals(config.getString(R.string.setting_err_noname), dialogSays(config.getString(R.string.setting_err_noname)));
        close();
        // The "!" makes the name fail the format check after a name is present.
        type(R.id.edtOrderName, "Tester!");
        config.findViewById(R.id.btnGetVerifcode).performClick();
        assertEquals(config.getString(R.string.setting_err_name_format), dialogSays(config.getString(R.string.setting_err_name_format)));
        close();
        type(R.id.edtOrderName, "Tester");
        // Both fields are valid now, but no code has been typed, so verifying reports the missing
        // code.
        verify();
        assertEquals(config.getString(R.string.setting_err_nocode), dialogSays(config.getString(R.string.setting_err_nocode)));
        close();

        Dialog before = ShadowDialog.getLatestDialog();
        config.findViewById(R.id.btnGetVerifcode).performClick();
        assertTrue(Host.waitUntil(() -> ShadowDialog.getLatestDialog() != before, 5000));
        assertNotNull(BusServer.lastCode(PHONE));
        close();
        // Always differs from the issued code: if the server issued "000000" the test types
        // "111111", otherwise it types "000000".
        String wrong = BusServer.lastCode(PHONE).equals("000000") ? "111111" : "000000";
        type(R.id.edtVerifyCode, wrong);
        verify();
        // Waits until the app has sent the verification to the server, then pumps 300 ms more so
        // the reply can be handled.
        assertTrue(Host.waitUntil(() -> BusServer.calls("/api/SettingUser") > 0, 5000));
        Host.waitUntil(() -> false, 300);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertFalse(BusServer.isVerified(PHONE));
        // A rejected code leaves the stored phone empty.
        assertEquals("", pDB.get("ORDER_PHONE", ""));
    }
}
