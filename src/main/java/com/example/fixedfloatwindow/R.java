package com.example.fixedfloatwindow;

public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 2131689502;

    private string() {
    }
  }

  public static final class style {
    public static int permission_PermissionActivity = 2131755372;

    private style() {
    }
  }
}
