package com.example.webviewapp;

public final class R$style {
    public static int Theme_WebApp = 2131624202;
}
