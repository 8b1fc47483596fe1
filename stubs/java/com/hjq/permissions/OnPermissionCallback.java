// Stand-in for getActivity's XXPermissions (not served by any registry): the result of a request.
// onGranted is called when at least one permission is granted (allGranted: every one was).
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    void onGranted(List<String> permissions, boolean allGranted);
}
