// Replacement: user profile service contract, small working version written for this module.
package com.yy.appbase.service

import com.yy.appbase.service.callback.OnKSProfileListCallback

interface IUserInfoService {
    fun requestUserInfoFromServer(uid: Long, callback: OnKSProfileListCallback)
}
