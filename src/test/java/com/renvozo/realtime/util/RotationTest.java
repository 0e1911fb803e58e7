/*
 * Checks Rotation.addRotateAngle: multiples of 90 add modulo 360, so ROTATION_90 plus 450 gives
 * ROTATION_180 and ROTATION_270 plus 180 gives ROTATION_90, while -90 and 45 leave the rotation as
 * it was.
 */
package com.renvozo.realtime.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RotationTest {

    @Test
    public void addsQuarterTurnsAndLeavesOtherAnglesAlone() {
        assertEquals(Rotation.ROTATION_90, Rotation.NORMAL.addRotateAngle(90));
        assertEquals(Rotation.ROTATION_180, Rotation.ROTATION_90.addRotateAngle(450));
        assertEquals(Rotation.ROTATION_90, Rotation.ROTATION_270.addRotateAngle(180));
        assertEquals(Rotation.ROTATION_180, Rotation.ROTATION_270.addRotateAngle(270));
        assertEquals(Rotation.ROTATION_90, Rotation.ROTATION_90.addRotateAngle(-90));
        assertEquals(Rotation.ROTATION_90, Rotation.ROTATION_90.addRotateAngle(45));
    }
}
