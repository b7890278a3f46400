/*
 * Lombok generates accessors and both constructors. The all-args order is fileSize, downloadSize,
 * isComplete, downloadPercent, isDownloadFail, and queryDownloadInfo relies on it.
 */
package com.valdatro.downloader.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor

public class DownloadInfo {
    // 总大小
    public long fileSize;
    // 当前下载大小
    public long downloadSize;
    // 是否下载完成
    public boolean isComplete;

    public float downloadPercent;

    public boolean isDownloadFail;
}
