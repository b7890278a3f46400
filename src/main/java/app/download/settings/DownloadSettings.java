/*
 * Holds one static, mutable, process-wide switch, off by default.
 */
package app.download.settings;

public class DownloadSettings {

    // 全局开关，默认关闭
    public static boolean enabled = false;
}
