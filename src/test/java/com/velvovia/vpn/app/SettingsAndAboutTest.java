/*
 * Drives SettingActivity and AboutActivity through Robolectric and checks what each user action
 * leaves behind in preferences, notifications, started intents, toasts and dialogs. Every test
 * builds fresh activities with buildActivity(...).setup(), acts through performClick on looked-up
 * views, then reads the outcome from shadows or the preference stores. Idling the main looper is
 * what lets posted work, such as the later update-check answer or a boot broadcast, run before the
 * assertions. Static state that outlives a test is reset after each one, so the tests do not
 * depend on their order.
 */
package com.velvovia.vpn.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.stat.util.DebugLog;
import co.mellevel.lib.utils.VpnSharePref;

import com.velvovia.vpn.activity.MainActivity;
import com.velvovia.vpn.apps.VpnConfig;
import com.velvovia.vpn.service.LaunchService;
import com.velvovia.vpn.update.UpdateManager;
import com.velvovia.vpn.util.FileUtils;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Settings: the three switches, the About link and the start with the device; About: version,
 * update check, debug mode.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndAboutTest {

    /**
     * Runs after every test because VpnConfig.debugHost and debugPort are static fields that the
     * debug-mode tests assign, and a later test in the same process would otherwise still see
     * them.
     */
    @After
    public void resetStatics() throws Exception {
        VpnConfig.debugHost = "";
        VpnConfig.debugPort = 0;
        // UpdateManager is a process singleton; no later test finds the update announced here
        Field field = UpdateManager.class.getDeclaredField("instance");
        // The field is private, so access must be opened before it can be written; for a static
        // field, set takes a null target.
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Casts without a check: an id whose view is not a SwitchCompat throws ClassCastException, and
     * an id missing from the layout gives null.
     */
    private static SwitchCompat switchOf(SettingActivity activity, int id) {
        return (SwitchCompat) activity.findViewById(id);
    }

    @Test
    public void switchesShowDefaultsAndStoreWhatTheUserSets() {
        // A fresh Robolectric run starts with empty preferences, so the three switches show their
        // built-in defaults: device start off, VPN start on and notifications on.
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(switchOf(activity, R.id.connect_android_starts_btn).isChecked());
        assertTrue(switchOf(activity, R.id.connect_vpn_starts_btn).isChecked());
        assertTrue(switchOf(activity, R.id.switchNotification).isChecked());

        // performClick on a SwitchCompat toggles its checked state, which fires the activity's
        // listener and stores the new value.
        switchOf(activity, R.id.connect_android_starts_btn).performClick();
        switchOf(activity, R.id.connect_vpn_starts_btn).performClick();
        // Each getBoolean default is the opposite of the expected value, so an assertion can only
        // pass if a value was actually stored.
        assertTrue(AppContext.getAppPrefs().getBoolean("connect_when_mobile_starts", false));
        assertFalse(AppContext.getAppPrefs().getBoolean("connect_when_vpn_starts", true));

        // reopened, the screen shows the stored values
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The second instance reads the preferences during its own setup, so its switches show
        // what the first one stored.
        assertTrue(switchOf(again, R.id.connect_android_starts_btn).isChecked());
        assertFalse(switchOf(again, R.id.connect_vpn_starts_btn).isChecked());
    }

    @Test
    public void notificationsOffIsStoredAndClearsTheAppsReminders() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notifications under ids 1 and 2 give the switch something to clear.
        manager.notify(1, new Notification());
        manager.notify(2, new Notification());

        switchOf(activity, R.id.switchNotification).performClick();
        // The default passed is true, so false can only come from a stored value.
        assertFalse(VpnSharePref.getInstance().getNotificationStatus(true));
        // The shadow's size counts the notifications still posted, so zero shows that switching
        // off cancelled both.
        assertEquals(0, shadowOf(manager).size());

        // Turning the switch back on stores true; it does not bring back the cancelled
        // notifications, and the test only checks the preference.
        switchOf(activity, R.id.switchNotification).performClick();
        assertTrue(VpnSharePref.getInstance().getNotificationStatus(false));
    }

    @Test
    public void aboutShowsVersionAndAnswersTheUpdateCheck() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.textview_about_us).performClick();
        // The shadow records the intent the About link starts instead of launching it, so it is
        // checked by class name.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        // Passing the captured intent to buildActivity starts AboutActivity the way the link
        // would.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("V 1.0", ((TextView) about.findViewById(R.id.textViewCurrentVersion)).getText().toString());
        about.findViewById(R.id.textViewVersion).performClick();
        // The checking toast appears during the click itself, before any looper time passes.
        assertEquals(about.getString(R.string.settings_version_checking), ShadowToast.getTextOfLatestToast());
        // The answer is posted for later; advancing the main looper's clock two seconds runs it,
        // and without that the latest toast would still be the checking one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(about.getString(R.string.settings_version_no_update), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceStartOpensTheConsentScreenOnlyWithTheSettingOn() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // sendBroadcast only queues delivery on the main looper; idling it runs the receivers
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // One click turns device start on and stores connect_when_mobile_starts, so the next boot
        // broadcast takes the other path.
        switchOf(settings, R.id.connect_android_starts_btn).performClick();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent authority = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthorityActivity.class.getName(), authority.getComponent().getClassName());
        // The start comes from a broadcast and not from an activity, so the intent must carry
        // FLAG_ACTIVITY_NEW_TASK; the bitwise test checks that flag among any others.
        assertTrue((authority.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // consent already given: the launch service opens the main screen, whose auto-connect follows
        ShadowVpnService.setPrepareResult(null);
        // With prepare returning null, VpnService reports consent as already granted, so
        // AuthorityActivity skips the consent screen and starts LaunchService.
        Robolectric.buildActivity(AuthorityActivity.class, authority).setup();
        Intent launch = shadowOf(app).getNextStartedService();
        assertEquals(LaunchService.class.getName(), launch.getComponent().getClassName());
        // The shadow only records the service start; building the service and delivering one start
        // command (flags 0, startId 1) is what makes it open MainActivity.
        Robolectric.buildService(LaunchService.class, launch).create().startCommand(0, 1);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // consent refused: the transparent screen closes and starts no service
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETTINGS"));
        // A non-null prepare result means consent is still needed, so AuthorityActivity launches
        // that intent for a result.
        AuthorityActivity refused = Robolectric.buildActivity(AuthorityActivity.class, authority).setup().get();
        Intent asked = shadowOf(refused).getNextStartedActivityForResult().intent;
        // Answering the very intent it asked with RESULT_CANCELED plays out the user refusing.
        shadowOf(refused).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(refused.isFinishing());
        // The LaunchService intent from the consent-given case was already taken off the shadow's
        // queue, so null here means the refusal started nothing new.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void updateCheckOffersANewerOnlineVersion() {
        Map<String, Object> online = new HashMap<>();
        // The update entry is a JSON string under app_update_config, with enable true and a
        // version_code of 7, which this test expects to count as newer than the installed build.
        online.put("app_update_config", "{\"enable\":true,\"version_code\":7,\"version_name\":\"7.0\","
                + "\"title\":\"Update to 7.0\",\"description\":\"Faster servers\",\"shows_daily\":1,"
                + "\"interval_hours\":0,\"gp_url\":\"https://localhost/app\"}");
        FirebaseConfigManager.updateOnlineConfig(online);
        // Idling lets any work that updateOnlineConfig posted finish before the About screen reads
        // the config.
        shadowOf(Looper.getMainLooper()).idle();

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.textViewVersion).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // getLatestDialog returns the dialog created last; its title view showing the JSON's title
        // proves that the dialog was built from this config.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update to 7.0", ((TextView) dialog.findViewById(R.id.update_title)).getText().toString());
        // The latest toast is still the checking one: once an update is found, no no-update toast
        // follows.
        assertEquals(about.getString(R.string.settings_version_checking), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fiveLogoTapsToggleDebugModeAndItsSettingsEntry() {
        // the app started with the saved mode off: no debug output
        assertFalse(DebugLog.isDebug());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View logo = about.findViewById(R.id.iv_logo);
        View debugEntry = about.findViewById(R.id.tv_debug_setting);
        // Four taps are one short of the five that switch the mode, so the entry stays invisible.
        for (int i = 0; i < 4; i++) {
            logo.performClick();
        }
        assertEquals(View.INVISIBLE, debugEntry.getVisibility());
        logo.performClick();
        assertEquals(View.VISIBLE, debugEntry.getVisibility());
        // The fifth tap stores DEBUG_MODE as true; the false default keeps the check meaningful.
        assertTrue(AppContext.getAppPrefs().getBoolean("DEBUG_MODE", false));

        // the mode is kept on the next visit, and five more taps switch it off and drop the override
        AboutActivity again = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The new AboutActivity reads DEBUG_MODE during setup and shows the entry straight away.
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_debug_setting).getVisibility());
        // Host and port are set here so the test can see switching the mode off clear them.
        VpnConfig.debugHost = "127.0.0.1";
        VpnConfig.debugPort = 1194;
        for (int i = 0; i < 5; i++) {
            again.findViewById(R.id.iv_logo).performClick();
        }
        assertFalse(AppContext.getAppPrefs().getBoolean("DEBUG_MODE", true));
        assertEquals(View.INVISIBLE, again.findViewById(R.id.tv_debug_setting).getVisibility());
        // Switching off leaves the same empty host and zero port that resetStatics writes.
        assertEquals("", VpnConfig.debugHost);
        assertEquals(0, VpnConfig.debugPort);
    }

    @Test
    public void debugModeNamesTheServerOfAConfigWithoutAnAuthLine() throws Exception {
        // the engine's config of a connection whose template has no auth line: remote comes last
        File config = new File(RuntimeEnvironment.getApplication().getCacheDir(), "client.conf");
        // Written into the app's cache directory as client.conf, with the remote line last and no
        // auth line after it.
        FileUtils.writeString(config.getPath(), "client\ndev tun\nremote 127.0.0.1 1194 tcp\n", "UTF-8");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        for (int i = 0; i < 5; i++) {
            about.findViewById(R.id.iv_logo).performClick();
        }
        // Five taps switch debug mode on, and the toast must end with an arrow followed by the
        // remote line's host, port and protocol; the toast text doubles as the failure message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("-->127.0.0.1 1194 tcp"));
    }
}
