// Stand-in for Qt's Android bindings (the Qt host framework, which no registry serves): a plain
// Activity, so that the app's main activity compiles and opens without Qt.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * Empty, unlike Qt's QtActivity, which loads and starts the Qt app.
 */
public class QtActivity extends Activity
{
}
