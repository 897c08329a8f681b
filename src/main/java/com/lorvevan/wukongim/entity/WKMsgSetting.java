package com.lorvevan.wukongim.entity;

public class WKMsgSetting {
    /// 1 = ask for read receipts.
    public int receipt;
}
