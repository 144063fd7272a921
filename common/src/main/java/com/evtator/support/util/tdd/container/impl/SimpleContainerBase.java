package com.evtator.support.util.tdd.container.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.evtator.support.util.tdd.container.Context;
import com.evtator.support.util.tdd.trait.TraitService;
import com.evtator.support.util.tdd.trait.impl.SimpleTraitService;

/**
 * A container of services registered by their type. It starts with a {@link SimpleTraitService}
 * registered as the {@link TraitService}.
 */
public class SimpleContainerBase {

    /**
     * Keyed by the exact class given: a service added under an interface is found only by that
     * interface. ConcurrentHashMap rejects null, so a null type or instance throws.
     */
    private final Map<Class<?>, Object> instances = new ConcurrentHashMap<Class<?>, Object>();
    private volatile Context context;

    public SimpleContainerBase() {
        // The TraitService exists from construction on; addInstance can replace it.
        addInstance(TraitService.class, new SimpleTraitService());
    }

    /** Registers the service for the type, replacing an earlier one. */
    public <T> void addInstance(Class<T> type, T instance) {
        instances.put(type, instance);
    }

    /** The service registered for the type, null if none. */
    public <T> T getInstance(Class<T> type) {
        // The cast cannot fail for instances added through addInstance, whose type matches the
        // key.
        return type.cast(instances.get(type));
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Ends the container: the context is dropped; the services stay registered. */
    public void destroy() {
        // Afterwards getContext returns null until setContext is called again.
        context = null;
    }
}
