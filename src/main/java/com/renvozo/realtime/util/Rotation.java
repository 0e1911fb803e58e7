/*
 * Four quarter-turn orientations, with a method that adds an angle in degrees to one of them. Only
 * a reduced angle of exactly 90, 180 or 270 changes the value, stepping that many quarter turns
 * forward and wrapping past ROTATION_270 to NORMAL.
 */
package com.renvozo.realtime.util;

public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;

    public Rotation addRotateAngle(int rotateAngle) {
        // Java's % keeps the dividend's sign, so -90 stays -90 and matches no case, while 450
        // becomes 90.
        int degree = rotateAngle % 360;

        // Starting from this makes any unmatched angle, such as 0, 45 or a negative one, return
        // the rotation unchanged.
        Rotation dstRotation = this;
        switch (degree) {
            case 90:
                switch (this) {
                    case NORMAL:
                        dstRotation = Rotation.ROTATION_90;
                        break;
                    case ROTATION_90:
                        dstRotation = Rotation.ROTATION_180;
                        break;
                    case ROTATION_180:
                        dstRotation = Rotation.ROTATION_270;
                        break;
                    case ROTATION_270:
                        dstRotation = Rotation.NORMAL;
                        break;
                }
                break;
            case 180:
                switch (this) {
                    case NORMAL:
                        dstRotation = Rotation.ROTATION_180;
                        break;
                    case ROTATION_90:
                        dstRotation = Rotation.ROTATION_270;
                        break;
                    case ROTATION_180:
                        dstRotation = Rotation.NORMAL;
                        break;
                    case ROTATION_270:
                        dstRotation = Rotation.ROTATION_90;
                        break;
                }
                break;
            // Example: ROTATION_90 plus 270 degrees is a full turn, so it gives NORMAL.
            case 270:
                switch (this) {
                    case NORMAL:
                        dstRotation = Rotation.ROTATION_270;
                        break;
                    case ROTATION_90:
                        dstRotation = Rotation.NORMAL;
                        break;
                    case ROTATION_180:
                        dstRotation = Rotation.ROTATION_90;
                        break;
                    case ROTATION_270:
                        dstRotation = Rotation.ROTATION_180;
                        break;
                }
                break;
        }
        return dstRotation;
    }
}
