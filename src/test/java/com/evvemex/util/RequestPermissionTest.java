/*
 * Drives RequestHelper's special-access prompts, PermissionHelper's runtime request flow,
 * SysWrapper's helpers and KeyboardStateChangeMonitor from a set-up MainActivity under
 * Robolectric. Every callback outcome is appended to one list, so each test asserts the exact
 * order of grants and denials. A prompt is an InfoDialog whose button starts RequestActivity or
 * PermissionActivity with a transparent theme; that page opens the system screen or request,
 * reports to the callback when it returns, and finishes.
 */
package com.evvemex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.evvemex.sys.SysWrapper;
import com.gardevo.hunterbtt.MainActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** RequestHelper's prompts, PermissionHelper, SysWrapper and the keyboard monitor, driven from MainActivity, Robolectric playing the system's side. */
@RunWith(RobolectricTestRunner.class)
public class RequestPermissionTest {
    private static final String PACKAGE = "com.gardevo.hunterbtt";
    /**
     * Outcomes in the order they arrive, as "granted" or "denied " plus the reason; tests compare
     * the whole list, so an extra or missing callback fails them.
     */
    private final List<String> got = new ArrayList<>();
    private final IRequestResult result = new IRequestResult() {
        public void onGranted() { got.add("granted"); }
        public void onDenied(String why) { got.add("denied " + why); }
    };
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void idle() {
        // Runs whatever the code has posted to the main thread, such as showing a dialog or
        // delivering a callback after a key press.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The prompts shown; Cordova's own page-load timeout may show an AlertDialog beside them. */
    private static List<InfoDialog> prompts() {
        // Several InfoDialogs can be shown in one test; only those are kept, in the order they
        // were shown.
        List<InfoDialog> prompts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof InfoDialog) prompts.add((InfoDialog) dialog);
        }
        return prompts;
    }

    private InfoDialog prompt() {
        // The latest prompt is the one under test, and it must still be on screen.
        InfoDialog dialog = prompts().get(prompts().size() - 1);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private String message() {
        return ((TextView) prompt().findViewById(R.id.dialog_message)).getText().toString();
    }

    /** OK on the prompt, RequestActivity opens the settings screen, the user changes nothing or grants, comes back. */
    private Intent throughSettings(Runnable user) {
        InfoDialog dialog = prompt();
        // Clicking the button closes the prompt and starts RequestActivity, which is resolved
        // through the manifest to check that it runs with the transparent permission theme.
        dialog.findViewById(R.id.dialog_button).performClick();
        assertFalse(dialog.isShowing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(R.style.Theme_Transparent_Permission, activity.getPackageManager().resolveActivity(started, 0).activityInfo.theme);
        RequestActivity page = Robolectric.buildActivity(RequestActivity.class, started).setup().get();
        ShadowActivity.IntentForResult settings = shadowOf(page).getNextStartedActivityForResult();
        // RequestActivity opens the settings screen for a result with request code 4000; the
        // rotated-page case in the battery test feeds that code back by hand.
        assertEquals(4000, settings.requestCode);
        // The user's change is applied before the result returns, and the result is
        // RESULT_CANCELED even when the user granted, so the outcome comes from rechecking the
        // state rather than from the result code.
        user.run();
        shadowOf(page).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(page.isFinishing());
        return settings.intent;
    }

    private void pressBack() {
        // Idling first lets a prompt posted by the request appear before the key is sent; a back
        // press is a down then an up event, and the idle after it lets the resulting denial be
        // delivered.
        idle();
        prompt().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        prompt().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void drawOverlaysPromptsAndChecksAfterSettings() {
        // With overlays not allowed the request prompts, naming the app after an arrow, and
        // granting on the settings screen reports granted.
        ShadowSettings.setCanDrawOverlays(false);
        RequestHelper.requestDrawOverLays(activity, result, null, 0);
        assertTrue(message().contains("->HunterBTT"));
        Intent settings = throughSettings(() -> ShadowSettings.setCanDrawOverlays(true));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + PACKAGE, settings.getDataString());
        assertEquals("[granted]", got.toString());

        // a custom message takes the app name too; with a delay the check waits for it
        ShadowSettings.setCanDrawOverlays(false);
        // The custom message is a format string: %1$s takes the app name and %% gives a percent
        // sign, so the text is "HunterBTT: 100%".
        RequestHelper.requestDrawOverLays(activity, result, "%1$s: 100%%", 500);
        assertEquals("HunterBTT: 100%", message());
        throughSettings(() -> { });
        // There is still one outcome right after returning: with a 500 ms delay the recheck is
        // posted, and only after idling that long does it report the unchanged denial.
        assertEquals(1, got.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("denied cancel", got.get(1));

        RequestHelper.requestDrawOverLays(activity, result, null, 0);
        // Dismissing the prompt with back is reported with its own reason, distinct from a denial
        // after settings.
        pressBack();
        assertEquals("denied click cancel button", got.get(2));
        ShadowSettings.setCanDrawOverlays(true);
        // When overlays are already allowed the callback is granted at once, with no prompt and no
        // idling.
        RequestHelper.requestDrawOverLays(activity, result, null, 0);
        assertEquals("granted", got.get(3));
    }

    @Test
    public void batteryOptimizationsPromptsAndChecksAfterSettings() {
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        RequestHelper.requestIgnoringBatteryOptimizations(activity, result, null, 0);
        assertTrue(message().contains("->HunterBTT->"));
        // First round: the user changes nothing, so "denied cancel" is recorded.
        Intent settings = throughSettings(() -> { });
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.getAction());
        assertEquals("package:" + PACKAGE, settings.getDataString());
        RequestHelper.requestIgnoringBatteryOptimizations(activity, result, null, 0);
        // Second round: the exemption is granted while the settings screen is open, and the
        // helper's own check sees it afterwards; the next request is then granted with no prompt.
        throughSettings(() -> shadowOf(power).setIgnoringBatteryOptimizations(PACKAGE, true));
        assertTrue(RequestHelper.isIgnoringBatteryOptimizations(activity));
        RequestHelper.requestIgnoringBatteryOptimizations(activity, result, null, 0);
        shadowOf(power).setIgnoringBatteryOptimizations(PACKAGE, false);
        RequestHelper.requestIgnoringBatteryOptimizations(activity, result, null, 0);
        pressBack();
        // a device without that settings screen: RequestActivity reports START_ERROR, read as not granted
        shadowOf(activity.getApplication()).checkActivities(true);
        RequestHelper.requestIgnoringBatteryOptimizations(activity, result, null, 0);
        prompt().findViewById(R.id.dialog_button).performClick();
        // With activity checking on, starting the unresolvable settings intent fails, and the page
        // finishes at once after reporting a denial.
        assertTrue(Robolectric.buildActivity(RequestActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get().isFinishing());
        // rotated while the settings screen is open: the new page starts nothing again and answers
        shadowOf(activity.getApplication()).checkActivities(false);
        RequestHelper.requestIgnoringBatteryOptimizations(activity, result, null, 0);
        prompt().findViewById(R.id.dialog_button).performClick();
        ActivityController<RequestActivity> page = Robolectric.buildActivity(RequestActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // Clearing first makes the recreated page's started-activity queue show only what the new
        // instance itself starts.
        shadowOf(page.get()).clearNextStartedActivities();
        assertNull(shadowOf(page.recreate().get()).getNextStartedActivity());
        // The result is delivered straight to the recreated page, which still reports to the
        // caller and then finishes.
        page.get().onActivityResult(4000, Activity.RESULT_CANCELED, null);
        assertTrue(page.get().isFinishing());
        // without its callback (no id) the page only closes
        assertTrue(Robolectric.buildActivity(RequestActivity.class).setup().get().isFinishing());
        // Six outcomes in order: no change, grant, already exempt, back, start failure, rotated
        // page; the page without an id adds none.
        assertEquals("[denied cancel, granted, granted, denied click cancel button, denied cancel, denied cancel]", got.toString());
    }

    @Test
    public void backgroundRunnableByBrand() throws Exception {
        // Brand names come back in lower case; for this brand the request answers granted without
        // showing any prompt.
        ShadowBuild.setBrand("Samsung");
        assertEquals("samsung", RequestHelper.getBrandName());
        RequestHelper.requestBackgroundRunnable(activity, result);
        assertTrue(prompts().isEmpty());
        assertEquals("[granted]", got.toString());

        ShadowBuild.setBrand("HUAWEI");
        assertEquals("huawei", RequestHelper.getBrandName());
        // A true isBackgroundRunnable flag in the app's run.info preferences skips the prompt and
        // answers granted.
        activity.getSharedPreferences(PACKAGE + ".run.info", Context.MODE_MULTI_PROCESS).edit()
                .putBoolean("isBackgroundRunnable", true).commit();
        RequestHelper.requestBackgroundRunnable(activity, result);
        assertTrue(prompts().isEmpty());
        assertEquals("[granted, granted]", got.toString());

        // not stored: with notifications allowed, the brand prompt leads to its settings screen
        activity.getSharedPreferences(PACKAGE + ".run.info", Context.MODE_MULTI_PROCESS).edit()
                .putBoolean("isBackgroundRunnable", false).commit();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        RequestHelper.requestBackgroundRunnable(activity, result);
        assertTrue(message().contains("HunterBTT->"));
        // Returning from the general settings screen answers granted even though the user changed
        // nothing there.
        assertEquals(Settings.ACTION_SETTINGS, throughSettings(() -> { }).getAction());
        assertEquals("[granted, granted, granted]", got.toString());

        // without the notification permission its prompt and screen come first, then the brand's
        ShadowBuild.setBrand("vivo");
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        RequestHelper.requestBackgroundRunnable(activity, result);
        // The first round trip is the notification prompt, which opens the app's details screen;
        // the second is the brand's own prompt, whose settings intent carries the package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, throughSettings(() -> { }).getAction());
        assertTrue(message().contains("HunterBTT->权限"));
        assertEquals("package:" + PACKAGE, throughSettings(() -> { }).getDataString());
        assertEquals("[granted, granted, granted, granted]", got.toString());
        // dismissing the notification prompt is a denial
        RequestHelper.requestBackgroundRunnable(activity, result);
        pressBack();
        assertEquals("denied click cancel button", got.get(4));

        // the vendor's own app on external storage names the brand first
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Android/data/com.miui.securitycenter").mkdirs());
        assertEquals("xiaomi", RequestHelper.getBrandName());
    }

    @Test
    public void permissionHelperAsksThroughPermissionActivity() {
        // Granting INTERNET leaves coarse and fine location as the only missing permissions, the
        // two the page is expected to ask for.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        List<String> answers = new ArrayList<>();
        PermissionHandler handler = new PermissionHandler() {
            public void onPermissionGranted(String func) { answers.add("granted " + func); }
            public void onPermissionDenied(String func, ArrayList<String> denied) { answers.add("denied " + func + " " + denied); }
        };
        PermissionConfig config = PermissionSetting._global.get("location");
        String[] missing = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Two rounds through the same flow: first fine location is refused, then both are allowed;
        // a refusal lists only the refused permission.
        for (int[] grants : new int[][]{{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED},
                {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}}) {
            new PermissionHelper(activity, config).setPermissionHandler(handler).check("default");
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(R.style.Theme_Transparent_Permission, activity.getPackageManager().resolveActivity(started, 0).activityInfo.theme);
            PermissionActivity page = Robolectric.buildActivity(PermissionActivity.class, started).setup().get();
            ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
            // The page asks the system with the config's request code for "default", 3000, and
            // only for the permissions not yet held.
            assertEquals(3000, asked.requestCode);
            assertArrayEquals(missing, asked.requestedPermissions);
            // Robolectric records the system permission request as a started activity with this
            // action.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(page).getNextStartedActivity().getAction());
            page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grants);
            assertTrue(page.isFinishing());
        }
        assertEquals("[denied default [" + missing[1] + "], granted default]", answers.toString());
        assertTrue(config.isGranted("default"));
        // rotated while the dialog shows: the new page asks nothing again and answers the caller;
        // an interrupted request (empty arrays) is a denial
        new PermissionHelper(activity, config).setPermissionHandler(handler).check("default");
        ActivityController<PermissionActivity> rotated = Robolectric.buildActivity(PermissionActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(rotated.get()).getNextStartedActivity().getAction());
        PermissionActivity page = rotated.recreate().get();
        assertNull(shadowOf(page).getNextStartedActivity());
        page.onRequestPermissionsResult(3000, new String[0], new int[0]);
        // The denial lists both permissions that were asked for, not just one.
        assertEquals("denied default " + Arrays.asList(missing), answers.get(2));
        // below 6.0 the permissions come with the install: granted at once
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        new PermissionHelper(activity, config).setPermissionHandler(handler).check("default");
        assertTrue(Robolectric.buildActivity(PermissionActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get().isFinishing());
        // SDK_INT is a static field seen by the whole run, so it is set back to 35 before the
        // assertion that could fail.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        assertEquals("granted default", answers.get(3));

        // everything held, or nothing needed on this SDK (sqlite below 33 only): granted at once
        shadowOf(activity.getApplication()).grantPermissions(missing);
        new PermissionHelper(activity, config).setPermissionHandler(handler).check("default");
        new PermissionHelper(activity, PermissionSetting._global.get("sqlite")).setPermissionHandler(handler).check("default");
        // Neither check starts an activity; both answer granted immediately, which brings the
        // total to six answers.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(6, answers.size());
        assertEquals("granted default", answers.get(5));
    }

    @Test
    public void sysWrapperSnapshotSettingsAndPermission() throws Exception {
        List<String> answers = new ArrayList<>();
        ICordovaCallback callback = new ICordovaCallback() {
            public void success(JSONObject message) { answers.add("ok " + message); }
            public void success(String message) { answers.add("ok " + message); }
            public void error(JSONObject message) { answers.add("error " + message); }
            public void error(String message) { answers.add("error " + message); }
        };
        SysWrapper sys = new SysWrapper();
        // Without a target the snapshot is written under the cache directory, and its path is
        // passed to success.
        sys.getSnapshot(activity, callback);
        File target = new File(activity.getCacheDir(), "shots/mark.png");
        // A file URI target is saved at that file, with success reporting the plain path rather
        // than the URI; the missing shots directory is created on the way.
        sys.getSnapshot(activity, callback, Uri.fromFile(target).toString());
        // A target under the previous PNG cannot be written because its parent is a file, so error
        // is called with the failure message.
        sys.getSnapshot(activity, callback, new File(target, "under-a-file.png").getPath());
        assertEquals(3, answers.size());
        assertTrue(answers.get(0), answers.get(0).startsWith("ok " + activity.getCacheDir().getPath()));
        assertEquals("ok " + target.getPath(), answers.get(1));
        assertEquals("error 获取快照失败！", answers.get(2));
        View decor = activity.getWindow().getDecorView();
        // Both saved images are decoded back and must match the decor view's size, so the snapshot
        // covers the whole window.
        for (int i = 0; i < 2; i++) {
            Bitmap image = BitmapFactory.decodeFile(answers.get(i).substring(3));
            assertEquals(decor.getWidth(), image.getWidth());
            assertEquals(decor.getHeight(), image.getHeight());
        }

        // The given request code, here 7, is passed through with the app details screen for this
        // package.
        sys.openApplicationSettings(activity, 7);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, asked.intent.getAction());
        assertEquals(Uri.parse("package:" + PACKAGE), asked.intent.getData());
        assertEquals(7, asked.requestCode);

        assertFalse(SysWrapper.hasPermission(activity, Manifest.permission.CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(SysWrapper.hasPermission(activity, Manifest.permission.CAMERA));
    }

    @Test
    public void keyboardMonitorReportsOpenAndClose() {
        int[] bottom = {0};
        // the input method's side: it shrinks the window's visible frame while it is up
        View field = new View(activity) {
            @Override
            public void getWindowVisibleDisplayFrame(Rect rect) {
                rect.set(0, 0, 100, bottom[0]);
            }
        };
        activity.addContentView(field, new android.view.ViewGroup.LayoutParams(100, 100));
        List<Boolean> states = new ArrayList<>();
        // Each global layout pass lets the monitor compare the reported visible frame with its
        // screen height and hand the resulting state to states.
        KeyboardStateChangeMonitor monitor = new KeyboardStateChangeMonitor(field, states::add);
        field.getViewTreeObserver().addOnGlobalLayoutListener(monitor);
        int screen = monitor.getScreenHeight();
        // Full height, three fifths, ten pixels less, full height again: the first pass reports
        // closed, the drop to three fifths reports open, the further shrink reports nothing, and
        // full height reports closed.
        for (int visible : new int[]{screen, screen * 3 / 5, screen * 3 / 5 - 10, screen}) {
            bottom[0] = visible;
            field.requestLayout();
            // Idling 20 ms lets the requested layout run and the listener fire before the next
            // height is set.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(Arrays.asList(false, true, false), states);
        assertFalse(monitor.getKeyboardIsActive());
    }
}
