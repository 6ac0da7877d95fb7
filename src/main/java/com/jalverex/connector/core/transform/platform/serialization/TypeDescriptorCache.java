/*
 * Memoizes one Spring TypeDescriptor per runtime class in a concurrent map. Each descriptor is
 * created on the first request for its class and then reused, with no eviction.
 */
package com.jalverex.connector.core.transform.platform.serialization;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.util.Assert;

public final class TypeDescriptorCache {

    private final ConcurrentHashMap<Class<?>, TypeDescriptor> cache;

    private static final Logger LOGGER = LoggerFactory.getLogger(TypeDescriptorCache.class);

    TypeDescriptorCache(int initialCapacity) {
        // Zero or negative capacities fail with IllegalArgumentException.
        Assert.isTrue(initialCapacity > 0, "Initial capacity must be greater than 0");
        this.cache = new ConcurrentHashMap<>(initialCapacity);
    }

    public TypeDescriptor getForObject(Object value) {
        Assert.notNull(value, "Value must not be null");
        // Uses the runtime class, so generics are lost; for example, an ArrayList of strings
        // yields the descriptor for ArrayList.
        return getForClass(value.getClass());
    }

    public TypeDescriptor getForClass(Class<?> type) {
        Assert.notNull(type, "Type must not be null");
        // ConcurrentHashMap computes each class's descriptor atomically, so concurrent first calls
        // for the same class share one instance.
        return cache.computeIfAbsent(type, t -> {
            LOGGER.atLevel(Level.TRACE)
                    .setMessage("Creating TypeDescriptor for class: {} (approx. cache size: {})")
                    .addArgument(t)
                    .addArgument(() -> cache.size() + 1) //lazy init to avoid hitting the size()
                    .log();
            return TypeDescriptor.valueOf(t);
        });
    }
}
