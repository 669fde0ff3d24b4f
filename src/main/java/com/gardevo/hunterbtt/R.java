package com.gardevo.hunterbtt;

/**
 * Auto-generated R.java. DO NOT MODIFY
 */
public final class R {
  private R() {}
  
  public static final class color {
    private color() {}

    public static int cdv_splashscreen_background = 2131034155;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_action_next_item = 2131165274;
    public static int ic_action_previous_item = 2131165275;
    public static int ic_action_remove = 2131165276;
    public static int ic_cdv_splashscreen = 2131165285;
    public static int ic_pause_white_24dp = 2131165297;
    public static int ic_play_arrow_white_24dp = 2131165300;
    public static int screen = 2131165319;
  }

  public static final class id {
    private id() {}

    public static int mediaPlayerControls = 2131230890;
    public static int mediaPlayerView = 2131230891;
    public static int splash_image = 2131230948;
    public static int videoCurrentLoc = 2131231000;
    public static int videoDuration = 2131231001;
    public static int videoSeekBar = 2131231002;
    public static int vlc_start_stop = 2131231010;
    public static int vlc_surfaceView = 2131231011;
  }

  public static final class layout {
    private layout() {}

    public static int splash_screen_view = 2131427374;
    public static int vlc_player = 2131427376;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
  }

  public static final class raw {
    private raw() {}

    public static int clientcertificate = 2131623936;
  }

  public static final class string {
    private string() {}

    public static int activity_name = 2131689500;
    public static int app_name = 2131689502;
    public static int launcher_name = 2131689511;
  }

  public static final class style {
    private style() {}

    public static int Theme_App_SplashScreen = 2131755260;
    public static int Theme_Transparent = 2131755286;
  }

  public static final class xml {
    private xml() {}

    public static int config = 2131886080;
    public static int file_paths = 2131886081;
    public static int network_security_config = 2131886082;
  }
}
