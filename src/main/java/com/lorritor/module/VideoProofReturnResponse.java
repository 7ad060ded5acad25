/*
 * Response fields for an audio-video verification: the result, the face-library identifier
 * compared against, and the stored video's address and MD5.
 */
package com.lorritor.module;

public class VideoProofReturnResponse extends BaseResponse {
    public String result_auth;//音视频验证认证结果
    public String be_idcard;//人脸库中被比对的图片标识码(公民身份号码)
    public String url_video;//音视频视频存储地址
    public String md5_video;//上传的视频md5值
}
