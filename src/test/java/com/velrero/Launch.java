package com.velrero;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: mvn -q test -Dtest=Launch [-Duser=1] [-Dkey=7 | -Dpost_id=100 | -Dchat_id=2 -Dchat_name=Ravi].
 * Prints the screen's visible texts and writes target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        Host.startBackend();
        // The user id is written before the activity is built, so it is already stored when the
        // screen is created.
        if (System.getProperty("user") != null) {
            Host.signIn(System.getProperty("user"));
        }
        // Either property picks the chat screen. All three extras are then copied, and a property
        // that was not given becomes a null extra.
        boolean chat = System.getProperty("post_id") != null || System.getProperty("chat_id") != null;
        Class<? extends Activity> screenClass = chat ? ChatActivity.class : MainActivity.class;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screenClass);
        if (chat) {
            for (String extra : new String[]{"post_id", "chat_id", "chat_name"}) {
                intent.putExtra(extra, System.getProperty(extra));
            }
        } else {
            // Without -Dkey the main screen gets "7".
            intent.putExtra("key", System.getProperty("key", "7"));
        }
        Activity activity = Robolectric.buildActivity(screenClass, intent).setup().get();
        // The condition is never true, so this always runs the full 10 s window and its false
        // result is ignored. Network answers and timers can land before the screen is captured.
        Host.idleUntil(() -> false);
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // The qualifiers fix the window at 360×640 dp at xhdpi (2 px per dp). Native graphics mode
        // lets draw() paint real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // An INVISIBLE or GONE view skips its whole subtree, even children marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped. Other texts print in tree order, parents before children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
