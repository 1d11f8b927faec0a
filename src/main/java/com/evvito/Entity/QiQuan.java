/*
 * Serializable data holder for one circle post: the author's avatar and name, the posting time,
 * the text, the images, and the like and comment data attached to it. It holds no logic. Each
 * field is read and written through a plain getter and setter, so values are kept exactly as
 * callers set them. Any field never set stays null, or 0 for the two int fields.
 */
package com.evvito.Entity;

import java.io.Serializable;
import java.util.ArrayList;

public class QiQuan implements Serializable{//圈子的类
    /**
     * Fixed version id for Java serialization; changing it makes previously serialized QiQuan
     * objects fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    private String headimg;// 用户头像
	private String name;// 用户名
	private String time;// 发布时间
	private String content;// 发布内容
	private String comment;//评论
	private String com_name;//评论的用户昵称
	private String discuss ;//评论
	private String like;//点赞
	private String like_name;//点赞的名字
	private String pic;//照片
	private String gridView;//照片
	/**
	 * Nothing here checks the value, so any int can be stored; the 0/1 meaning is kept only by
	 * callers.
	 */
	private int type ;//0代表点赞，1代表有评论
	private String id;
	private String userid;
	private ArrayList<String> imagepath;
	
	/**
	 * Starts at 0 explicitly, so a new post reads as not yet liked until setIspraised is called.
	 */
	private int ispraised = 0;//0代表未点赞  1代表已点赞
	/**
	 * ArrayList serialization needs its elements to be Serializable too, or writing a QiQuan with
	 * a non-null list fails.
	 */
	private ArrayList<Praise> praiseArrayList;
    private ArrayList<Reply> replyArrayList;
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getHeadimg() {
		return headimg;
	}
	public void setHeadimg(String headimg) {
		this.headimg = headimg;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getCom_name() {
		return com_name;
	}
	public void setCom_name(String com_name) {
		this.com_name = com_name;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public String getLike_name() {
		return like_name;
	}
	public void setLike_name(String like_name) {
		this.like_name = like_name;
	}
	public String getLike() {
		return like;
	}
	public void setLike(String like) {
		this.like = like;
	}
	public String getDiscuss() {
		return discuss;
	}
	public void setDiscuss(String discuss) {
		this.discuss = discuss;
	}
	public String getPic() {
		return pic;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}
	public String getGridView() {
		return gridView;
	}
	public void setGridView(String gridView) {
		this.gridView = gridView;
	}
	/**
	 * Returns the stored list itself, so a caller's edits change this post; the reply and image
	 * path lists behave the same way.
	 */
	public ArrayList<Praise> getPraiseArrayList() {
		return praiseArrayList;
	}
	public void setPraiseArrayList(ArrayList<Praise> praiseArrayList) {
		this.praiseArrayList = praiseArrayList;
	}
	public ArrayList<Reply> getReplyArrayList() {
		return replyArrayList;
	}
	public void setReplyArrayList(ArrayList<Reply> replyArrayList) {
		this.replyArrayList = replyArrayList;
	}
	public ArrayList<String> getImagepath() {
		return imagepath;
	}
	public void setImagepath(ArrayList<String> imagepath) {
		this.imagepath = imagepath;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public int getIspraised() {
		return ispraised;
	}
	public void setIspraised(int ispraised) {
		this.ispraised = ispraised;
	}
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}


}
