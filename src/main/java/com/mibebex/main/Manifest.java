package com.mibebex.main;

/**
 * Wrapper class for Manifest constants and helpers.
*/
 
public final class Manifest
{
  // All the permissions names
  public static final class permission {
    /**
     * Permission string built from the package name; it has to match the permission declared for
     * cloud messages.
     */
    public static final java.lang.String C2D_MESSAGE = "com.mibebex.main.permission.C2D_MESSAGE";
  }
}
