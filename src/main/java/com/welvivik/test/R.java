package com.welvivik.test;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f050021;
    public static int white = 0x7f0502e6;

    private color() {}
  }

  public static final class drawable {
    public static int aw_launcher_background = 0x7f07007a;
    public static int aw_launcher_foreground = 0x7f07007b;
    public static int ic_launcher_background = 0x7f07008d;
    public static int ic_launcher_foreground = 0x7f07008e;

    private drawable() {}
  }

  public static final class id {
    public static int main = 0x7f0800ef;
    public static int webView = 0x7f0801e6;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;

    private string() {}
  }

  public static final class style {
    public static int Base_Theme_WELVIVIK_TEST = 0x7f10004b;
    public static int Theme_WELVIVIK_TEST = 0x7f10020c;

    private style() {}
  }

  public static final class xml {
    public static int aw_image_share_paths = 0x7f120000;
    public static int aw_update_paths = 0x7f120001;
    public static int backup_rules = 0x7f120002;
    public static int data_extraction_rules = 0x7f120003;

    private xml() {}
  }
}
