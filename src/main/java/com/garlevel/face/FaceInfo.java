/*
 * Plain result record passed to FaceAr.faceDet. Every field starts at zero, false or null until it
 * is set.
 */
package com.garlevel.face;

public class FaceInfo {
    public boolean hasFace = false;             //是否有人脸
    public int angle = 0;                       //头部转角
    public float mouthDistance = 0;             //嘴巴距离
    public float eyeDistance = 0;               //眼睛距离
    public int faceX = 0;                       //脸的左上角x
    public int faceY = 0;                       //脸的左上角y
    public int faceSize = 0;                    //脸的大小
    public boolean isFaceToScreen = false;      //脸是否朝向屏幕
    public boolean isHorizontalCenter = false;  //水平方向在中间（即左右位置靠中）
    public boolean isVerticalCenter = false;    //垂直方向在中间 （即上下位置靠中）
    public float cameraTime = 0;                //相机时间
    public float frameTime = 0;                 //每帧耗费的时间
    public float useTime = 0;                   //识别耗费的时间
    public String errorString;                  //错误信息

    /**
     * Prints the detection flags, the face geometry and useTime. cameraTime, frameTime and
     * errorString are not included.
     */
    @Override
    public String toString() {
        return "FaceInfo{" +
                "hasFace=" + hasFace +
                ", angle=" + angle +
                ", mouthDistance=" + mouthDistance +
                ", eyeDistance=" + eyeDistance +
                ", faceX=" + faceX +
                ", faceY=" + faceY +
                ", faceSize=" + faceSize +
                ", isFaceToScreen=" + isFaceToScreen +
                ", isHorizontalCenter=" + isHorizontalCenter +
                ", isVerticalCenter=" + isVerticalCenter +
                ", useTime=" + useTime +
                '}';
    }
}
