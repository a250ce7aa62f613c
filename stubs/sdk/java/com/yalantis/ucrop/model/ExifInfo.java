// Stand-in for the uCrop library (com.yalantis.ucrop), which is not served: the orientation of a loaded
// picture as its EXIF data give it.
package com.yalantis.ucrop.model;

public class ExifInfo {

    public final int exifOrientation;
    public final int exifDegrees;

    public ExifInfo(int exifOrientation, int exifDegrees) {
        this.exifOrientation = exifOrientation;
        this.exifDegrees = exifDegrees;
    }
}
