/*
 * Shows the go-pro dialog on click and logs a Firebase Analytics event for opening it and for each
 * choice. The user can watch a reward ad to drop the watermark, buy, restore a purchase, or
 * decline. The ad and buy buttons dismiss the dialog themselves, and the other buttons close it
 * too, so every exit reaches the dismiss listener and calls hideSystemUI again.
 */
package com.bridetec.splashcam

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AlertDialog

import com.bridetec.splashcam.admod.OnRewardListener
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class GoProClickListener(private val activity: MainActivity): View.OnClickListener {
    override fun onClick(v: View?) {

        val firebaseAnalytics = FirebaseAnalytics.getInstance(activity)

        val view = LayoutInflater.from(activity).inflate(R.layout.gopro_layout, null)
        val button = view.findViewById<Button>(R.id.watchAdWatermark)
        val buyButton = view.findViewById<Button>(R.id.buyButton)

        val dialog = AlertDialog.Builder(activity)
            .setView(view)
            .setNegativeButton(activity.getString(android.R.string.no)){ dialog, which ->

                firebaseAnalytics.logEvent("no_watch_ad_no_buy", Bundle.EMPTY)

                activity.hideSystemUI()
            }
            .setOnDismissListener {
                // do this incase user dismisses dialog
                //Hide ActionBar & NavigationBar
                activity.hideSystemUI()
            }
            .setNeutralButton("Restore") { dialogInterface: DialogInterface, i: Int ->
                activity.hideSystemUI()
                // Runs in GlobalScope, so the restore isn't tied to the dialog's or the activity's
                // lifecycle and keeps going after the dialog closes.
                GlobalScope.launch {
                    activity._billingManager.restore()
                }
            }
            .show()

        // This event is logged once per click, when the dialog opens, before the user picks
        // anything.
        val params = Bundle().apply {
            putCharSequence("gorpo", "button_pushed")
        }

        firebaseAnalytics.logEvent("go_pro", params)

        button.setOnClickListener {

            // track button click
            firebaseAnalytics.logEvent("removeMark", Bundle.EMPTY)

            //show reward ad for turn of watermark
            activity.rewardManager.diplayAdWithReward(
                object :
                    OnRewardListener {
                    // Only a granted reward turns the watermark off, for both saved output and the
                    // live GL render.
                    override fun onRewarded() {
                        activity.saveWithWatermark = false
                        activity.captureGLRender.drawWatermark = false
                    }
                }
            )
            // Dismisses at once, without waiting for the ad, so the reward callback arrives after
            // the dialog is gone.
            dialog.dismiss()
        }
        buyButton.setOnClickListener {
            // track user clicked yes buy
            firebaseAnalytics.logEvent("yes_buy", Bundle.EMPTY)

            // When skuDetails is still null the purchase flow can't start, so the user gets an
            // error and must tap again later.
            if (activity._billingManager.skuDetails != null) {
                activity._billingManager.launchFlow(activity)
            } else {
                AlertDialog.Builder(activity)
                    .setTitle("Error")
                    .setMessage("Please try again")
                    .setPositiveButton(activity.getString(android.R.string.yes)) { dialog, which ->

                    }
                    .show()
            }
            dialog.dismiss()
        }
    }
}
