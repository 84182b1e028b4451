// Stand-in for Qt's Android bindings (the Qt host framework, which no registry serves): a plain
// Service, so that the app's services compile and run without Qt.
package org.qtproject.qt5.android.bindings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs no Qt code, unlike Qt's QtService, which loads the Qt libraries.
 */
public class QtService extends Service
{
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
