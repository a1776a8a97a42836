/*
 * Robolectric tests that follow a photo request from SettingPhotoFromCamera or
 * SettingPhotoFromGallery through PhotoActivity, playing each outside app by hand: the permission
 * dialog, the camera, the picker and UCrop. Each helper takes the next intent PhotoActivity
 * started for a result, checks its action or component, and hands a result back through
 * receiveResult, so helpers must run in the order the activity starts things. A test passes when
 * the JPEG at folder/file under the external files folder has the crop's size, or is absent.
 * Exactly one message, eResult_Success, eResult_Cancel or eResult_NoPermission, must also reach
 * the given object and method while PhotoActivity finishes.
 */
package com.calranor.sdk.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.calranor.sdk.QuickSDKManager;
import com.calranor.sdk.SDKManager;
import com.calranor.sdk.SDKManagerTest;
import com.unity3d.player.UnityPlayer;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.view.UCropView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;

/** The photo jobs, driven from Unity's bridges through PhotoActivity. */
@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {
    private Application app;
    private Activity unity;
    private PhotoActivity photo;

    @Before
    public void setUp() throws ReflectiveOperationException {
        app = RuntimeEnvironment.getApplication();
        unity = SDKManagerTest.startUnity();
    }

    /** Builds the PhotoActivity the bridge started, as Android would. */
    private void openPhotoActivity() {
        // The bridges do not build PhotoActivity; they start it from the game activity, and
        // building it with that intent hands over their extras.
        Intent started = shadowOf(unity).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), started.getComponent().getClassName());
        photo = Robolectric.buildActivity(PhotoActivity.class, started).setup().get();
    }

    /** The user answers the CAMERA request in the system's permission dialog. */
    private void answerCamera(boolean grant) {
        String[] perms = shadowOf(photo).getLastRequestedPermission().requestedPermissions;
        // The request must be for CAMERA alone; the gallery tests answer the picker first, so that
        // path asks for no permission.
        assertEquals(Collections.singletonList(Manifest.permission.CAMERA), Arrays.asList(perms));
        // A grant is recorded on the application as well as in the result extras built below.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The permission answer arrives as an activity result for ACTION_REQUEST_PERMISSIONS
        // carrying names and grant codes, the form the activity result API's permission request
        // reads.
        answer(PackageManager.ACTION_REQUEST_PERMISSIONS, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    /** Plays the app behind the next started intent (which must have the action) with a result. */
    private void answer(String action, int resultCode, Intent data) {
        Intent request = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(photo).receiveResult(request, resultCode, data);
    }

    /**
     * Plays UCrop 2.2.0; on RESULT_OK it has written a crop of the asked size to the path of its
     * output Uri, as a file.
     */
    private Intent answerCrop(int resultCode) throws IOException {
        Intent request = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals("com.yalantis.ucrop.UCropActivity", request.getComponent().getClassName());
        Uri out = UCrop.getOutput(request);
        // A file scheme means writing to out.getPath() fills the very file PhotoActivity reads
        // back.
        assertEquals("file", out.getScheme());
        Intent data = null;
        if (resultCode == Activity.RESULT_OK) {
            // The crop is written square at the requested maximum, so 256 makes a 256x256 JPEG; a
            // missing extra gives 0, and createBitmap rejects a zero size.
            int size = request.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0);
            writeJpeg(new File(out.getPath()), size, size);
            data = new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out);
        }
        shadowOf(photo).receiveResult(request, resultCode, data);
        return request;
    }

    private void writeJpeg(File file, int w, int h) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (OutputStream os = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os));
        }
    }

    /** The camera app writes a photo into the URI it was handed and answers RESULT_OK. */
    private Uri answerCameraShot() throws IOException {
        // Peeked, not taken, because answer() below takes it off the list itself.
        Intent shot = shadowOf(photo).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Uri target = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.calranor.dance.beatparty.sg.fileprovider", target.getAuthority());
        // The file behind the FileProvider URI (external-files-path ".").
        writeJpeg(new File(app.getExternalFilesDir(null), target.getPath().substring("/files/".length())), 120, 90);
        // No data intent: the camera wrote to the Uri it was given, so only the result code
        // matters.
        answer(MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, null);
        return target;
    }

    private File saved(String folder, String file) {
        return new File(new File(app.getExternalFilesDir(null), folder), file);
    }

    private void assertJpeg(File file, int size) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the size is decoded; on a failed decode outWidth and outHeight are -1, so the
        // message then shows -1x-1.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        assertEquals(file + " written", size + "x" + size, bounds.outWidth + "x" + bounds.outHeight);
    }

    private void assertOnly(String message) {
        // Exactly one message in total, so a second report, even a matching one, fails the test.
        assertEquals(Collections.singletonList(message), UnityPlayer.messages);
        assertTrue(photo.isFinishing());
    }

    @Test
    public void cameraShotCroppedIsSavedAndReported() throws IOException {
        // The arguments are the target object, its method, the folder and file name under external
        // files, and the crop size.
        SDKManager.SettingPhotoFromCamera("Avatar", "OnPhoto", "avatar", "me.jpg", 256);
        openPhotoActivity();
        answerCamera(true);
        Uri shot = answerCameraShot();
        Intent crop = answerCrop(Activity.RESULT_OK);
        // The crop starts from the exact Uri the camera wrote to, square, capped at 256 on both
        // sides.
        assertEquals(shot, crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        assertEquals(1f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);
        assertEquals(1f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0);
        assertEquals(256, crop.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0));
        assertEquals(256, crop.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0));
        assertJpeg(saved("avatar", "me.jpg"), 256);
        assertOnly("Avatar.OnPhoto(eResult_Success)");
    }

    @Test
    public void cameraShotIsCroppedWhenPhotoActivityWasRecreatedMeanwhile() throws IOException {
        SDKManager.SettingPhotoFromCamera("Avatar", "OnPhoto", "avatar", "me.jpg", 256);
        // The controller is kept so the same activity can be recreated mid-flow.
        ActivityController<PhotoActivity> controller =
                Robolectric.buildActivity(PhotoActivity.class, shadowOf(unity).getNextStartedActivity()).setup();
        photo = controller.get();
        answerCamera(true);
        // The camera request is taken but not answered yet; its request code is needed after
        // recreation.
        ShadowActivity.IntentForResult shot = shadowOf(photo).getNextStartedActivityForResult();
        Uri target = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes its shot before the activity is recreated.
        writeJpeg(new File(app.getExternalFilesDir(null), target.getPath().substring("/files/".length())), 120, 90);
        // recreate() destroys this instance and builds a new one from saved state; the new one
        // must not start the camera or permission request again.
        photo = controller.recreate().get();
        // It asks for nothing again; Robolectric lists only its own start, which has no action.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(photo).getNextStartedActivityForResult()) != null; )
            assertNull(next.intent.getAction());
        // The old request code is delivered to the new instance's registry; the crop that follows
        // proves the pending shot and its target Uri survived.
        photo.getActivityResultRegistry().dispatchResult(shot.requestCode, Activity.RESULT_OK, null);
        assertEquals(target, answerCrop(Activity.RESULT_OK).getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        assertJpeg(saved("avatar", "me.jpg"), 256);
        assertOnly("Avatar.OnPhoto(eResult_Success)");
    }

    @Test
    public void cameraCancelledReportsCancel() {
        SDKManager.SettingPhotoFromCamera("Avatar", "OnPhoto", "avatar", "me.jpg", 256);
        openPhotoActivity();
        answerCamera(true);
        answer(MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_CANCELED, null);
        assertOnly("Avatar.OnPhoto(eResult_Cancel)");
        assertFalse(saved("avatar", "me.jpg").exists());
    }

    @Test
    public void cropCancelledReportsCancel() throws IOException {
        // The QuickSDKManager bridge drives the same activity and the same message format.
        QuickSDKManager.SettingPhotoFromCamera("Head", "OnHead", "heads", "h.jpg", 128);
        openPhotoActivity();
        answerCamera(true);
        answerCameraShot();
        answerCrop(Activity.RESULT_CANCELED);
        assertOnly("Head.OnHead(eResult_Cancel)");
        assertFalse(saved("heads", "h.jpg").exists());
    }

    @Test
    public void cameraRefusedReportsNoPermission() {
        SDKManager.SettingPhotoFromCamera("Avatar", "OnPhoto", "avatar", "me.jpg", 256);
        openPhotoActivity();
        answerCamera(false);
        assertOnly("Avatar.OnPhoto(eResult_NoPermission)");
    }

    /** The photo picker hands back a real small image file. */
    private Uri pickedImage() throws IOException {
        File picked = new File(app.getCacheDir(), "picked.jpg");
        // A real 100x80 JPEG, so UCropActivity can decode it in the crop-screen test.
        Bitmap bitmap = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        try (FileOutputStream os = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return Uri.fromFile(picked);
    }

    @Test
    public void galleryPickCroppedIsSavedAndReported() throws IOException {
        QuickSDKManager.SettingPhotoFromGallery("Head", "OnHead", "heads", "h.jpg", 128);
        openPhotoActivity();
        Uri picked = pickedImage();
        // The gallery flow starts with the system photo picker, which answers with the picked Uri
        // as data.
        answer(MediaStore.ACTION_PICK_IMAGES, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, answerCrop(Activity.RESULT_OK).getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        assertJpeg(saved("heads", "h.jpg"), 128);
        assertOnly("Head.OnHead(eResult_Success)");
    }

    @Test
    public void cropScreenOpensFromTheIntentPhotoActivityStarted() throws IOException, InterruptedException {
        SDKManager.SettingPhotoFromGallery("Avatar", "OnPhoto", "avatar", "me.jpg", 256);
        openPhotoActivity();
        answer(MediaStore.ACTION_PICK_IMAGES, Activity.RESULT_OK, new Intent().setData(pickedImage()));
        Intent request = shadowOf(photo).getNextStartedActivityForResult().intent;
        // The real UCropActivity is built from PhotoActivity's request, checking that it can open
        // the picked file Uri.
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, request).setup().get();
        // The picked image loads on a background thread, then shows in the crop view.
        UCropView view = (UCropView) crop.findViewById(com.yalantis.ucrop.R.id.ucrop);
        // Polls at most 100 times, 50 ms apart, about five seconds, idling the main looper each
        // time so the background load's result gets applied.
        for (int i = 0; i < 100 && view.getCropImageView().getDrawable() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(view.getCropImageView().getDrawable());
        assertFalse(crop.isFinishing());
    }

    @Test
    public void nothingPickedReportsCancel() {
        SDKManager.SettingPhotoFromGallery("Avatar", "OnPhoto", "avatar", "me.jpg", 256);
        openPhotoActivity();
        answer(MediaStore.ACTION_PICK_IMAGES, Activity.RESULT_CANCELED, null);
        assertOnly("Avatar.OnPhoto(eResult_Cancel)");
    }

    @Test
    public void fileNameLeadingOutsideFolderIsRefused() throws IOException {
        // The file name "../x.jpg" would put the crop at the external files root instead of inside
        // "avatar".
        SDKManager.SettingPhotoFromGallery("Avatar", "OnPhoto", "avatar", "../x.jpg", 256);
        openPhotoActivity();
        answer(MediaStore.ACTION_PICK_IMAGES, Activity.RESULT_OK, new Intent().setData(pickedImage()));
        // The crop itself succeeds, yet the result is Cancel and nothing lands one level up.
        answerCrop(Activity.RESULT_OK);
        assertOnly("Avatar.OnPhoto(eResult_Cancel)");
        assertFalse(new File(app.getExternalFilesDir(null), "x.jpg").exists());
    }
}
