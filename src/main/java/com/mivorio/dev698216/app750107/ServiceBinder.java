package com.mivorio.dev698216.app750107;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder both services hand out: a weak reference to the service itself.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;
	
	public ServiceBinder (T service)
	{
		serviceReference = new WeakReference<T> (service);
	}
}
