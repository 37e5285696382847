/*
 * Builds a Matrix that applies an EXIF orientation to an image of size sx by sy, and maps rotation
 * degrees to EXIF values. Each case sets a rotation or scale, then translates where needed so the
 * result lies in non-negative coordinates again.
 */
package com.ixrerel.Shared;

import android.graphics.Matrix;

public class ImageTransforms {
    public static class Orientations {
        // Orientation values as used by EXIF
        /** No transformation */
        private static final int TOP_NORMAL = 1;
        /** Horizontal flip */
        private static final int TOP_RIGHT  = 2;
        /** 180 degree rotation */
        private static final int BOT_NORMAL = 3;
        /** Vertical flip */
        private static final int BOT_RIGHT  = 4;
        /** -90 degree rotation and vertical flip */
        private static final int LEFT_BOT   = 5;
        /** 90 degree rotation */
        private static final int RIGHT_TOP  = 6;
        /** 90 degree rotation and vertical flip */
        private static final int RIGHT_BOT  = 7;
        /** -90 degree rotation */
        private static final int LEFT_TOP   = 8;

        /**
         * Takes an EXIF value: 5 through 8 swap width and height, while 1 through 4 do not.
         */
        public static boolean isTransposed(final int degrees) {
            return ((degrees >= LEFT_BOT) && (degrees <= LEFT_TOP));
        }

        public static Matrix applyOrientation(final int orientation, final Matrix matrix, 
                final float sx, final float sy) {
            // A matrix that is passed in is overwritten and returned; null gets a new Matrix.
            final Matrix result = matrix != null ? matrix : new Matrix();
            switch(orientation) {
            case RIGHT_TOP:
                result.setRotate(90);
                // Rotating 90 degrees about the origin moves x into -sy..0, so shifting by sy
                // brings it back to 0..sy.
                result.postTranslate(sy, 0);
                break;
            case RIGHT_BOT:
                result.setRotate(90);
                result.postScale(1, -1);
                result.postTranslate(sy, sx);
                break; 
            case LEFT_BOT:
                result.setRotate(-90);
                result.postScale(1, -1);
                // The rotation followed by a vertical flip maps (x, y) to (y, x), which is already
                // non-negative, so no translation is needed.
                break;
            case LEFT_TOP:
                result.setRotate(-90);
                result.postTranslate(0, sx);
                break; 
            case TOP_RIGHT:
                result.setScale(-1, 1);
                result.postTranslate(sx, 0);
                break;
            case BOT_NORMAL:
                result.setScale(-1, -1);
                result.postTranslate(sx, sy);
                break;
            case BOT_RIGHT:
                result.setScale(1, -1);
                result.postTranslate(0, sy);
                break;
            case TOP_NORMAL:
            // Unknown values, including the 0 from degreesToExif, reset the matrix to identity.
            default:
                result.reset();
                break;
            }
            return result;
        }
        
        public static int degreesToExif(final int degrees) {
            // Normalizes the angle to 0..359 first, so -90 gives 270 and LEFT_TOP (8); angles that
            // are not multiples of 90, such as 45, return 0.
            int deg = degrees % 360;
            if (deg < 0)
                deg += 360;
            switch(deg) {
            case 0:
                return TOP_NORMAL;

            case 90:
                return RIGHT_TOP;

            case 180:
                return BOT_NORMAL;

            case 270:
                return LEFT_TOP;

            default:
                return 0;
            }
        }        
    }
}
