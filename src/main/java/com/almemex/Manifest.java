package com.almemex;

public final class Manifest {
  public static final class permission {
    /**
     * The empty pieces add nothing, so the value is "com.almemex.permission.JPUSH_MESSAGE".
     */
    public static final String JPUSH_MESSAGE = "com.almemex"
        + "" +
        "" +
        "" +
        "" +
        ".permission" +
        "." +
        "JPUSH_MESSAGE";
  }
}
