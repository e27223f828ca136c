// Stand-in for the expansion file downloader library (not served by any registry here): where
// expansion files live under external storage.
package com.google.android.vending.expansion.downloader;

import java.io.File;

public class Constants {
    public static final String EXP_PATH = File.separator + "Android" + File.separator + "obb" + File.separator;
}
