/*
 * Shows a bottom-anchored dialog with camera and album buttons that start a photo capture or a
 * gallery pick from the hosting Activity. Each button first checks its runtime permission and, if
 * it is missing, only requests it, so the user must tap again once it is granted. Granted clicks
 * go through selectMode, which picks the Intent and request code. Results come back to the hosting
 * Activity's onActivityResult, with request code 1 for the album and 2 for the camera.
 */
package com.obtavan.auction.widget.dialog

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import com.obtavan.auction.R
import com.obtavan.auction.activity.TakePhotoActivity
import com.obtavan.auction.activity.WriteOrderActivity
import com.obtavan.auction.util.PhotoStorage
import java.text.SimpleDateFormat
import java.util.Date

class SelectDialog(context: Context, from: Int) :
    SurfaceDialog(context, R.layout.auction_photo_selector_layout) {

    /**
     * Cast to Activity for permission requests and startActivityForResult, so the dialog must be
     * built with an Activity context.
     */
    private var mContext: Context? = null
    private var mCamera: Button? = null
    private var mAlbum: Button? = null
    /**
     * A value of 0 makes the camera button retake the first order photo; null or any other value
     * takes a new photo.
     */
    private var mFrom: Int? = null

    init {
        mContext = context
        mFrom = from
        // The buttons are looked up here, which leaves findView with nothing to do.
        mCamera = mView.findViewById(R.id.auction_camera) as Button
        mAlbum = mView.findViewById(R.id.auction_album) as Button
    }

    override fun findView() {

    }

    override fun initView() {
        var params: ViewGroup.LayoutParams = mView.getLayoutParams()
        params.width = WindowManager.LayoutParams.WRAP_CONTENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        mView.setLayoutParams(params)
        var window: Window = getWindow()
        window.setGravity(Gravity.BOTTOM)
        window.setWindowAnimations(R.style.auction_select_animation)
        var lp: WindowManager.LayoutParams = window.getAttributes()
        // With BOTTOM gravity, y lifts the dialog 20 pixels above the bottom edge.
        lp.y = 20
        window.setAttributes(lp)
    }

    override fun initListener() {
        mCamera?.setOnClickListener {
            val con = mContext!!
            if (ContextCompat.checkSelfPermission(
                    con,
                    Manifest.permission.CAMERA
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                // The photo flow does not continue here; the request code lets
                // onRequestPermissionsResult tell this request apart from the album one.
                ActivityCompat.requestPermissions(
                    con as Activity,
                    arrayOf(Manifest.permission.CAMERA),
                    REQUEST_CAMERA_PERMISSION
                )
            } else if (mFrom == null || mFrom != 0) {
                selectMode(2)
            } else {
                selectMode(0)
            }
        }

        mAlbum?.setOnClickListener {
            val con = mContext!!
            if (ContextCompat.checkSelfPermission(
                    con,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    con as Activity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_ALBUM_PERMISSION
                )
            } else {
                selectMode(1)
            }
        }
    }

    // 0: retake the order photo, 1: pick from album, 2: take a new photo
    private fun selectMode(flag: Int) {
        when (flag) {
            0 -> {
                val intent = Intent(mContext, TakePhotoActivity::class.java)
                // Overwrites the stored path at index 0, so photoPaths must not be empty.
                intent.putExtra("path", WriteOrderActivity.photoPaths.get(0))
                (mContext as Activity).startActivityForResult(intent, 2)
            }
            1 -> {
                val intent = Intent(Intent.ACTION_PICK)
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                (mContext as Activity).startActivityForResult(intent, 1)
            }
            2 -> {
                // The name has one-second resolution, so two captures started in the same second
                // get the same file path.
                var sdf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                var date: String = sdf.format(Date(System.currentTimeMillis()))
                val path = "${PhotoStorage.getPhotoDir()}/${date}.png"
                Log.e("SelectDialog", "path = $path")
                val intent = Intent(mContext, TakePhotoActivity::class.java)
                intent.putExtra("path", path)
                (mContext as Activity).startActivityForResult(intent, 2)
            }
        }
    }

    companion object {
        /**
         * These are kept apart from the activity request codes 1 and 2, so permission results and
         * activity results are never confused.
         */
        val REQUEST_ALBUM_PERMISSION = 0x401
        val REQUEST_CAMERA_PERMISSION = 0x402
    }
}
