/*
 * Serializable holder for one comment or reply on a post. It keeps the writer's id and nickname,
 * the text, its own id, a parent id, and the id and nickname of the user being replied to. It only
 * stores values through getters and setters. Because QiQuan keeps an ArrayList<Reply>, Reply must
 * stay Serializable for a post with replies to serialize.
 */
package com.evvito.Entity;

import java.io.Serializable;

public class Reply implements Serializable{//评论
    /**
     * Serialization version id; keep it unchanged or stored Reply objects can no longer be read
     * back.
     */
    private static final long serialVersionUID = 1L;
    private String userId;
    private String nickName; //评论的用户昵称
    private String content; //回复内容
    private String replynickname; //回复人的名字
    private String id;
    private String be_reply_user_nickname;
    private String parentid;
    private String be_reply_user_id;

    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }
    public String getNickName() {
        return nickName;
    }
    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }

    public String getReplynickname() {
        return replynickname;
    }

    public void setReplynickname(String replynickname) {
        this.replynickname = replynickname;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    public String getBe_reply_user_nickname() {
        return be_reply_user_nickname;
    }
    public void setBe_reply_user_nickname(String be_reply_user_nickname) {
        this.be_reply_user_nickname = be_reply_user_nickname;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getBe_reply_user_id() {
        return be_reply_user_id;
    }

    public void setBe_reply_user_id(String be_reply_user_id) {
        this.be_reply_user_id = be_reply_user_id;
    }


}
