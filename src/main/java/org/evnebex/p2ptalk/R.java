package org.evnebex.p2ptalk;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_call_end = 2131099675;
    public static int ic_launcher_foreground = 2131099676;
    public static int ic_mic_off = 2131099677;
    public static int ic_mic_on = 2131099678;
    public static int ic_stat_call = 2131099679;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131361792;
    public static int ic_launcher_round = 2131361793;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2130968591;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131689472;
  }
}
