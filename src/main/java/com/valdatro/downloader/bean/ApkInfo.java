package com.valdatro.downloader.bean;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 描述 apk更新信息实体类
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ApkInfo {

    /**
     * apk下载链接
     */
    public String url;

    /***
     * 是否停止查询
     * */
    public boolean isStop;

    /***
     * 提示信息
     * */
    public String msg;

    /**
     * 文件尺寸
     */
    public String fileSize;

    /**
     * 文件尺寸
     */
    public long fileSizeNum;

    /**
     * 文件名称
     */
    public String fileName;

    /**
     * 版本号
     */
    public String version;

    /**
     * 是否请求接口失败，默认不失败
     */
    public boolean isRequestFail;

    /**
     * 请求头
     */
    public Map<String, String> header;
}
