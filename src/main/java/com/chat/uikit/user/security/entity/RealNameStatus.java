package com.chat.uikit.user.security.entity;

/**
 * The account's real-name verification state as the server describes it; identity values come
 * masked.
 */
public class RealNameStatus {
    public String status_text;
    public String masked_real_name;
    public String masked_id_number;
    public String masked_mobile;
    public String reject_reason;
    public boolean phone_binding_required;
    public boolean can_submit;
}
