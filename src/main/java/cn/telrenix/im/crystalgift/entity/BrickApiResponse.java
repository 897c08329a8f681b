package cn.telrenix.im.crystalgift.entity;

/**
 * Reply of the brick endpoints: status 200 with data, or another status and msg.
 */
public class BrickApiResponse<T> {
    public int status;
    public String msg;
    public T data;
}
