/*
 * Contracts of the floating window: the calls that control it and the callbacks for overlay
 * permission, visibility and movement.
 */
package com.cylerex.translate.base.view.floatview

import android.view.View

interface IFloatWindow {
    fun show()

    fun hide()

    fun setOnclickListener(listener: View.OnClickListener)
}

interface PermissionListener {
    fun onSuccess()

    fun onFail()
}

interface ViewStateListener {
    fun onPositionUpdate(x: Int, y: Int)

    fun onShow()

    fun onHide()

    fun onDismiss()

    fun onMoveAnimStart()

    fun onMoveAnimEnd()

    fun onBackToDesktop()
}
