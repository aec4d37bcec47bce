package cc.ixladex.a_little_outfit.Entity;

import java.io.Serializable;

/**
 * Every field is kept as a string, including id, status and vip_grade.
 */
public class VideoEntity implements Serializable {

    public String id;          //id
    public String title;      //标题
    public String introduce;  //简介
    public String img_url;    //影片封面地址
    public String video_url;   //影片地址
    public String label_id;    //物品id
    public String status;     //状态
    public String vip_grade;   //vip层级(影片区分vip层级)
    public String created;     //时间

}
