package com.QUASANIA.icam.app.permission.java.permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *拒绝指定的权限列表：在一个方法中，假如权限被拒绝了，应该传递权限名字作为参数。拒绝每组权限明确确定了
 *
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface DeniedPermissions {

    /**
     * @return the name of the permission that should be denied.
     */
    String[] value();
}
