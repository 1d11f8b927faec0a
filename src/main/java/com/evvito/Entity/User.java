/*
 * Plain holder of the signed-in user's profile, with one getter and setter per field and no checks
 * or conversions. Most values are kept as String even when they look numeric, such as age, weight,
 * height, score and mileage, so readers parse them themselves; grade, rideyuan, medal_rank, role
 * and status are int. MainActivity installs an empty instance when no one is logged in, and code
 * tells that case apart by a null userID.
 */
package com.evvito.Entity;

/**
 * The logged-in user as the server returns it; held by AppContext.setUser/getCurrentUser.
 * Unset fields stay null (text) or 0 (numbers).
 */
public class User {
    /**
     * Null in the placeholder user; EditMapActivity and LineListActivity send user_id only when
     * this is set.
     */
    private String userID;
    private String username;
    private String password;
    private String nickname;
    private String headimg;
    private String sex;
    private String age;
    private String score;
    /**
     * year and month are separate strings; nothing here combines or validates them.
     */
    private String year;
    private String month;
    /**
     * Weight and height are text, so a value such as "65.5" has to be parsed by whoever reads it.
     */
    private String weight;
    private String height;
    private String province;
    private String city;
    private String address;
    private String tel;
    private String qq;
    private String yy;
    private String medal;
    private String mileage;
    /**
     * Timestamps stay as text; DateUtil.friendly_time turns a "yyyy-MM-dd HH:mm:ss" value into
     * relative text and returns any other text unchanged.
     */
    private String create_time;
    private String update_time;
    /**
     * The int fields stay 0 when never set, so 0 cannot be told apart from a missing value.
     */
    private int grade;
    private int rideyuan;
    private int medal_rank;
    private int role;
    private int status;

    public String getUserID() {
        return userID;
    }
    /**
     * Setting null makes this user count as not logged in for the requests that check the ID.
     */
    public void setUserID(String userID) {
        this.userID = userID;
    }
    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
    }
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public String getNickname() {
        return nickname;
    }
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
    public String getHeadimg() {
        return headimg;
    }
    public void setHeadimg(String headimg) {
        this.headimg = headimg;
    }
    public String getSex() {
        return sex;
    }
    public void setSex(String sex) {
        this.sex = sex;
    }
    public String getAge() {
        return age;
    }
    public void setAge(String age) {
        this.age = age;
    }
    public String getScore() {
        return score;
    }
    public void setScore(String score) {
        this.score = score;
    }
    public String getYear() {
        return year;
    }
    public void setYear(String year) {
        this.year = year;
    }
    public String getMonth() {
        return month;
    }
    public void setMonth(String month) {
        this.month = month;
    }
    public String getWeight() {
        return weight;
    }
    public void setWeight(String weight) {
        this.weight = weight;
    }
    public String getHeight() {
        return height;
    }
    public void setHeight(String height) {
        this.height = height;
    }
    public String getProvince() {
        return province;
    }
    public void setProvince(String province) {
        this.province = province;
    }
    public String getCity() {
        return city;
    }
    public void setCity(String city) {
        this.city = city;
    }
    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public String getTel() {
        return tel;
    }
    public void setTel(String tel) {
        this.tel = tel;
    }
    public String getQq() {
        return qq;
    }
    public void setQq(String qq) {
        this.qq = qq;
    }
    public String getYy() {
        return yy;
    }
    public void setYy(String yy) {
        this.yy = yy;
    }
    public String getMedal() {
        return medal;
    }
    public void setMedal(String medal) {
        this.medal = medal;
    }
    public String getMileage() {
        return mileage;
    }
    public void setMileage(String mileage) {
        this.mileage = mileage;
    }
    public String getCreate_time() {
        return create_time;
    }
    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }
    public String getUpdate_time() {
        return update_time;
    }
    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }
    public int getGrade() {
        return grade;
    }
    public void setGrade(int grade) {
        this.grade = grade;
    }
    public int getRideyuan() {
        return rideyuan;
    }
    public void setRideyuan(int rideyuan) {
        this.rideyuan = rideyuan;
    }
    public int getMedal_rank() {
        return medal_rank;
    }
    public void setMedal_rank(int medal_rank) {
        this.medal_rank = medal_rank;
    }
    public int getRole() {
        return role;
    }
    public void setRole(int role) {
        this.role = role;
    }
    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }
}
