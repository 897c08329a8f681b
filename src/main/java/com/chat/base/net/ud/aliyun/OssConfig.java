/*
 * Static, mutable object-storage defaults: endpoint, a file URL from the current service node's
 * API origin, key fields and bucket name.
 */
package com.chat.base.net.ud.aliyun;

import com.chat.base.config.ServiceNode;

public class OssConfig {
    public static String endpoint = "oss-accelerate.aliyuncs.com";
    public static String bucketURL = ServiceNode.current().apiOrigin + "/file";
    public static String accessKeyID = "";
    public static String accessKeySecret = "";
    public static String bucketName = "demo-bucket";
}
