/*
 * Chooses a dataset grid cell's background and icon drawables. A local dataset is blue with an add
 * icon; otherwise the cell is blue with a dataset icon when the file is downloaded, or grey with a
 * download icon when it is not.
 */
package com.ralnodex.visualscandemo.utils;

import android.content.Context;

import com.parse.ParseObject;
import com.ralnodex.visualscandemo.R;

public class GridItemUtils {

    public static int getColorResource(Context context, ParseObject item) {

        int rc;

        if (ParseUtils.isLocal(item)) {
            rc = R.drawable.item_blue;
        }
        else {
            rc = ParseUtils.isDownloaded(context, item) ? R.drawable.item_blue : R.drawable.item_grey;
        }

        return rc;
    }

    public static int getIconResource(Context context, ParseObject item) {

        int rc;

        // Local is tested first because ParseUtils.isDownloaded also reports local datasets as
        // downloaded.
        if (ParseUtils.isLocal(item)) {
            rc = R.drawable.icon_dataset_add;
        }
        else {
            rc = ParseUtils.isDownloaded(context, item) ? R.drawable.icon_dataset : R.drawable.icon_dataset_down;
        }

        return rc;
    }
}
