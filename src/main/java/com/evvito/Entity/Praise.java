package com.evvito.Entity;

import java.io.Serializable;

/**
 * One user who liked a circle post. Serializable because QiQuan keeps a list of these and is passed
 * in Intents.
 */
public class Praise implements Serializable {
    /**
     * A fixed id keeps serialized likes readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;
    private String nickName;//点赞用户昵称
    private String userId;//点赞用户id

    public String getNickName() {
        return nickName;
    }
    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
