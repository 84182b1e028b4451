// Stand-in for the native worker, which the Qt app's C++ side implements behind
// BraveLiaService.startWorker: a Robolectric shadow that logs the descriptor it is handed.
package shadows;

import android.util.Log;

import com.BraveLia.BraveLiaService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(BraveLiaService.class)
public class ShadowBraveLiaService extends ShadowService
{
    @Implementation
    protected void startWorker(int socket) {
        Log.i("BraveLiaWorker", "startWorker socket: " + socket);
    }
}
