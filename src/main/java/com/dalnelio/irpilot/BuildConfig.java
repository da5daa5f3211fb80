package com.dalnelio.irpilot;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
