/*
 * Tests the context-menu actions that sit behind the ringtoneAllowed and shareAllowed flags.
 * launch() sets the flags to true by reflection after the activity is set up. select() calls
 * onContextItemSelected with a RoboMenuItem whose group picks the action (1 ringtone, 4 share) and
 * whose id picks the row. The ringtone test walks through the write-settings screen and the
 * storage permission before SetRingtoneService reports back. The other tests check the refusal
 * toasts and the ACTION_SEND intent.
 */
package com.mivorio.dev137436.app223581;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private AppHost host;
    private Radio17187 activity;

    /** Launches the app with the named menu flags turned on by reflection (the app ships them false). */
    private void launch(String... flags) throws Exception {
        // AppHost.startStation() runs before the host is built. External storage is marked
        // mounted, because the ringtone copy goes to the public Ringtones directory.
        AppHost.startStation();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        activity = Robolectric.buildActivity(Radio17187.class, launch).setup().get();
        host.await(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter() != null);
        // The flags are instance boolean fields set after setup, so they affect only later menu
        // handling. If a field is renamed, getDeclaredField throws NoSuchFieldException.
        for (String flag : flags) {
            java.lang.reflect.Field field = Radio17187.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.setBoolean(activity, true);
        }
    }

    private void select(int group, int row) {
        // The item id is the row position, matching the ids the context menu assigns.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package: MODE_ALLOWED when allowed
        // is true, MODE_ERRORED otherwise.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getOpPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void fileRowBecomesTheDefaultRingtone() throws Exception {
        launch("ringtoneAllowed");
        // Both gates start closed, so the flow must pass the settings screen and then the
        // permission request.
        allowWriteSettings(false);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AtomicReference<Intent> done = new AtomicReference<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                done.set(intent);
            }
        }, filter);

        select(1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The activity opens the write-settings screen with request code 50. Once the op is
        // allowed, the returned result leads it to ask for WRITE_EXTERNAL_STORAGE.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission result is delivered by calling the callback directly, after the grant.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        host.await(() -> done.get() != null);
        // The error-message extra is the assertion message, so a failure shows the service's
        // reason.
        assertEquals(done.get().getStringExtra(SetRingtoneService.ERROR_MESSAGE), SetRingtoneService.RINGTONE_SET, done.get().getAction());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.wav");
        // The copy must be 44 + 8000 * 300 * 2 = 4,800,044 bytes.
        assertEquals(44 + 8000 * 300 * 2, copy.length());
        // Robolectric's media provider takes no insert, so the app falls back to the file's own uri.
        assertEquals(Uri.fromFile(copy), RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveRowAndPhoneWithoutRadioAreRefused() throws Exception {
        launch("ringtoneAllowed");
        // Storage permission is granted up front, so any refusal below comes from the row or the
        // phone type.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.run();
        // Row 0 is the live stream, refused with a toast. With the phone type set to none, file
        // row 1 is refused too, and no service is started either time.
        select(1, 0);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 1);
        assertEquals("This device has no phone service for a ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        launch("shareAllowed");
        // Group 4 on row 1 sends plain text joining the track title and its station URL.
        select(4, 1);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Track one " + AppHost.STATION + "/files/track1.wav", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
