/*
 * Serializable course node holding an id, a name, the parent's id and an array of child courses,
 * which together form a tree.
 */
package com.learn.touch.topic;

import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class Course implements KeepAttr,Serializable {
    /**
     * 课程id
     */
    public int id;
    /**
     * 课程名称
     */
    public String name;
    /**
     * 课程父级id
     */
    public int parentId;
    /**
     * 子课程
     */
    public Course[] childs;
}
