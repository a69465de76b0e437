/*
 * Declares the name of the app's JPUSH_MESSAGE permission as a string constant.
 */
package com.almemex;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.almemex.permission.JPUSH_MESSAGE";
  }
}
