/*
 * Declares one callback that receives an activity result's request code, result code and intent,
 * returning a boolean.
 */
package io.flutter.plugins.webviewflutter;

import android.content.Intent;

public interface IOnActivityResult {
  boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
