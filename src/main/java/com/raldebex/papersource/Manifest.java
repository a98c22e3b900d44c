package com.raldebex.papersource;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String JPUSH_MESSAGE = "com.raldebex.papersource.permission.JPUSH_MESSAGE";
  }
}
