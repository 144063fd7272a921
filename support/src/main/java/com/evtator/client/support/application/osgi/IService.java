package com.evtator.client.support.application.osgi;

// references a service a bundle has registered
public interface IService<T> {

	public T get();

	public void release();
}
