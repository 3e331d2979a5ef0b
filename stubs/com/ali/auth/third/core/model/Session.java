package com.ali.auth.third.core.model;

/** Stand-in for the sign-in SDK's session: the signed-in account. */
public class Session {
    public String openId;
    public String openSid;
    public String nick;
    public String avatarUrl;
}
