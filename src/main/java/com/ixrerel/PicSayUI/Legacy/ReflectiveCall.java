/*
 * Pairs a target object with a reflected Method on top of ReflectBase.
 */
package com.ixrerel.PicSayUI.Legacy;

import java.lang.reflect.Method;

public final class ReflectiveCall extends app.core.ReflectBase {

	Object target;
	Method method;

}
