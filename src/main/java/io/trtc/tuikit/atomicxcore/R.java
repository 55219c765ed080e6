package io.trtc.tuikit.atomicxcore;

public final class R {
  private R() {
  }

  public static final class attr {
    public static int viewType = 2130904394;

    private attr() {
    }
  }

  public static final class id {
    public static int playView = 2131231314;

    public static int pushView = 2131231327;

    private id() {
    }
  }

  public static final class styleable {
    public static int[] LiveCoreView = {2130904394};

    public static int LiveCoreView_viewType;

    private styleable() {
    }
  }
}
