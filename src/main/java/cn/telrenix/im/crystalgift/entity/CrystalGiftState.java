package cn.telrenix.im.crystalgift.entity;

/** A gift's status as stored for one message (see CrystalGiftStateStore). */
public class CrystalGiftState {
    public int status;
    public String statusName;
}
