package com.calranor.sdk.utilities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.calranor.sdk.QuickSDKManager
import com.yalantis.ucrop.UCrop

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

/**
 * Picks ("OpenAlbum") or shoots ("TakePhoto") an image, crops it square with UCrop, saves it as a
 * JPEG at folderName/fileName under the app's external files dir, and reports to the Unity object
 * and function named in the extras.
 */
class PhotoActivity : Activity() {
    private var photoUri: Uri? = null
    private var providerStr: String = ""

    /**
     * Sent to Unity by name (toString), so renaming a value changes what the receiver sees.
     */
    enum class ENUM_AVATAR_RESULT {
        eResult_Failed,
        eResult_Camera,
        eResult_Picture,
        eResult_Cancel,
        eResult_Success,
        eResult_Finish,
        eResult_NoPermission
    }

    @JvmField var photoType:String?=null
    @JvmField var packageName:String?=""
    @JvmField var objectName:String?=""
    @JvmField var funcName:String?=""
    @JvmField var folderName:String?=""
    @JvmField var fileName:String?=""
    @JvmField var photoSize:Int = 512

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        photoType = intent.getStringExtra("type")
        packageName = intent.getStringExtra("packageName");
        objectName=intent.getStringExtra("objectName")
        funcName=intent.getStringExtra("funcName")
        folderName=intent.getStringExtra("folderName")
        fileName=intent.getStringExtra("fileName")

        photoSize=intent.getIntExtra("photoSize",512)

        providerStr = packageName + ".FILE_PROVIDER"

       if(photoType =="TakePhoto")
        {
            autoObtainCameraPermission()
        }else if(photoType =="OpenAlbum"){
           autoObtainStoragePermission()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        // A cancel from the picker, camera or cropper all end here. Unity gets eResult_Cancel and
        // the activity closes.
        if (resultCode == Activity.RESULT_CANCELED) {
            ChooserCancelled()
            return
        }

        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            CODE_GALLERY_REQUEST -> if (hasSdcard()) {
                doCrop(data!!.data!!)
            } else {
                Toast.makeText(this, "The device does not have an SD card", Toast.LENGTH_SHORT).show()
            }
            // The camera wrote to the EXTRA_OUTPUT Uri set in openCamera, so data is not read
            // here.
            CODE_CAMERA_REQUEST -> doCrop(photoUri!!)
            UCrop.REQUEST_CROP -> {
                val resultUri = UCrop.getOutput(data!!)
                var bitmap: Bitmap? = null
                try {
                    // decodeStream returns null for unreadable data. SaveBitmap then skips writing
                    // and only finishes.
                    bitmap = BitmapFactory.decodeStream(contentResolver.openInputStream(resultUri))
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
                SaveBitmap(bitmap)
            }
            UCrop.RESULT_ERROR -> {
                val cropError = UCrop.getError(data!!)
                Log.e("UCrop", "---------------------> UCrop.RESULT_ERROR : " + cropError!!.message)
            }
        }
    }


