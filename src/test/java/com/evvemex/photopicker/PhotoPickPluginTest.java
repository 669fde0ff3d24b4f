/*
 * Drives the PhotoPick plugin's takePicture action through the host bridge under Robolectric and
 * plays each step of the activity chain by hand. The host activity starts TakePhoteActivity for
 * result 2000, and TakePhoteActivity starts a picker or camera intent. The test answers that
 * intent and passes TakePhoteActivity's result back to the host activity, then pumps the host so
 * the plugin's answer lands in lines. The helpers share lines, host and started, so in each case
 * takePicture must run before answer. Answers are read as base64 JPEG, file path or file URI
 * depending on the destination type.
 */
package com.evvemex.photopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.evvemex.util.PermissionActivity;
import com.gardevo.hunterbtt.host.AppHost;
import com.gardevo.hunterbtt.host.RecordingWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PhotoPickPluginTest {
    /**
     * Collects every answer the host records, one string per callback; payload removes lines as it
     * reads them, so leftovers show up in later checks.
     */
    private final List<String> lines = new ArrayList<>();
    private AppHost host;
    /**
     * The intent the host activity started for result, kept so answer can return
     * TakePhoteActivity's result under that same request and the host sees request code 2000.
     */
    private Intent started;

    @Before
    public void start() {
        // FileProvider keeps each authority's roots in a static cache; each test has another cache dir
        ReflectionHelpers.<HashMap<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        host = new AppHost(lines);
    }

    /** A real 200x100 JPEG: left half red, right half blue. */
    private static byte[] picture() {
        // The left half is red and the right half blue, so a test can tell a scaled picture, which
        // keeps both halves, from a cropped one.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) bitmap.setPixel(x, y, x < 100 ? Color.RED : Color.BLUE);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps the colours close to pure, so the channel checks later pass within a
        // tolerance of 16.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** The page calls takePicture with the permissions granted; gives TakePhoteActivity as started for 2000. */
    private TakePhoteActivity takePicture(String dest, String source, String side, boolean maxSize) throws Exception {
        // Granting CAMERA first skips the PermissionActivity route, which only
        // deniedPermissionAnswersGrantDenied takes.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The arguments are destination type, source, camera side, 80, the 64 by 64 bound the
        // picture must fit, and then booleans with maxSize in the tenth slot; every other value is
        // the same in all tests.
        host.exec("PhotoPick", "takePicture", new JSONArray(new Object[]{dest, source, side, 80, 64, 64,
                false, false, false, maxSize, false}).toString());
        // Taking the next started intent consumes it, so every takePicture call sees only its own
        // start.
        ShadowActivity.IntentForResult forResult = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(2000, forResult.requestCode);
        started = forResult.intent;
        // setup runs create, start and resume, so by the time it is returned TakePhoteActivity has
        // already started its picker or camera intent.
        return Robolectric.buildActivity(TakePhoteActivity.class, started).setup().get();
    }

    /** Plays the device's app answering TakePhoteActivity, then hands its result back to MainActivity. */
    private Intent answer(TakePhoteActivity take, int resultCode, Intent data) {
        // Consumes the intent TakePhoteActivity started, so callers that only need to inspect it
        // use peek instead.
        Intent request = shadowOf(take).getNextStartedActivityForResult().intent;
        shadowOf(take).receiveResult(request, resultCode, data);
        // TakePhoteActivity must finish itself once any result arrives; only then are the result
        // code and intent read next final.
        assertTrue(take.isFinishing());
        shadowOf(host.activity).receiveResult(started, shadowOf(take).getResultCode(), shadowOf(take).getResultIntent());
        // Runs the plugin's pending callback so its answer is in lines before the caller reads it.
        host.pump();
        return request;
    }

    private Intent answerFromLibrary(TakePhoteActivity take) {
        // Any content URI will do, because the shadow resolver serves picture's bytes for it, as a
        // gallery app would.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(host.activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(picture()));
        return answer(take, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private static BufferedImage image(byte[] jpeg) throws Exception {
        // ImageIO is a plain JVM decoder, so the check does not depend on the Android bitmap code
        // under test.
        return ImageIO.read(new ByteArrayInputStream(jpeg));
    }

    private String payload() {
        String line = lines.remove(0);
        assertTrue(line, line.startsWith("PhotoPick.takePicture OK \""));
        // Strips the prefix and the closing quote, then undoes JSON's escaped slashes, which would
        // otherwise break paths and URIs.
        return line.substring("PhotoPick.takePicture OK \"".length(), line.length() - 1).replace("\\/", "/");
    }

    @Test
    public void takePictureGivesScaledJpegAsDataPathOrUri() throws Exception {
        Intent library = answerFromLibrary(takePicture("DATA_URL", "PHOTOLIBRARY", "BACK", false));
        assertEquals(Intent.ACTION_PICK, library.getAction());
        BufferedImage scaled = image(Base64.decode(payload(), Base64.DEFAULT));
        // scaled, not cut: 200x100 fits 64x64 as 64x32 and its right half is still blue
        assertEquals(64, scaled.getWidth());
        assertEquals(32, scaled.getHeight());
        // The low byte of getRGB is blue. At x=60 the 64-wide picture is in its right half, since
        // 60 ≥ 32, so blue is near 255.
        assertEquals(255, scaled.getRGB(60, 16) & 0xff, 16);
        // Bits 16 to 23 hold red. At x=4 the picture is in its left half, so red is near 255,
        // allowing for JPEG loss.
        assertEquals(255, (scaled.getRGB(4, 16) >> 16) & 0xff, 16);

        // FILE_PATH answers a filesystem path to a file holding the same scaled JPEG.
        answerFromLibrary(takePicture("FILE_PATH", "PHOTOLIBRARY", "BACK", false));
        File file = new File(payload());
        assertEquals(64, image(Files.readAllBytes(file.toPath())).getWidth());

        // FILE_URI answers a file: URI that points to an existing file.
        answerFromLibrary(takePicture("FILE_URI", "PHOTOLIBRARY", "BACK", false));
        Uri uri = Uri.parse(payload());
        assertEquals("file", uri.getScheme());
        assertTrue(new File(uri.getPath()).isFile());

        // The CAMERA source starts MediaStore.ACTION_IMAGE_CAPTURE; peek leaves it unanswered, so
        // no answer follows.
        TakePhoteActivity camera = takePicture("DATA_URL", "CAMERA", "BACK", false);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(camera).peekNextStartedActivityForResult().intent.getAction());
        assertTrue(lines.toString(), lines.isEmpty());
    }

    @Test
    public void cameraAsksForTheChosenSideAndItsPictureKeepsFullSizeWhenAsked() throws Exception {
        TakePhoteActivity take = takePicture("DATA_URL", "CAMERA", "FRONT", true);
        Intent camera = shadowOf(take).peekNextStartedActivityForResult().intent;
        // The front side sets the facing extra to 1 along with the front-camera flag; the BACK
        // check at the end of this test gets 0.
        assertEquals(1, camera.getIntExtra("android.intent.extras.CAMERA_FACING", -1));
        assertTrue(camera.getBooleanExtra("android.intent.extra.USE_FRONT_CAMERA", false));
        // the camera app writes the picture where EXTRA_OUTPUT points (file_paths.xml: cache/ is the cache dir)
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.gardevo.hunterbtt.fileprovider/cache/" + output.getLastPathSegment(), output.toString());
        // Plays the camera app by writing the picture into the cache file that the output URI maps
        // to.
        Files.write(new File(host.activity.getCacheDir(), output.getLastPathSegment()).toPath(), picture());
        // The camera path reads the picture from the EXTRA_OUTPUT file, so null result data is
        // enough.
        answer(take, Activity.RESULT_OK, null);
        BufferedImage full = image(Base64.decode(payload(), Base64.DEFAULT));
        // With maxSize true the 200x100 picture comes back at full size, even though the bound is
        // 64 by 64.
        assertEquals(200, full.getWidth());
        assertEquals(100, full.getHeight());

        take = takePicture("DATA_URL", "CAMERA", "BACK", false);
        assertEquals(0, shadowOf(take).peekNextStartedActivityForResult().intent
                .getIntExtra("android.intent.extras.CAMERA_FACING", -1));
    }

    @Test
    public void cancelledPictureAnswersAnError() throws Exception {
        TakePhoteActivity take = takePicture("DATA_URL", "PHOTOLIBRARY", "BACK", false);
        // RESULT_CANCELED passes through TakePhoteActivity unchanged, and the plugin answers with
        // an ERROR.
        answer(take, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(take).getResultCode());
        assertEquals("[PhotoPick.takePicture ERROR \"cancelled\"]", lines.toString());
    }

    @Test
    public void deniedPermissionAnswersGrantDenied() throws Exception {
        // Without grantPermissions the plugin asks through PermissionActivity instead of starting
        // TakePhoteActivity.
        host.exec("PhotoPick", "takePicture", "[\"DATA_URL\",\"CAMERA\",\"BACK\",80,64,64,false,false,false,false,false]");
        Intent ask = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        // Denies the only requested permission, using the request code PermissionActivity got in
        // its starting intent.
        permission.onRequestPermissionsResult(ask.getIntExtra("requestCode", 0), new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.pump();
        assertEquals("[PhotoPick.takePicture ERROR \"grant denied\"]", lines.toString());
    }
}
