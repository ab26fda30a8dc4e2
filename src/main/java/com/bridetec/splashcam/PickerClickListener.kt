/*
 * Handles taps on the first color picker. If it is already the current picker, the tap only
 * bounces it. Otherwise, in the block passed to showDialogAndSelectPicker, it gets the picked
 * shape, the old picker animates out and this one becomes current and animates in.
 */
package com.bridetec.splashcam

import android.view.View
import android.widget.ImageView

class PickerClickListener(private val activity: MainActivity): View.OnClickListener {
    override fun onClick(v: View?) {
        if (this.activity.currentPickerView == this.activity.findViewById<ImageView>(R.id.colorPicker1View)) {
            this.activity.bounceAnimation(this.activity.currentPickerView)

        }else {
            this.activity.showDialogAndSelectPicker {

                this.activity.findViewById<ImageView>(R.id.colorPicker1View).setBackground(this.activity.resources.getDrawable(
                    R.drawable.color_picked_shape, null))
                // This must run before currentPickerView is reassigned, so the previous picker is
                // the one animated out.
                this.activity.animateUnselectPicker(this.activity.currentPickerView)
                this.activity.currentPickerView = this.activity.findViewById<ImageView>(R.id.colorPicker1View)
                this.activity.animateSelectPicker(this.activity.currentPickerView)
            }
        }
    }
}
