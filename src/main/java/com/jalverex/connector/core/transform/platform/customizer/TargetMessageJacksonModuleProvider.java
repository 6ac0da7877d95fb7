package com.jalverex.connector.core.transform.platform.customizer;

import java.util.Collections;
import java.util.Set;

import org.springframework.core.convert.TypeDescriptor;

import tools.jackson.databind.JacksonModule;

/**
 * {@link JacksonModule} provider for target message object mapper
 * 
 */
public interface TargetMessageJacksonModuleProvider {

    /**
     * @return a {@link JacksonModule} to be registered with the target message {@link ObjectMapper}
     */
    JacksonModule getModule();


    /**
     * Gets the serializable classes of this module (optional)
     * <p> Default is an empty set
     * 
     * @return set of serializable classes
     */
    default Set<TypeDescriptor> getSerializableClasses() {

        // Immutable empty set; callers cannot add to it.
        return Collections.emptySet();
    }


    /**
     * Obtains <i>convertible type pairs</i> missing from the Jackson module
     * <p> Using this mechanism simplifies adding custom conversion capabilities to the transform expression evaluation
     * context. The conversion of these pairs is delegated to Jackson, so that no mapper needs to be explicitly
     * invoked in the expression.
     * <p> Default is an empty set
     * 
     * @return a set of {@link ConvertibleTypePair} objects
     */
    default Set<ConvertibleTypePair> getConvertibleTypes() {

        // Pairs from all providers are merged into one set and handed to
        // JacksonDelegatingTypeConverter, which converts them with the JSON target mapper.
        return Collections.emptySet();
    }
}
