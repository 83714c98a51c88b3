package com.example.test;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2131034145;

    public static int ic_launcher_background = 2131034208;

    public static int white = 2131034887;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131165329;

    public static int ic_launcher_foreground = 2131165330;

    public static int ic_web = 2131165339;
  }

  public static final class id {
    private id() {}

    public static int btnAnime = 2131230818;

    public static int btnAnimeSeries = 2131230819;

    public static int btnCartoonSeries = 2131230820;

    public static int btnCartoons = 2131230821;

    public static int btnDocumentaries = 2131230822;

    public static int btnFullBase = 2131230823;

    public static int btnMovies = 2131230824;

    public static int btnSerials = 2131230825;

    public static int btnTVShows = 2131230826;

    public static int btnUpdates = 2131230827;

    public static int fabWebsite = 2131230913;

    public static int movieNameEditText = 2131231008;

    public static int resultContainer = 2131231092;

    public static int searchButton = 2131231110;
  }

  public static final class layout {
    private layout() {}

    public static int activity_all_base = 2131427356;

    public static int activity_anime = 2131427357;

    public static int activity_anime_series = 2131427358;

    public static int activity_cartoons = 2131427359;

    public static int activity_cartoons_series = 2131427360;

    public static int activity_main = 2131427361;

    public static int activity_movies = 2131427362;

    public static int activity_serials = 2131427363;

    public static int activity_show = 2131427364;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_foreground = 2131558401;

    public static int ic_launcher_round = 2131558402;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_TEST = 2131755128;

    public static int Theme_TEST = 2131755637;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;
  }
}
