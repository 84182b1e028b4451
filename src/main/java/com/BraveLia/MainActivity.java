/*
 * Adds nothing to QtActivity, so all of its behaviour comes from that superclass.
 */
package com.BraveLia;

import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivity extends QtActivity
{
}
