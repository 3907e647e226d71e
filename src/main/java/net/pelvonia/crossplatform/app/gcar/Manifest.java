/*
 * Declares the push provider permission name as a string constant.
 */
package net.pelvonia.crossplatform.app.gcar;

public final class Manifest {

    public static final class permission {
        public static final String gcar = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.net.kmeb.crossplatform.app.gcar";
    }
}
