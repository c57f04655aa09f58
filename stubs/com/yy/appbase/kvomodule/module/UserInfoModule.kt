// Replacement: user profile module contract, small working version written for this module.
package com.yy.appbase.kvomodule.module

import com.yy.appbase.service.callback.OnProfileCallback

interface UserInfoModule {
    fun getUserInfo(uid: Long, callback: OnProfileCallback)
}
