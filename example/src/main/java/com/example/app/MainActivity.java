/*
 * Logs the build flavor and version name at info level when the activity is created, using the
 * generated BuildConfig.
 */
package com.example.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class MainActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i("MainActivity", BuildConfig.FLAVOR + " " + BuildConfig.VERSION_NAME);
  }
}
