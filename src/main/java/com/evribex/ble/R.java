package com.evribex.ble;

public final class R {

  /** Hide default constructor for wrapper class. */
  private R() {}

  public static final class string {

    /** Hide default constructor for wrapper class. */
    private string() {}

    public static final int app_name = 2131034117;
  }
}
