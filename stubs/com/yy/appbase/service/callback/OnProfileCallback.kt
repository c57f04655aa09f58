// Replacement: profile callback, small working version written for this module.
package com.yy.appbase.service.callback

import com.yy.appbase.kvo.UserInfoKS

interface OnProfileCallback {
    fun onSuccess(id: Int, list: MutableList<UserInfoKS>?)

    fun onFail(id: Int, msg: String?, response: String?)
}