    fun openAlbum() {
        val intent = Intent()
        intent.action = Intent.ACTION_PICK
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI!!, IMAGE_UNSPECIFIED)
        startActivityForResult(intent, CODE_GALLERY_REQUEST)
    }

    /*打开相机*/
    fun openCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        photoUri = getDestinationUri()
        if(Build.VERSION.SDK_INT >= 24) {   //如果是7.0及以上的系统使用FileProvider的方式创建一个Uri
            photoUri= FileProvider.getUriForFile(this,providerStr, File(photoUri!!.getPath()!!))
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        startActivityForResult(intent, CODE_CAMERA_REQUEST)
    }

    /*裁剪*/
    fun doCrop(sourceUri: Uri) {

        // Forces a 1:1 crop no larger than photoSize on each side, e.g. 512x512 by default.
        UCrop.of(sourceUri, getDestinationUri())
                .withAspectRatio(1F, 1F)
                .withMaxResultSize(photoSize,photoSize)
                .start(this)

    }

    /*创建输出图片的文件地址*/
    fun getDestinationUri(): Uri {
        // A timestamped name gives every crop or capture its own file.
        val str = String.format("fr_crop_%s.jpg", System.currentTimeMillis())
        return Uri.fromFile(File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), str))
    }



    fun SaveBitmap(bitmap: Bitmap?) {

        if (bitmap != null) {
            var maps: FileOutputStream? = null
            var path: String = this.getExternalFilesDir(folderName)!!.path
            val root = this.getExternalFilesDir(null)
            // Canonical-path guard: both the folder and the file must stay under the app's
            // external files root. For example, fileName "../../x.jpg" resolves outside path and
            // is rejected before anything is written.
            if (root == null || !isWithinDir(root, File(path)) || !isWithinDir(File(path), File("$path/$fileName"))) {
                Log.e("PhotoActivity", "Invalid output location: " + folderName + "/" + fileName)
                finish()
                return
            }
            try {
                var head: File?
                head = File(path)
                if (!head.exists()) {
                    head.mkdirs()
                }

                maps = FileOutputStream("$path/$fileName")
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, maps)
            try {
                maps!!.flush()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            try {
                maps!!.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            Log.e("PhotoActivity", path+"/"+fileName)
            // Unity receives only the enum name. The caller already knows the path from the
            // folderName and fileName it passed.
            QuickSDKManager.javaSendMessageToUnity(objectName,funcName,ENUM_AVATAR_RESULT.eResult_Success.toString())
        }

        finish()
    }


    /**
     * True when file is dir itself or lies below it after resolving ".." and links. Appending the
     * separator stops "/a/bc" from matching base "/a/b". Any IOException counts as outside.
     */
    private fun isWithinDir(dir: File, file: File): Boolean {
        return try {
            val base = dir.canonicalFile.path
            val target = file.canonicalFile.path
            target == base || target.startsWith(base + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    private fun ChooserCancelled() {
        QuickSDKManager.javaSendMessageToUnity(objectName,funcName,ENUM_AVATAR_RESULT.eResult_Cancel.toString())
        finish()
    }

    private fun autoObtainCameraPermission() {
        // Both CAMERA and READ_EXTERNAL_STORAGE must already be granted to skip the request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (hasSdcard()) {
                openCamera()
            } else {
                Toast.makeText(this, "The device does not have an SD card", Toast.LENGTH_SHORT).show()
            }
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                Toast.makeText(this, "You've already refused once.", Toast.LENGTH_SHORT).show()
            }
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE), CAMERA_PERMISSIONS_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Only grantResults[0] is checked, which is CAMERA because of the order in the
            // requested array.
            CAMERA_PERMISSIONS_REQUEST_CODE -> if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (hasSdcard()) {
                    openCamera()
                } else {
                    Toast.makeText(this, "The device does not have an SD card.", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "Permission to open the camera, please", Toast.LENGTH_SHORT).show()
            }
            STORAGE_PERMISSIONS_REQUEST_CODE -> if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                openAlbum()
            } else {


                if(grantResults.isNotEmpty())
                {
                    // Shows raw names and codes, e.g.
                    // "p:android.permission.READ_EXTERNAL_STORAGEr:-1" for a denial.
                    var str:String="p:"
                    for (i in permissions.indices)
                    {
                        str = str+permissions[i]
                    }

                    str = str+"r:"
                    for(i in grantResults.indices)
                    {
                        str = str+grantResults[i]
                    }

                    Toast.makeText(this, str, Toast.LENGTH_LONG).show()
                }else{
                    Toast.makeText(this, "Please allow files and media access for Beat Party in your phone Settings", Toast.LENGTH_SHORT).show()
                }

                QuickSDKManager.javaSendMessageToUnity(objectName,funcName,ENUM_AVATAR_RESULT.eResult_NoPermission.toString())
            }else ->{
            }
        }
    }


    private fun autoObtainStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), STORAGE_PERMISSIONS_REQUEST_CODE)
        }else{
            openAlbum()
        }
    }

    companion object {

        /**
         * Distinct codes let onActivityResult tell gallery and camera results apart.
         */
        private val CODE_GALLERY_REQUEST = 0xa0
        private val CODE_CAMERA_REQUEST = 0xa1
        private val CODE_RESULT_REQUEST = 0xa2

        private val CAMERA_PERMISSIONS_REQUEST_CODE = 3
        private val STORAGE_PERMISSIONS_REQUEST_CODE = 4

        const val IMAGE_UNSPECIFIED = "image/*"

        /**
         * Read-only or unmounted storage returns false. Only MEDIA_MOUNTED passes.
         */
        @JvmStatic
        fun hasSdcard(): Boolean {
            val state = Environment.getExternalStorageState()
            return Environment.MEDIA_MOUNTED == state
        }
    }
}
