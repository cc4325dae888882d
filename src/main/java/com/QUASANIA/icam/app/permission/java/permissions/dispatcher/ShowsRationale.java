package com.QUASANIA.icam.app.permission.java.permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 显示α相应的权利：在一个方法中，应该被赞同去注释，提供给这个方法的决定权。决定权可以通过生成的方法请求权限
 *
 *
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface ShowsRationale {

    /**
     * @return the name of the permission which requires a rationale
     */
    String value();
}
