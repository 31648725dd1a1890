package com.renvorio.mytask.easydata.android;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * The name follows the package plus ".permission.C2D_MESSAGE" form used for push messages.
         */
        public static final String C2D_MESSAGE="com.renvorio.mytask.easydata.android.permission.C2D_MESSAGE";
    }
}
