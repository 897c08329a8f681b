package cn.telrenix.im.crystalgift.entity;

import java.util.List;

/** One page of the ledger, newest first. */
public class BrickLedgerPage {
    public List<BrickLedgerEntry> list;
}
