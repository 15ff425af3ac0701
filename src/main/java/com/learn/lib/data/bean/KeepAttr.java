package com.learn.lib.data.bean;

//必须保留类属性
public interface KeepAttr {
}
