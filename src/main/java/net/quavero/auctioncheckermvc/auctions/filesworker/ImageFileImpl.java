/*
 * Shows auction pictures with Picasso, and only for a path that is present and not the "-"
 * placeholder. displayImage shows the no_img drawable both when there is no path and when loading
 * fails. displayBlurImage loads a tiny copy and sets nothing when there is no path.
 */
package net.quavero.auctioncheckermvc.auctions.filesworker;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import net.quavero.auctioncheckermvc.auctions.R;

/**
 * Loads pictures with Picasso; no_img where there is no picture.
 */
public class ImageFileImpl implements ImageFile {

    /**
     * The blurred copy is loaded this small and scaled up by its ImageView.
     */
    private static final int BLUR_SIZE = 12;

    /**
     * Used by displayImage only; displayBlurImage takes its context as an argument.
     */
    private final Context mContext;

    public ImageFileImpl(Context context) {
        mContext = context;
    }

    @Override
    public void displayBlurImage(Context context, String imagePath, ImageView imageView) {
        if (hasPath(imagePath)) {
            // resize decodes the picture at 12 by 12 pixels, and the ImageView's scaling then
            // stretches it into a blur.
            Picasso.with(context).load(imagePath).resize(BLUR_SIZE, BLUR_SIZE).into(imageView);
        }
    }

    @Override
    public void displayImage(String imagePath, ImageView imageView) {
        if (hasPath(imagePath)) {
            Picasso.with(mContext).load(imagePath).error(R.drawable.no_img).into(imageView);
        } else {
            // Set directly, without a Picasso request, when there is no usable path.
            imageView.setImageResource(R.drawable.no_img);
        }
    }

    /**
     * "-" is what a stored auction holds for a missing picture.
     */
    private static boolean hasPath(String imagePath) {
        return imagePath != null && !imagePath.isEmpty() && !imagePath.equals("-");
    }
}
