package com.chat.base.net.entity;

/**
 * Short-lived object-storage credentials for one direct upload.
 */
public class DirectUploadCredential {
    public String endpoint;
    public String bucketName;
    public String objectKey;
    public String accessKeyId;
    public String accessKeySecret;
    public String securityToken;
    // the path to send in messages once the object is stored
    public String path;
}
