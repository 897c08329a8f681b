package com.chat.uikit.enity;

/**
 * A help-center question; transfer_to_support 1 marks the entry that hands over to support.
 */
public class HelpArticleEntity {
    public String question;
    public int transfer_to_support;
}
