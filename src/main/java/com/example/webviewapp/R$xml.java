package com.example.webviewapp;

public final class R$xml {
    public static int file_paths = 2131755008;
    public static int network_security_config = 2131755009;
}
