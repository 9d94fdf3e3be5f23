package com.example.webviewapp;

public final class R$layout {
    public static int activity_main = 2131427356;
}
