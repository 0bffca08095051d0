// Stand-in for the TUN device that Android's kernel hands a VPN (a device, not rebuilt here): a
// Robolectric shadow of VpnService.Builder. addAddress, addRoute and addDnsServer keep the values
// as given, establish() hands back an open descriptor, the read end of a real pipe, and the device's
// package service that checks per-app entries is the host's PackageManager. The rest of the Builder
// stays real. Registered in robolectric.properties.
package host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
  /** The last Builder that established a tunnel. */
  public static ShadowVpnServiceBuilder lastEstablished;

  @RealObject public VpnService.Builder realBuilder;
  public final List<String> addresses = new ArrayList<>();
  public final List<String> routes = new ArrayList<>();
  public final List<String> dnsServers = new ArrayList<>();

  /**
   * Android parses each address and rejects bad ones or bad prefixes with
   * IllegalArgumentException; these three methods store the strings unchecked.
   */
  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) {
    addresses.add(address + "/" + prefixLength);
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) {
    routes.add(address + "/" + prefixLength);
    return realBuilder;
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) {
    dnsServers.add(address);
    return realBuilder;
  }

  @Implementation
  protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
    RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
  }

  /**
   * Android's establish returns null unless the app is prepared; this one always returns a
   * descriptor.
   */
  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
    pipe[1].close();
    lastEstablished = this;
    return pipe[0];
  }
}
