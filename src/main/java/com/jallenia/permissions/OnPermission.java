package com.jallenia.permissions;

import java.util.List;

/**
 * PGPluginPwd turns each outcome into a "1", "0" or "-1" page callback.
 */
public interface OnPermission {

    /** 权限获取成功的回调， all 表示是否全部获取成功 */
    void hasPermission(List<String> granted, boolean all);

    /** 权限获取失败的回调， never 表示权限是否被永久拒绝*/
    void noPermission(List<String> denied, boolean never);

}
