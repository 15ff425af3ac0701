/*
 * Course list paired with a hash, which CourseUtil compares and sends back to the server.
 */
package com.learn.touch.topic;

import com.learn.lib.data.bean.KeepAttr;

import java.io.Serializable;

public class CourseData implements KeepAttr, Serializable {
    public String hash;
    public Course[] list;
}
