/*
 * Runs one image request for Unity that ends with a single result message. onCreate reads the
 * caller's extras and, by the type extra, either requests the camera permission or opens the
 * system photo picker. A granted permission starts a camera capture into a FileProvider URI. A
 * picked or captured image goes to doCrop, which launches UCrop for a square crop, and SaveBitmap
 * writes the decoded crop into the app's external files folder. The launcher callbacks pass
 * control along this chain, sharing photoUri and the extras kept in fields; success and cancel
 * paths send an ENUM_AVATAR_RESULT name to objectName and funcName through SDKManager, then
 * finish.
 */
package com.calranor.sdk.utilities;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.calranor.sdk.SDKManager;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PhotoActivity extends AppCompatActivity {

    /* FileProvider 授权标识的后缀，与包名拼接使用 */
    public static final String FILE_PROVIDER_SUFFIX = ".fileprovider";
    /**
     * MIME filter for the ACTION_PICK album intent; any image subtype matches.
     */
    public static final String IMAGE_UNSPECIFIED = "image/*";
    private ActivityResultLauncher<Intent> openAlbumLauncher;
    private ActivityResultLauncher<Intent> uCropLauncher;
    private ActivityResultLauncher<Uri> takePictureLauncher;
    private ActivityResultLauncher<PickVisualMediaRequest> pickMediaLauncher;
    private ActivityResultLauncher<String[]> requestPermissionsLauncher;

    /**
     * Authority built in onCreate; FileProvider.getUriForFile only accepts an authority the app
     * registers, otherwise it throws IllegalArgumentException.
     */
    private String providerStr;
    /**
     * Set by openCamera and read back in the TakePicture callback, which receives only a success
     * flag, so this field is the only link to where the camera wrote the image. It is kept in the
     * saved instance state.
     */
    private Uri photoUri;
    public String photoType;
    public String packageName = "";
    public String objectName = "";
    public String funcName = "";
    public String folderName = "";
    public String fileName = "";
    /**
     * Upper bound in pixels for each side of the cropped image; onCreate replaces it with the
     * photoSize extra, or 512 when that extra is absent.
     */
    public int photoSize = 512;

    /**
     * Unity receives the constant's name, for example the string eResult_Success, not its ordinal,
     * so renaming a constant changes what the receiver sees.
     */
    public enum ENUM_AVATAR_RESULT{
        eResult_Failed,		//失败
        eResult_Camera,		//成功打开相机
        eResult_Picture,	//成功打开相册
        eResult_Cancel,		//客户取消
        eResult_Success,	//成功执行操作
        eResult_Finish,		//关闭页面
        eResult_NoPermission, //没有权限
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Launchers must be registered before the activity reaches STARTED, so registration
        // happens here, ahead of any launch below.
        initializeLaunchers();

        // Extras missing from the intent become null here, replacing the empty-string defaults of
        // the fields; photoSize is the only one with a fallback.
        photoType = getIntent().getStringExtra("type");
        packageName = getIntent().getStringExtra("packageName");
        objectName = getIntent().getStringExtra("objectName");
        funcName = getIntent().getStringExtra("funcName");
        folderName = getIntent().getStringExtra("folderName");
        fileName = getIntent().getStringExtra("fileName");
        photoSize = getIntent().getIntExtra("photoSize", 512); // 默认值为512

        providerStr = getPackageName() + FILE_PROVIDER_SUFFIX;

        Log.d("PhotoActivity-onCreate", "providerStr: " + providerStr + "; photoType: " + photoType);

        // A type other than TakePhoto or OpenAlbum launches nothing and sends no message, leaving
        // the activity open. A recreated activity launches nothing again: it gets back the camera
        // target and waits for the result of the request already running.
        if (savedInstanceState != null)
            photoUri = savedInstanceState.getParcelable("photoUri");
        else if ("TakePhoto".equals(photoType))
            autoObtainCameraPermission();
        else if ("OpenAlbum".equals(photoType))
            autoObtainStoragePermission();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoUri", photoUri);
    }

    private void initializeLaunchers() {
        Log.d("PhotoActivity", "initializeLaunchers called");
        // 权限请求启动器
        requestPermissionsLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                permissions -> {
                    Log.d("PhotoActivity", "RequestMultiplePermissions result: " + permissions);
                    // Starts true and flips on the first denied permission; an empty result map
                    // skips the loop and counts as all granted.
                    boolean allGranted = true;
                    for (Boolean isGranted : permissions.values()) {
                        if (!isGranted) {
                            allGranted = false;
                            Log.d("PhotoActivity", "Permission not granted: " + permissions);
                            break;
                        }
                    }

                    Log.d("PhotoActivity", "allGranted: " + allGranted+"; photoType: "+photoType+"; permissions: "+permissions);

                    if (allGranted) {
                        if ("OpenAlbum".equals(photoType))
                            openAlbum();
                        else if ("TakePhoto".equals(photoType))
                            openCamera();
                    } else {
                        Toast.makeText(this, "需要相关权限才能继续操作", Toast.LENGTH_SHORT).show();
                        // A denial reports eResult_NoPermission instead of a cancel, the only
                        // place this value is sent.
                        SDKManager.javaSendMessageToUnity(objectName, funcName, ENUM_AVATAR_RESULT.eResult_NoPermission.toString());
                        finish();
                    }
                });

        uCropLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Log.d("PhotoActivity", "UCrop result: " + result.getResultCode());
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        // UCrop.getOutput gives back the destination URI that doCrop passed in,
                        // where the cropped image was written.
                        final Uri resultUri = UCrop.getOutput(result.getData());
                        if (resultUri != null) {
                            // Decode the bitmap directly from the InputStream, which is closed
                            // when the block ends
                            try (InputStream inputStream = getContentResolver().openInputStream(resultUri)) {
                                // decodeStream yields null for unreadable data, and SaveBitmap
                                // turns a null bitmap into a cancel.
                                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                                // Save the bitmap we just decoded
                                SaveBitmap(bitmap);
                            } catch (IOException e) {
                                // Handle error if the file can't be read
                                Log.e("PhotoActivity", "Error decoding bitmap", e);
                                ChooserCancelled();
                            }
                        } else {
                            ChooserCancelled();
                        }
                    } else if (result.getResultCode() == UCrop.RESULT_ERROR) {

                        if (result.getData() != null) {
                            Throwable cropError = UCrop.getError(result.getData());
                            if (cropError != null) {

                                Log.e("PhotoActivity-UCrop", "UCrop error", cropError);
                            }
                            else {
                                Log.e("PhotoActivity-UCrop", "UCrop returned an unknown error.");
                            }
                        }
                        else {
                            Log.e("PhotoActivity-UCrop", "UCrop returned an error with no data.");
                        }

                        ChooserCancelled();
                    } else {
                        // User cancelled
                        ChooserCancelled();
                    }
                });

        openAlbumLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Log.d("PhotoActivity", "OpenAlbum result: " + result.getResultCode());
                    // Requires both RESULT_OK and an intent whose data URI names the chosen image;
                    // anything else counts as a cancel.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        Uri sourceUri = result.getData().getData();
                        if (sourceUri != null) {
                            doCrop(sourceUri);
                        } else {
                            ChooserCancelled();
                        }
                    } else {
                        ChooserCancelled();
                    }
                });

        takePictureLauncher = registerForActivityResult(
                new ActivityResultContracts.TakePicture(),
                success -> {
                    Log.d("PhotoActivity", "TakePicture result: " + success);
                    // success is true only when the camera app saved a picture into photoUri,
                    // which then becomes the crop source.
                    if (success) {
                        doCrop(photoUri);
                    } else {
                        ChooserCancelled();
                    }
                });

        pickMediaLauncher = registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(),
                uri -> {
                    // The catch covers the whole callback, including the intent setup and launch
                    // in doCrop, so an unexpected runtime exception ends in a toast and a cancel
                    // rather than a crash.
                    try {
                        if (uri != null) {
                            Log.d("PhotoActivity", "PhotoPicker Selected URI: " + uri);
                            doCrop(uri);
                        } else {
                            Log.d("PhotoActivity", "PhotoPicker No media selected");
                            ChooserCancelled();
                        }

                    } catch (Exception e) {

                        Log.e("PhotoActivity-Launcher", "FATAL: Exception in pickMediaLauncher callback!", e);

                        Toast.makeText(PhotoActivity.this, "处理图片时发生未知错误", Toast.LENGTH_LONG).show();

                        ChooserCancelled();
                    }
                });
    }

    private void openAlbum() {
        Log.d("PhotoActivity", "openAlbum called");
        // ACTION_PICK with an image type lets the user choose from a gallery; the result arrives
        // in openAlbumLauncher.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(IMAGE_UNSPECIFIED);
        openAlbumLauncher.launch(intent);
    }

    private void openCamera() {
        Log.d("PhotoActivity", "openCamera called");
        // A fresh destination file is named for the capture; when no URI can be made,
        // getDestinationUri has already shown a toast and the camera is not started.
        photoUri = getDestinationUri();
        if (photoUri != null) {
            takePictureLauncher.launch(photoUri);
        }
    }

    private void doCrop(Uri sourceUri) {
        Log.d("PhotoActivity-doCrop", "Entering doCrop. Source URI: " + (sourceUri != null ? sourceUri.toString() : "null"));

        // Checked again because doCrop is also called with photoUri, a field rather than a
        // callback argument.
        if (sourceUri == null) {
            Log.e("PhotoActivity", "Source URI for cropping is null.");
            ChooserCancelled();
            return;
        }

        // This call makes a new timestamped name, so the crop output normally lands in a different
        // file from the captured source.
        Uri destinationUri = getDestinationUri();

        if (destinationUri == null) {
            Log.e("PhotoActivity-doCrop", "Destination URI is null. Cancelling.");
            ChooserCancelled();
            return;
        }

        // Fixes a 1:1 ratio and caps both sides; with photoSize 512, a 2000 by 1500 selection
        // comes back at most 512 by 512. UCrop writes to the path of its destination as a file,
        // so it gets a file Uri of the same name, not the content Uri.
        UCrop uCrop = UCrop.of(sourceUri, Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), destinationUri.getLastPathSegment())))
                .withAspectRatio(1, 1)
                .withMaxResultSize(photoSize, photoSize);

        Intent intent = uCrop.getIntent(this);

        // Lets the crop activity open a content URI it is handed as its source, such as the camera
        // shot under this app's FileProvider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        uCropLauncher.launch(intent);
    }

    private Uri getDestinationUri() {
        // Names the file by the current time in milliseconds, so 123456 gives fr_crop_123456.jpg,
        // inside the app-specific Pictures folder.
        String destFilename = String.format("fr_crop_%d.jpg", System.currentTimeMillis());
        File destinationFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), destFilename);
        Log.d("PhotoActivity", "Destination file: " + destinationFile.getAbsolutePath());

        try {
            // 使用FileProvider获取URI
            return FileProvider.getUriForFile(this, providerStr, destinationFile);
        } catch (IllegalArgumentException e) {
            // 处理FileProvider配置错误
            Log.e("PhotoActivity", "FileProvider error", e);
            // Returning null makes callers stop: doCrop sends a cancel, and openCamera skips the
            // launch.
            Toast.makeText(this, "无法创建用于保存图片的路径", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    private void SaveBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            Log.e("PhotoActivity", "Bitmap to save is null.");
            ChooserCancelled();
            return;
        }

        // 获取用于存储图片的目录
        File folderDir = getExternalFilesDir(folderName); // <- 使用 folderName
        // getExternalFilesDir returns null when shared storage is unavailable; a null folderName
        // selects the root of the app's external files directory.
        if (folderDir == null) {
            Log.e("PhotoActivity", "Failed to get external files directory for: " + folderName);
            ChooserCancelled();
            return;
        }

        // Canonical-path guard: both the folder and the file must stay under the app's external
        // files root. For example, fileName "../../x.jpg" resolves outside folderDir and is
        // rejected before anything is written.
        File root = getExternalFilesDir(null);
        if (root == null || !isWithinDir(root, folderDir) || !isWithinDir(folderDir, new File(folderDir, fileName))) {
            Log.e("PhotoActivity", "Invalid output location: " + folderName + "/" + fileName);
            ChooserCancelled();
            return;
        }

        // 确保目录存在
        if (!folderDir.exists() && !folderDir.mkdirs()) {
            Log.e("PhotoActivity", "Failed to create directory: " + folderDir.getAbsolutePath());
            ChooserCancelled();
            return;
        }

        // 创建图片文件
        File avatarFile = new File(folderDir, fileName); // <- 使用 fileName

        // FileOutputStream truncates an existing file, so each run replaces the image at
        // folderName/fileName. Try-with-resources closes the stream before the finally block
        // finishes the activity.
        try (FileOutputStream fos = new FileOutputStream(avatarFile)) {
            // 以JPEG格式将bitmap写入文件
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            // Success is reported only when none of the writes above threw an IOException; the
            // receiver can then read the file at the fixed folderName/fileName path.
            Log.d("PhotoActivity", "Bitmap saved successfully to: " + avatarFile.getAbsolutePath());

            // 通知Unity成功
            SDKManager.javaSendMessageToUnity(objectName, funcName, ENUM_AVATAR_RESULT.eResult_Success.toString());

        } catch (IOException e) {
            Log.e("PhotoActivity", "Error saving bitmap", e);
            ChooserCancelled();
        } finally {
            // 无论成功与否，都关闭Activity
            finish();
        }
    }

    /**
     * True when file is dir itself or lies below it after resolving ".." and links. Appending the
     * separator stops "/a/bc" from matching base "/a/b". Any IOException counts as outside.
     */
    private boolean isWithinDir(File dir, File file) {
        try {
            String base = dir.getCanonicalFile().getPath();
            String target = file.getCanonicalFile().getPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Shared exit for every failure and user cancel: it sends eResult_Cancel, so the receiver
     * cannot tell an error from a cancel, then closes the activity.
     */
    private void ChooserCancelled()
    {
        SDKManager.javaSendMessageToUnity(objectName, funcName,  ENUM_AVATAR_RESULT.eResult_Cancel.toString());
        finish();
    }

    private void autoObtainCameraPermission() {
        Log.d("PhotoActivity", "autoObtainCameraPermission");
        // Only CAMERA is requested; the capture target is a FileProvider URI in app-specific
        // storage.
        String[] permissions = {Manifest.permission.CAMERA};
        requestPermissionsLauncher.launch(permissions);
    }

    private void autoObtainStoragePermission() {
        Log.d("PhotoActivity", "autoObtainStoragePermission");
        // The photo picker needs no runtime permission, so this launches the picker directly and
        // the permission launcher is not used on the album path.
        pickMediaLauncher.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }
}
