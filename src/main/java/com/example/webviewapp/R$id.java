package com.example.webviewapp;

public final class R$id {
    public static int errorView = 2131230801;
    public static int retryButton = 2131230834;
    public static int rootLayout = 2131230837;
    public static int webView = 2131230898;
}
