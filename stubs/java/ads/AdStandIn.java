// Stand-in for the ad network's interstitial (MoPub): shows a plain placeholder the user can close.
package ads;

import android.app.Activity;
import android.app.AlertDialog;

public class AdStandIn {

    public static void showInterstitial(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Ad")
                .setMessage("Advertisement placeholder")
                .setPositiveButton("Close", null)
                .show();
    }
}
