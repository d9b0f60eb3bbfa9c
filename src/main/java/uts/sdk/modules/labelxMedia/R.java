package uts.sdk.modules.labelxMedia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}
}
