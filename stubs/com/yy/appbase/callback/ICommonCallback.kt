// Replacement: common async callback, small working version written for this module.
package com.yy.appbase.callback

interface ICommonCallback<T> {
    fun onSuccess(data: T?, vararg ext: Any?)

    fun onFail(errCode: Int, msg: String?, vararg ext: Any?)
}
