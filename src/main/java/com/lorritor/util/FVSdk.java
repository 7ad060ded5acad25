/*
 * Holds two enums used as options: a three-level safe mode and the liveness actions, each action
 * carrying two fixed integers.
 */
package com.lorritor.util;

public class FVSdk {
    public enum FVSafeMode {
        /**
         * 高
         */
        FVSafeHighMode,
        /**
         * 中
         */
        FVSafeMediumMode,
        /**
         * 低
         */
        FVSafeLowMode
    }

    public static enum FVLivingType {
        /**
         * Each action pairs its own number 1 to 5 with a separate faceValue; for example,
         * FVLivingShake gives 3 and 6.
         */
        FVLivingFaceToLeft(1, 2), FVLivingFaceToRight(2, 3), FVLivingShake(3, 6), FVLivingBlink(4, 0), FVLivingSmile(
                5, 1);

        int value;
        int faceValue;

        private FVLivingType(int v, int fv) {
            this.value = v;
            this.faceValue = fv;
        }

        /**
         * Takes no arguments, so it does not clash with the static valueOf(String) every enum has;
         * it returns the first number.
         */
        public int valueOf() {
            return value;
        }

        public int getFaceValue() {
            return faceValue;
        }
    }
}
