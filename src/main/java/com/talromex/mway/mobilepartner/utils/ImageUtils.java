/*
 * Rotates a bitmap by a given angle into a new bitmap using a matrix transform.
 */
package com.talromex.mway.mobilepartner.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageUtils {

    public static Bitmap rotateImage(Bitmap srcImage, int degrees) {
        int width  = srcImage.getWidth();
        int height = srcImage.getHeight();

        Matrix m = new Matrix();  
        m.postRotate(degrees); 
        // Filtering is on, so rotated pixels are smoothed; the new bitmap is sized to the rotated
        // bounds.
        Bitmap resizedBitmap = Bitmap.createBitmap(srcImage, 
                0, 0, width, height, m, true); 

        return resizedBitmap;
    }

}
