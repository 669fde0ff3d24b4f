package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for androidx.appcompat's AppCompatActivity. The real AAR's dependency graph does not
 * resolve in Maven and its activity needs AppCompat theme resources that only the Android Gradle
 * plugin merges. Cordova 10.1.2's CordovaActivity and the project's activities only extend it and
 * call none of its own members, so a plain Activity serves them.
 */
public class AppCompatActivity extends Activity {
}
