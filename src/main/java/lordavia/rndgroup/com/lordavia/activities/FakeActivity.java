/*
 * Declares an empty Activity subclass with no behaviour of its own.
 */
package lordavia.rndgroup.com.lordavia.activities;

import android.app.Activity;

public class FakeActivity extends Activity {
}
