/*
 * Holds one courseware's id, name, subject, grade, teacher name, creation time and picture URL;
 * the constructor sets them all and only getters follow, so an instance never changes.
 */
package com.edu.school.utils;

public class CoursewareEntity {
    private String mId;
    private String mName;
    private String mSubject;
    private String mGrade;
    private String mTeacherName;
    private long mCreateTime;
    private String mPicUrl;

    /**
     * Arguments map to fields in order and none are checked, so null strings reach the getters as
     * they are.
     */
    public CoursewareEntity(String id, String name, String subject, String grade, String teacherName,
            long createTime, String picUrl){
        mId = id;
        mName = name;
        mSubject = subject;
        mGrade = grade;
        mTeacherName = teacherName;
        mCreateTime = createTime;
        mPicUrl = picUrl;
    }

    public String getCoursewareId(){
        return mId;
    }

    public String getCoursewareName(){
        return mName;
    }

    public String getSubject(){
        return mSubject;
    }

    public String getGrade(){
        return mGrade;
    }

    public String getTeacherName(){
        return mTeacherName;
    }

    public long getCreateTime(){
        return mCreateTime;
    }

    public String getPicUrl(){
        return mPicUrl;
    }
}
