package com.QUASANIA.icam.app.permission.java.permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 显示选择权限列表： 方法应该被赞同 需要的列表权限去注解，必须提供一个权力基础。
 *
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface ShowsRationales {

    /**
     * @return the name of the permission which requires a rationale
     */
    String[] value();
}
