/*
 * Keeps the intent extra key under which a photo's file path travels between activities.
 */
package com.alvevex.rvapp;

public class Constants {
    public class Extra {
        public static final String PHOTO_PATH = "extra_photo_path";
    }
}
