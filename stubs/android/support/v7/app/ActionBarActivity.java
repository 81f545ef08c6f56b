/* Stand-in for appcompat-v7's ActionBarActivity (appcompat-v7 is not served): the app uses nothing of it beyond support-v4's FragmentActivity. */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.view.View;

public class ActionBarActivity extends FragmentActivity {

    /** Non-generic, as in the SDKs the app was written for, so that overloads taking a View resolve. */
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }
}
