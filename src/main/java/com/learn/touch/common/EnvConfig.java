package com.learn.touch.common;

/**
 * 环境配置
 */

public final class EnvConfig {
    // 环境：测试环境/正式环境
    static final ServerEnv env = ServerEnv.ONLINE;
}
