/*
 * Shows the home page buttons and opens the matching screen for each. onClick stores the tapped
 * view in lastClickedView; the local audio button opens its screen at once, and the other buttons
 * start the ad flow. onAdClosed later compares the stored view by identity with each button to
 * choose what to open. Recording runs through launcher, and an OK result makes MainActivity switch
 * to the file page. The video option opens a gallery for one video and passes its real path to
 * VideoToAudioActivity.
 */
package com.almefen.to.text.fragment

import android.app.Activity
import android.content.Intent
import android.view.View

import androidx.activity.result.contract.ActivityResultContracts

import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.almefen.to.text.R
import com.almefen.to.text.ViewIds
import com.almefen.to.text.ads.BaseAdFragment
import com.almefen.to.text.activity.LocalAudioActivity
import com.almefen.to.text.activity.MainActivity
import com.almefen.to.text.activity.PickerAudioActivity
import com.almefen.to.text.activity.SoundRecordActivity
import com.almefen.to.text.activity.VideoToAudioActivity
import com.almefen.to.text.util.FileUtils
import com.almefen.to.text.util.PictureHelper

import org.jetbrains.anko.startActivity

class HomeFragment : BaseAdFragment(), View.OnClickListener {
    // 记录上一次点击的控件
    private var lastClickedView: View? = null

    override fun getLayoutId() = R.layout.fragment_main1


    override fun lazyLoad() {
        // All five buttons share this fragment as their click listener, and onClick tells them
        // apart by view identity.
        view!!.findViewById<View>(ViewIds.btn_record).setOnClickListener(this)
        view!!.findViewById<View>(ViewIds.btn_local_audio).setOnClickListener(this)
        view!!.findViewById<View>(ViewIds.btn_pick_audio).setOnClickListener(this)
        view!!.findViewById<View>(ViewIds.btn_video_to_audio).setOnClickListener(this)
        view!!.findViewById<View>(ViewIds.btn_pick_audio_alt).setOnClickListener(this)
    }

    // Registered while the fragment is constructed: the result API refuses it once the fragment is created
    private val launcher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The type check guards the cast; hosted by any other activity, the recording result
            // is ignored.
            if (activity != null && activity is MainActivity) {
                (activity as MainActivity).switchToFilePage()
            }
        }
    }

    override fun onAdDialogClosed() {}
    override fun onAdClosed() {
        // The button views are looked up again here; they match lastClickedView only while the
        // same view hierarchy still exists.
        if (lastClickedView === view?.findViewById<View>(ViewIds.btn_record)) {
            // 录音
            launcher.launch(Intent(context, SoundRecordActivity::class.java))
        } else if (lastClickedView === view?.findViewById<View>(ViewIds.btn_local_audio)) {
            // 本地音频

            requireActivity().startActivity<LocalAudioActivity>()
        } else if (lastClickedView === view?.findViewById<View>(ViewIds.btn_pick_audio)) {
            // Both picker buttons open PickerAudioActivity and differ only by the "flag" extra, 1
            // here and 2 below.
            requireActivity().startActivity<PickerAudioActivity>("flag" to 1)
        } else if (lastClickedView === view?.findViewById<View>(ViewIds.btn_video_to_audio)) {
            // 视频转音频
            pickVideoForAudio()
        } else if (lastClickedView === view?.findViewById<View>(ViewIds.btn_pick_audio_alt)) {
            requireActivity().startActivity<PickerAudioActivity>("flag" to 2)
        }
    }

    override fun onClick(v: View) {
        lastClickedView = v
        if (v === view?.findViewById<View>(ViewIds.btn_record)) {


            // The recording and first picker buttons call startAdFlow with false, false, while the
            // video and second picker buttons pass true, true.
            startAdFlow(false, false)
        } else if (v === view?.findViewById<View>(ViewIds.btn_local_audio)) {


            // Only this button opens its screen directly, without going through the ad flow.
            requireActivity().startActivity<LocalAudioActivity>()
        } else if (v === view?.findViewById<View>(ViewIds.btn_pick_audio)) {

            startAdFlow(false, false)
        } else if (v === view?.findViewById<View>(ViewIds.btn_video_to_audio)) {

            startAdFlow(true, true)
        } else if (v === view?.findViewById<View>(ViewIds.btn_pick_audio_alt)) {
            startAdFlow(true, true)
        }
    }

    private fun pickVideoForAudio() {
        val selector = PictureSelector.create(this).openGallery(PictureMimeType.ofVideo())
        selector.imageEngine(PictureHelper.imageEngine)
        selector.theme(R.style.pictureSelectStyle)
        // With at most one item selectable, onResult reads the chosen video from index 0.
        selector.maxSelectNum(1)
        selector.forResult(object : OnResultCallbackListener<LocalMedia> {
            override fun onResult(result: List<LocalMedia>) {
                requireActivity().startActivity<VideoToAudioActivity>(
                    "videoPath" to FileUtils.getRealPath(result[0])
                )
            }

            override fun onCancel() {}
        })
    }
}
