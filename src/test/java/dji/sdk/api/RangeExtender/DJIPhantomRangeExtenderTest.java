package dji.sdk.api.RangeExtender;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIDroneTypeDef.DJIDroneType;
import dji.sdk.api.RangeExtender.DJIRangeExtenderMsgTypeDef.RangeExtenderActionResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.connectbot.service.TerminalManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The range extender's Wi-Fi settings over the SSH session stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DJIPhantomRangeExtenderTest {
    private Application app;
    private DJIRangeExtender extender;
    private final List<RangeExtenderActionResult> results = new ArrayList<RangeExtenderActionResult>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TerminalManager service = Robolectric.setupService(TerminalManager.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TerminalManager.class),
                service.onBind(null));
        DJIDrone.initWithType(app, DJIDroneType.DJIDrone_Vision);
        extender = DJIDrone.getDjiRangeExtender();
    }

    private void onWifi(String ssid) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The last answer once the extender's delayed steps have run. */
    private RangeExtenderActionResult settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }

    @Test
    public void bindsRenamesAndSetsThePassword() {
        onWifi("Phantom_1a2b3c");
        extender.connectRangeExtender(app, results::add);
        assertEquals(RangeExtenderActionResult.Connect_Result_Successed, settle());

        extender.bindRangeExtenderWithCameraMAC("60:60:1F:0A:0B:0C", "Phantom_cam01", results::add);
        assertEquals(RangeExtenderActionResult.Bind_Result_Successed, settle());
        // Each change reboots the extender, ending the session; the SDK connects again by itself
        // and reads its settings.
        assertEquals(RangeExtenderActionResult.Connect_Result_Successed, settle());
        assertEquals("60:60:1F:0A:0B:0C", extender.getCurrentBindingMAC());
        assertEquals("Phantom_cam01", extender.getCurrentBindingSSID());

        extender.renameSsidOfRangeExtender("Phantom_repeater2", results::add);
        assertEquals(RangeExtenderActionResult.Rename_Result_Successed, settle());
        assertEquals(RangeExtenderActionResult.Connect_Result_Successed, settle());

        extender.setRangeExtenderWifiPassword("abc12345", results::add);
        assertEquals(RangeExtenderActionResult.SetPassword_Result_Successed, settle());
        assertEquals(RangeExtenderActionResult.Connect_Result_Successed, settle());
        assertEquals("abc12345", extender.getRangeExtenderWifiPassword());
        assertEquals("Phantom_cam01", extender.getCurrentBindingSSID());

        extender.disconnectRangeExtender(app, results::add);
        assertEquals(RangeExtenderActionResult.DisConnect_Result_Successed, settle());
    }

    @Test
    public void refusesNamesAndPasswordsOutsideTheRules() {
        onWifi("Phantom_1a2b3c");
        extender.connectRangeExtender(app, results::add);
        assertEquals(RangeExtenderActionResult.Connect_Result_Successed, settle());
        String[] names = {"Repeater_1", "Phantom_" + "x".repeat(25), "Phantom_a-b"};
        for (String name : names) {
            extender.renameSsidOfRangeExtender(name, results::add);
            assertEquals(name, RangeExtenderActionResult.Rename_Result_Failed, settle());
        }
        String[] passwords = {"abc1234", "abcdefgh123456789", "abcd_1234"};
        for (String password : passwords) {
            extender.setRangeExtenderWifiPassword(password, results::add);
            assertEquals(password, RangeExtenderActionResult.SetPassword_Result_Failed, settle());
        }
        extender.disconnectRangeExtender(app, results::add);
        settle();
    }

    @Test
    public void connectFailsOnAnotherNetwork() {
        onWifi("HomeNetwork");
        extender.connectRangeExtender(app, results::add);
        assertEquals(RangeExtenderActionResult.Connect_Result_Failed, settle());
        extender.disconnectRangeExtender(app, results::add);
        settle();
        // once more, with nothing left to let go
        results.clear();
        extender.disconnectRangeExtender(app, results::add);
        assertEquals(RangeExtenderActionResult.DisConnect_Result_Successed, settle());
    }
}
