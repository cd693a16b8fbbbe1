package com.example.aquanext_swimtimer;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int app_logo_background = 0x7f05001D;

    public static int aq_accent = 0x7f05001E;

    public static int aq_background = 0x7f05001F;

    public static int aq_primary = 0x7f050020;

    public static int aq_secondary = 0x7f050021;

    public static int aq_text_primary = 0x7f050022;

    public static int aq_text_secondary = 0x7f050023;
  }

  public static final class drawable {
    private drawable() {}

    // aapt resource value: 0x7f070078
    public static int app_logo = 0x7f070078;

    // aapt resource value: 0x7f07007B
    public static int bg_input = 0x7f07007B;

    // aapt resource value: 0x7f070093
    public static int ic_launcher_background = 0x7f070093;

    // aapt resource value: 0x7f070094
    public static int ic_launcher_foreground = 0x7f070094;
  }

  public static final class id {
    private id() {}

    // aapt resource value: 0x7f080062
    public static int btnA = 0x7f080062;

    // aapt resource value: 0x7f080063
    public static int btnConfirmLane = 0x7f080063;

    // aapt resource value: 0x7f080064
    public static int btnFalseStart = 0x7f080064;

    // aapt resource value: 0x7f080065
    public static int btnLoadData = 0x7f080065;

    // aapt resource value: 0x7f080066
    public static int btnLogin = 0x7f080066;

    // aapt resource value: 0x7f080067
    public static int btnMark = 0x7f080067;

    // aapt resource value: 0x7f080068
    public static int btnP = 0x7f080068;

    // aapt resource value: 0x7f080069
    public static int btnResetHeat = 0x7f080069;

    // aapt resource value: 0x7f08006A
    public static int btnStart = 0x7f08006A;

    // aapt resource value: 0x7f08006B
    public static int btnStarter = 0x7f08006B;

    // aapt resource value: 0x7f08006C
    public static int btnTimekeeper = 0x7f08006C;

    // aapt resource value: 0x7f08006D
    public static int btnWhistle = 0x7f08006D;

    // aapt resource value: 0x7f08006E
    public static int btncoc = 0x7f08006E;

    // aapt resource value: 0x7f0800BA
    public static int edtLane = 0x7f0800BA;

    // aapt resource value: 0x7f0800C1
    public static int etLoginId = 0x7f0800C1;

    // aapt resource value: 0x7f0800C2
    public static int etPassword = 0x7f0800C2;

    // aapt resource value: 0x7f0800C3
    public static int eventHeader = 0x7f0800C3;

    // aapt resource value: 0x7f0800C4
    public static int eventTabs = 0x7f0800C4;

    // aapt resource value: 0x7f0800EE
    public static int imgLogo = 0x7f0800EE;

    // aapt resource value: 0x7f08017B
    public static int recycler = 0x7f08017B;

    // aapt resource value: 0x7f080182
    public static int root = 0x7f080182;

    // aapt resource value: 0x7f0801F2
    public static int txtAppName = 0x7f0801F2;

    // aapt resource value: 0x7f0801F3
    public static int txtBrand = 0x7f0801F3;

    // aapt resource value: 0x7f0801F4
    public static int txtClub = 0x7f0801F4;

    // aapt resource value: 0x7f0801F5
    public static int txtEvent = 0x7f0801F5;

    // aapt resource value: 0x7f0801F6
    public static int txtEventName = 0x7f0801F6;

    // aapt resource value: 0x7f0801F7
    public static int txtLane = 0x7f0801F7;

    // aapt resource value: 0x7f0801F8
    public static int txtName = 0x7f0801F8;

    // aapt resource value: 0x7f0801F9
    public static int txtRaceStatus = 0x7f0801F9;

    // aapt resource value: 0x7f0801FA
    public static int txtSeed = 0x7f0801FA;

    // aapt resource value: 0x7f0801FB
    public static int txtStarterTime = 0x7f0801FB;

    // aapt resource value: 0x7f0801FC
    public static int txtSubmitStatus = 0x7f0801FC;

    // aapt resource value: 0x7f0801FD
    public static int txtSwimmer = 0x7f0801FD;

    // aapt resource value: 0x7f0801FE
    public static int txtTime = 0x7f0801FE;
  }

  public static final class layout {
    private layout() {}

    public static int activity_heatlist = 0x7f0B001C;

    public static int activity_lane_login = 0x7f0B001D;

    public static int activity_lane_stopwatch = 0x7f0B001E;

    public static int activity_login = 0x7f0B001F;

    public static int activity_main = 0x7f0B0020;

    public static int activity_starter_login = 0x7f0B0021;

    public static int item_lane = 0x7f0B0034;

    public static int layout_event_header = 0x7f0B0035;
  }

  public static final class mipmap {
    private mipmap() {}

    // aapt resource value: 0x7f0D0000
    public static int app_logo = 0x7f0D0000;

    // aapt resource value: 0x7f0D0001
    public static int app_logo_foreground = 0x7f0D0001;

    // aapt resource value: 0x7f0D0002
    public static int app_logo_round = 0x7f0D0002;

    // aapt resource value: 0x7f0D0003
    public static int ic_launcher = 0x7f0D0003;

    // aapt resource value: 0x7f0D0004
    public static int ic_launcher_foreground = 0x7f0D0004;

    // aapt resource value: 0x7f0D0005
    public static int ic_launcher_round = 0x7f0D0005;
  }

  public static final class raw {
    private raw() {}

    // aapt resource value: 0x7f0F0000
    public static int false_start = 0x7f0F0000;

    // aapt resource value: 0x7f0F0001
    public static int long_whistle = 0x7f0F0001;

    // aapt resource value: 0x7f0F0002
    public static int start_buzzer = 0x7f0F0002;

    // aapt resource value: 0x7f0F0003
    public static int take_your_mark = 0x7f0F0003;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001C;

    public static int role_starter = 0x7f1000A0;

    public static int role_timekeeper = 0x7f1000A1;
  }

  public static final class style {
    private style() {}

    // aapt resource value: 0x7f11020B
    public static int Theme_AQUANEXT_SWIMTIMER = 0x7f11020B;
  }

  public static final class xml {
    private xml() {}

    // aapt resource value: 0x7f130000
    public static int backup_rules = 0x7f130000;

    // aapt resource value: 0x7f130001
    public static int data_extraction_rules = 0x7f130001;

    // aapt resource value: 0x7f130002
    public static int network_security_config = 0x7f130002;
  }
}
