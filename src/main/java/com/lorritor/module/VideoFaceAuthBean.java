/*
 * Video face check request with a living photo plus the authorized order id and photo, under the
 * BaseBean header.
 */
package com.lorritor.module;

/**
 * <h3>云从视频核身视频帧实体类</h3>
 * <p>
 */

public class VideoFaceAuthBean extends BaseBean {
    public String photo_living;
    public String authorized_photo_living;
    public String authorized_partner_order_id;

}
