// Replacement: profile list callback, small working version written for this module.
package com.yy.appbase.service.callback

import com.yy.appbase.kvo.UserInfoKS

/** Results arrive on the main thread. */
abstract class OnKSProfileListCallback {
    abstract fun onUISuccess(userInfo: List<UserInfoKS>)

    abstract fun onError(reason: String?, code: Long)
}
