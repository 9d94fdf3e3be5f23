package com.example.webviewapp;

public final class R$drawable {
    public static int ic_launcher_background = 2131165271;
}
