/*
 * Holds the external storage root's absolute path, read once at class initialization.
 */
package com.tv.gazer;

import android.os.Environment;

public class StoragePaths {
  public static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
}
