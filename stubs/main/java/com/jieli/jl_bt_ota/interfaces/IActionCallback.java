/*
 * 杰理OTA库的替身（stand-in）：该库没有仓库提供，这里只写本插件调用的成员。
 * 一次请求的结果。
 */
package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

public interface IActionCallback<T> {

    void onSuccess(T result);

    void onError(BaseError error);
}
