/*
 * Wraps a hidden Android system service interface, found by class name, and calls its methods
 * through reflection. The constructor resolves the interface class and its nested Stub class, and
 * looks up the static Stub.asInterface(IBinder). ServiceManager passes the service binder to
 * setServiceToken, which converts it into the object that receives every call. getMethod caches
 * one MethodInfo per key, and MethodInfo turns any call failure into a false or null result.
 * getServiceClassName runs inside the base constructor, before subclass fields are set, so it must
 * not depend on instance state.
 */
package com.pelmetix.lib.runtime;

import android.os.IBinder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import tiny.lib.log.L;
import tiny.lib.misc.utils.Reflector;

public abstract class BaseSystemService {
	static final String TAG = BaseSystemService.class.getSimpleName(); 

	final Class<?> svcClass;
	final Class<?> stubClass;
	final Reflector.M asInterface;

	private final HashMap<String, MethodInfo> methods;

	/**
	 * Receiver of every reflective call; it stays null until setServiceToken succeeds and is
	 * replaced each time a new token arrives.
	 */
	private Object serviceObject; 

	/**
	 * asInterface is static, so the receiver is null and the binder is the only argument.
	 */
	void setServiceToken(Object stub_object) {
		if (asInterface != null)
			serviceObject = asInterface.invoke(null, stub_object);
	}

	public abstract String getServiceName();
	public abstract String getServiceClassName();

	public BaseSystemService() {
		String name = getServiceClassName();

		svcClass = Reflector.findClass(name);
		// "$Stub" is the binary name of the nested Stub class, e.g.
		// "com.android.internal.telephony.ITelephony$Stub".
		stubClass = Reflector.findClass(name + "$Stub");
		asInterface = Reflector.findMethod(stubClass, "asInterface", IBinder.class);

		methods = new HashMap<String, MethodInfo>();
	}

	/**
	 * Needs a no-argument constructor on implClass; any failure in lookup or construction is
	 * caught and yields null.
	 */
	public static BaseSystemService create(Class<? extends BaseSystemService> implClass) {
		BaseSystemService ret = null;
		try {
			Constructor<?> c = implClass.getDeclaredConstructor();
			ret = (BaseSystemService)c.newInstance();
		} catch (Exception e) {
			L.e(TAG, "Can't create service from %s", implClass.getName());
		}

		return ret;
	}

	/**
	 * The key lets overloads that share a name be cached apart; paramTypes only matter the first
	 * time a key is seen, e.g. getMethod("handlePinMmi", null, String.class) is stored and later
	 * found under "handlePinMmi".
	 */
	protected MethodInfo getMethod(String methodName, String methodKey, Class<?>... paramTypes) {
		if (methodKey == null)
			methodKey = methodName;
		MethodInfo ret = methods.get(methodKey);
		if (ret == null) {
			ret = new MethodInfo(methodName, paramTypes);
			methods.put(methodKey, ret);
		}
		return ret;
	}

	protected class MethodInfo {
		/**
		 * Not final because a SecurityException clears it, after which both call methods return
		 * without invoking.
		 */
		private Reflector.M method;

		private final String name;

		MethodInfo(String methodName, Class<?>... paramTypes) {
			method = Reflector.findMethod(svcClass, methodName, paramTypes);

			name = methodName;
		}

		private void logInvokeException(Exception e) {
			Throwable t = e.getCause();
			// Catches a SecurityException thrown directly as well as one wrapped as the cause of
			// an InvocationTargetException; for the cause, only the exact class matches.
			if (e instanceof SecurityException || (t != null && t.getClass() == SecurityException.class)) {
				L.e("SecurityException on invoke(%s.%s): ", e, getServiceClassName(), name); 
				method = null;
			} else {
				L.e("Exception on invoke(%s.%s): ", e, getServiceClassName(), name);
			}
		}

		/**
		 * Returns true only when the call finished without throwing.
		 */
		public boolean callVoid(Object... args) {
			try {
				if (method != null) {
					method.invokeUnsafe(serviceObject, args);
					return true;
				}
			} catch (InvocationTargetException e) {
				logInvokeException(e);
			} catch (SecurityException e) {
				logInvokeException(e);
			} catch (Exception e) {
				L.e("Method.m.invoke(%s.%s): ", e, getServiceClassName(), name);
			}
			return false;
		}

		/**
		 * The result is cast unchecked to T, and null means failure, so callers should ask for
		 * reference types such as Boolean.
		 */
		public <T> T callObject(Object... args) {
			try {
				if (method != null)
					return method.invokeUnsafe(serviceObject, args);
			} catch (InvocationTargetException e) {
				logInvokeException(e);
			} catch (SecurityException e) {
				logInvokeException(e);
			} catch (Exception e) {
				L.e("Method.m.invoke(%s.%s): ", e, getServiceClassName(), name);
			}
			return null;
		}
	}
}
