/*
 * A bare launcher activity with no behaviour of its own.
 */
package com.telbelix.konspekt;

import android.app.Activity;

public class MainActivity extends Activity {
}
