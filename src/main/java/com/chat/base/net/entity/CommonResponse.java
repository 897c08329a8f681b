package com.chat.base.net.entity;

/**
 * Reply of the calls that return only a status.
 */
public class CommonResponse {
    public int status;
    public String msg;
}
