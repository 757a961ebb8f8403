package com.zennetor.print.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f050035;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f07005d;
    public static int logo_zennetor = 0x7f07005e;
    public static int logo_zennetor_icon = 0x7f07005f;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_ZennetorPrint = 0x7f0e010a;

    private style() {}
  }
}
