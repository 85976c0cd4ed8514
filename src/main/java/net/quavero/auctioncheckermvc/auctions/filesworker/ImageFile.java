/*
 * Contract for showing an image from a path in an ImageView, either plain or blurred using a
 * Context.
 */
package net.quavero.auctioncheckermvc.auctions.filesworker;

import android.content.Context;
import android.widget.ImageView;

public interface ImageFile {
    void displayBlurImage(Context context, String imagePath, ImageView imageView);

    void displayImage(String imagePath, ImageView imageView);
}
