package com.QUASANIA.icam.app;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
