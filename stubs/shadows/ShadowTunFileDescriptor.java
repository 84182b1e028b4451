// Stand-in for the phone's ParcelFileDescriptor.detachFd, which Robolectric cannot run: a shadow
// that returns the descriptor's number.
package shadows;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunFileDescriptor extends ShadowParcelFileDescriptor
{
    @Implementation
    protected int detachFd() {
        // Keeps ownership of the descriptor, unlike Android's detachFd.
        return getFd();
    }
}
