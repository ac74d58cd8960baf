package android.support.v7.app;

import android.app.Activity;

/** Stand-in for appcompat-v7's AppCompatActivity (an AAR no registry puts on a class path): the platform Activity. */
public class AppCompatActivity extends Activity {
}
