package net.pelvonia.crossplatform.app.utilities.permission;

import android.support.annotation.NonNull;

/**
 * 权限结果监听
 */
public interface PermissionListener {

    /**
     * 授予权限
     */
    void permissionGranted(@NonNull String[] permissions);

    /**
     * 拒绝权限
     */
    void permissionDenied(@NonNull String[] permissions);
}
