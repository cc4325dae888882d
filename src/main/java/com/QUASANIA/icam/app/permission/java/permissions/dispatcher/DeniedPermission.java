package com.QUASANIA.icam.app.permission.java.permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *拒每个指定的权限：在方法，应注意该权限被否定的情况下传递一个权限的名字作为参数的方法。动态的拒绝被确定了
 *
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface DeniedPermission {

    /**
     * @return the name of the permission that should be denied.
     */
    String value();
}
