package de.ixravan.util.android;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class IDSender {

    private static final String KEY_PACKAGE_NAME = "packagename";
    private static final String KEY_AID = "aid";
    private static final String KEY_KID = "kid";

    private static final String KEY_AID_IV = "aidiv";
    private static final String KEY_KID_IV = "kidiv";

    public static void sendIdToVirtualMeterApp(Context context, String androidId, String kantarId, String contentProviderUri) {
        try {
            ContentValues cv = new ContentValues();
            String packagename = context.getApplicationContext().getPackageName();

            // set data
            cv.put(KEY_PACKAGE_NAME, packagename);
            if (androidId != null && androidId.trim().length() > 0) {
                cv.put(KEY_AID, AESHelper.encrypt(androidId));
                // The IV is shared static state that the next encryption replaces, so it must be
                // read right after its own encrypt call.
                String aidiv = AESHelper.getIV();
                // encrypt returns null on failure; the key is then dropped, and the old IV from an
                // earlier call is not sent.
                if (cv.getAsString(KEY_AID) == null) {
                    cv.remove(KEY_AID);
                } else if (aidiv != null && !aidiv.isEmpty()) {
                    cv.put(KEY_AID_IV, aidiv);
                }
            } else {
                Log.d("IDSender", "Aid is empty! Nothing to send.");
            }
            if (kantarId != null && kantarId.trim().length() > 0) {
                cv.put(KEY_KID, AESHelper.encrypt(kantarId));
                String kidiv = AESHelper.getIV();
                if (cv.getAsString(KEY_KID) == null) {
                    cv.remove(KEY_KID);
                } else if (kidiv != null && !kidiv.isEmpty()) {
                    cv.put(KEY_KID_IV, kidiv);
                }
            } else {
                Log.d("IDSender", "Kid is empty! Nothing to send.");
            }
            // only insert if not both IDs are empty
            if (cv.containsKey(KEY_AID) || cv.containsKey(KEY_KID)) {
                // contentProviderUri is used as the authority part of the content URI.
                context.getContentResolver().insert(Uri.parse("content://" + contentProviderUri + "/broadcaster_ids"), cv);
            }
        } catch (Exception e) {
            Log.e("IDSender", "Virtual Meter Application for Panel Members: " + e.getMessage());
        }
    }

}
