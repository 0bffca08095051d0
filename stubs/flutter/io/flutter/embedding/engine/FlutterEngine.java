// Stand-in for the Flutter engine (not served here): it holds the messenger that the platform
// channels and the Dart side share.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();

  /**
   * The context is ignored in this stub, whereas Flutter's engine uses it to start its native
   * side.
   */
  public FlutterEngine(Context context) {}

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public static class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
      return binaryMessenger;
    }
  }
}
