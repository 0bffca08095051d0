// Part of the TUN device stand-in: Robolectric's ParcelFileDescriptor shadow lacks detachFd(), which
// hands the descriptor's number on to the caller. Registered in robolectric.properties.
package host;

import android.os.ParcelFileDescriptor;
import android.util.CloseGuard;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunParcelFileDescriptor extends ShadowParcelFileDescriptor {
  @RealObject private ParcelFileDescriptor realDescriptor;

  @Implementation
  protected int detachFd() {
    // Android's detachFd throws if the descriptor is already closed and marks it closed after
    // detaching; this stub does neither.
    FileDescriptor descriptor = getFileDescriptor();
    // The number is the caller's now: neither the collector nor the close guard acts on it.
    ReflectionHelpers.callInstanceMethod(descriptor, "unregisterCleanup");
    ReflectionHelpers.<CloseGuard>getField(realDescriptor, "mGuard").close();
    return ReflectionHelpers.getField(descriptor, "fd");
  }
}
