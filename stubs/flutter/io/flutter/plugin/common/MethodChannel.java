// Stand-in for Flutter's MethodChannel (not served here): the handler is registered with the
// messenger under the channel's name, and invokeMethod hands the call to the Dart side.
package io.flutter.plugin.common;

public class MethodChannel {
  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setHandler(name, handler);
  }

  public void invokeMethod(String method, Object arguments) {
    // The MethodCall itself is passed along here, whereas Flutter encodes it with the channel's
    // codec first.
    messenger.sendToDart(name, new MethodCall(method, arguments));
  }
}
