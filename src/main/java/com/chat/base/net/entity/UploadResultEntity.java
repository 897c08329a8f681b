/*
 * Reply of an upload call, holding the stored file's path.
 */
package com.chat.base.net.entity;

public class UploadResultEntity {
    public String path;
}
