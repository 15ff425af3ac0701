/*
 * Wraps one canvas operation so RongCloudManager can send it to the other call party as Gson JSON
 * inside a command message.
 */
package com.learn.touch.rongcloud;

import com.learn.lib.data.bean.KeepAttr;
import com.learn.touch.canvaspanel.model.CanvasOperation;

import java.io.Serializable;

public class IMCanvasOperationCommand implements KeepAttr, Serializable {
    public CanvasOperation operation;

    public static IMCanvasOperationCommand obtain(CanvasOperation operation) {
        IMCanvasOperationCommand instance = new IMCanvasOperationCommand();
        instance.operation = operation;
        return instance;
    }
}
