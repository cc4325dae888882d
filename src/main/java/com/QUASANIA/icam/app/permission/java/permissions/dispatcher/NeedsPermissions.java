package com.QUASANIA.icam.app.permission.java.permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 必需的权限列表
 *
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface NeedsPermissions {

    /**
     * a list of permissions which are required.
     * @return String[] list of permission names
     */
    String[] value();
}
