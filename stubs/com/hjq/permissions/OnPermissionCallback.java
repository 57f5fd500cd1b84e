// Stands in for XXPermissions' OnPermissionCallback (com.github.getActivity:XXPermissions, not served).
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** The permissions held after the request; all is true when every requested one is held. */
    void onGranted(List<String> permissions, boolean all);

    default void onDenied(List<String> permissions, boolean never) {
    }
}
