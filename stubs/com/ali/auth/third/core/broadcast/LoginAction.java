package com.ali.auth.third.core.broadcast;

/** Stand-in for the sign-in SDK's broadcast actions; each is broadcast under its name. */
public enum LoginAction {
    NOTIFY_LOGIN_SUCCESS
}
