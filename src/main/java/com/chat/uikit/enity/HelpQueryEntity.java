package com.chat.uikit.enity;

import java.util.List;

/**
 * The help bot's answer to a question, with follow-up suggestions; transfer_to_support 1 means
 * the question should go to support.
 */
public class HelpQueryEntity {
    public String answer;
    public int transfer_to_support;
    public List<HelpArticleEntity> suggestions;
}
