/*
 * Declares this package's C2D_MESSAGE permission name as a string constant for code to reference.
 */
package com.galnolia.restoredeleted.callslog.callhistory.tracker;

public final class Manifest {

  public static final class permission {
    public static final String C2D_MESSAGE = "com.galnolia.restoredeleted.callslog.callhistory.tracker.permission.C2D_MESSAGE";
  }
}
