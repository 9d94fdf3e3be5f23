package com.example.webviewapp;

public final class R$color {
    public static int ic_launcher_background = 2131034163;
    public static int window_background = 2131034200;
}
