// Stand-in for the phone's VPN service behind VpnService.protect(int): a Robolectric shadow that
// protects any descriptor that is not negative.
package shadows;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService
{
    @Implementation
    protected boolean protect(int socket) {
        // Returns true without touching the socket, unlike Android.
        return socket >= 0;
    }
}
