/*
 * Upload response body: data.media holds the TopicMedia that the uploader forwards to the page in
 * a CanvasMediaEvent.
 */
package com.learn.touch.canvasmedia;

import com.learn.lib.data.bean.BaseNetBean;
import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.topic.TopicMedia;

import java.io.Serializable;

public class CanvasMediaUploadBean extends BaseNetBean {

	public CanvasMediaUploadData data;
	
	public static class CanvasMediaUploadData implements KeepAttr,Serializable{
		public TopicMedia media;
	}
}
