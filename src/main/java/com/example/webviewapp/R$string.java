package com.example.webviewapp;

public final class R$string {
    public static int app_name = 2131558428;
    public static int download_channel_desc = 2131558429;
    public static int download_channel_name = 2131558430;
    public static int download_complete = 2131558431;
    public static int download_failed = 2131558432;
    public static int download_notif_done = 2131558433;
    public static int download_notif_failed = 2131558434;
    public static int download_notif_paused = 2131558435;
    public static int download_notif_paused_no_size = 2131558436;
    public static int download_notif_pending = 2131558437;
    public static int download_notif_running = 2131558438;
    public static int download_notif_running_no_size = 2131558439;
    public static int download_service_running = 2131558440;
    public static int download_unsupported = 2131558441;
    public static int downloading = 2131558442;
    public static int load_error = 2131558445;
    public static int no_app_to_open = 2131558446;
    public static int retry = 2131558447;
    public static int web_url = 2131558450;
}
