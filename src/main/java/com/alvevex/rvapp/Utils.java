package com.alvevex.rvapp;

import android.content.Context;
import android.widget.Toast;

public class Utils {
    /**
     * Shows the text to the user as a short Toast.
     */
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
