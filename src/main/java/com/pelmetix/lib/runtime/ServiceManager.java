/*
 * Hands out cached BaseSystemService wrappers bound to binders from the hidden
 * android.os.ServiceManager. getService reuses or creates one wrapper per implementation class,
 * fetches the binder under the wrapper's service name, and passes it to setServiceToken. It
 * returns null when the wrapper can't be built or no binder comes back. The singleton is built by
 * the Holder class on first use, and wrappers are kept in a concurrent map keyed by class name.
 */
package com.pelmetix.lib.runtime;

import java.util.concurrent.ConcurrentHashMap;

import tiny.lib.misc.utils.Reflector;

public final class ServiceManager {
	private ConcurrentHashMap<String, BaseSystemService> servicesMap;
	private Reflector.M getService;

	private ServiceManager() {
		Class<?> sm = Reflector.findClass("android.os", "ServiceManager");
		getService = Reflector.findMethod(sm, "getService", String.class);
		// A failed lookup is dropped, so getServiceToken returns null instead of invoking it.
		if ( ! getService.isFound) {
			getService = null;
		}
		servicesMap = new ConcurrentHashMap<String, BaseSystemService>();
	}

	private Object getServiceToken(String name) {
		return (getService != null && name != null) ? getService.invoke(null, name) : null;
	}

	@SuppressWarnings("unchecked")
	private <U extends BaseSystemService> U getServiceHolder(Class<U> implClass) {
		U ret = null;
		if (implClass != null) {
			String key = implClass.getName();
			ret = (U)servicesMap.get(key);
			if (ret == null) {
				ret = (U)BaseSystemService.create(implClass);
				// ConcurrentHashMap rejects null values
				if (ret != null)
					servicesMap.put(key, ret);
			}
		}
		return ret;
	}

	private Object getServiceAsInterface(Object context_token, Reflector.M getFor) {
		return ( context_token != null && getFor != null && getFor.isFound) ? getFor.invoke(null, context_token) : null;
	}

	@SuppressWarnings("unchecked")
	public static <T extends BaseSystemService> T getService(Class<T> implClass) {
		T ret = null;
		BaseSystemService sh = Holder.INSTANCE.getServiceHolder(implClass);

		if (sh != null) {
			Object context_token = Holder.INSTANCE.getServiceToken(sh.getServiceName());
			if (context_token != null) {
				// The wrapper is shared, so every call rebinds it to the latest token for all code
				// that holds it.
				sh.setServiceToken(context_token);
				ret = (T)sh;
			}
		}
		return ret;
	}

	private static final class Holder {
		/**
		 * Holder is first initialised when INSTANCE is read, so the reflective setup runs lazily,
		 * and the JVM runs class initialisation once.
		 */
		static ServiceManager INSTANCE = new ServiceManager();
	}

	public static TelephonySystemService getTelephony() {
		return getService(TelephonySystemService.class);
	}
}
