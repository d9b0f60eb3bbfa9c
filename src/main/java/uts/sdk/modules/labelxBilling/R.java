package uts.sdk.modules.labelxBilling;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}
}
