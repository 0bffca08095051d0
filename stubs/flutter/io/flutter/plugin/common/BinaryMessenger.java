// Stand-in for Flutter's BinaryMessenger (not served here): it keeps each channel's platform
// handler by name and hands the calls that the platform makes to the Dart side, here the start's
// console or a test.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  /** The Dart side's end of the messenger. */
  public interface DartReceiver {
    void onPlatformCall(String channel, MethodCall call);
  }

  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  private DartReceiver dart;

  /**
   * This stub stores handlers directly, whereas Flutter's BinaryMessenger is an interface that
   * carries encoded ByteBuffer messages.
   */
  void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
    handlers.put(channel, handler);
  }

  /** The handler that answers Dart's calls on the channel, or null. */
  public MethodChannel.MethodCallHandler handler(String channel) {
    return handlers.get(channel);
  }

  public void setDartReceiver(DartReceiver dart) {
    this.dart = dart;
  }

  void sendToDart(String channel, MethodCall call) {
    if (dart != null) dart.onPlatformCall(channel, call);
  }
}
