/*
 * Builds ACTION_SEND intents for text, or for an image with text, and opens them in a system
 * chooser from the held activity. Each call reports 3 to the listener before launching and 0 when
 * an exception is caught. The chooser's IntentSender comes from ShareBroadCastReceiver.init, which
 * stores the same listener so the picked app can be reported later.
 */
package com.ellarex.nativeplugins.share

import android.app.Activity
import android.content.Intent
import android.util.Log

import androidx.core.content.FileProvider

import java.io.File

class ShareManager(private val activity: Activity?){

    fun shareImageAndText(
            result: IShareResult,
            imagePath: String, title: String,
            body: String, url: String,requestCode: Int,) {

        try {
            // This throws if activity is null or the file lies outside the FileProvider paths for
            // the authority made of the package name plus ".provider"; either case ends in the
            // catch with code 0.
            val uriFiles = FileProvider.getUriForFile(activity!!, activity!!.packageName + ".provider", File(imagePath))
            val shareIntent = Intent(Intent.ACTION_SEND)
            Log.d("uriiii ",uriFiles.path!!)

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title)
            shareIntent.putExtra(Intent.EXTRA_STREAM, uriFiles);
            shareIntent.putExtra(Intent.EXTRA_TEXT, "$body $url")
            shareIntent.data = uriFiles
            shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            shareIntent.type = "image/*"

            // 3: about to open the share chooser
            result.onShareCompleted(3,"")

            // Picking an app fires the receiver's broadcast, which reports 1 with that component's
            // name.
            activity!!.startActivityForResult(Intent.createChooser(shareIntent, "Share using",
                            ShareBroadCastReceiver().init(activity!!,result)),
                    requestCode)

        } catch (e: Exception) {
            // 0: sharing failed
            result.onShareCompleted(0,"")
            Log.d("Share", "Failed")
        }

    }


    fun shareText(result : IShareResult,
                  title: String, body: String, url: String,requestCode: Int) {

        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title)
            // Body and URL are joined by one space, so "Hi" and "" give "Hi ".
            shareIntent.putExtra(Intent.EXTRA_TEXT, "$body $url")

            // 3: about to open the share chooser
            result.onShareCompleted(3,"")

            if (activity != null){
                activity!!.startActivityForResult(Intent.createChooser(shareIntent, "Share using",
                        ShareBroadCastReceiver().init(activity!!,result)),
                        requestCode)
            }

        } catch (e: Exception) {
            // 0: sharing failed
            result.onShareCompleted(0,"")
            Log.d("Share", "Failed")
        }
    }





}
