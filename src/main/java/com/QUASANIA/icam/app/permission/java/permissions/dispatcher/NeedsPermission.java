package com.QUASANIA.icam.app.permission.java.permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *必需的权限：标记方法的权限必须被提供

 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface NeedsPermission {

	/**
	 * 返回权限名字
	 *
	 * @return 必需权限
	 */
	String value();
}
