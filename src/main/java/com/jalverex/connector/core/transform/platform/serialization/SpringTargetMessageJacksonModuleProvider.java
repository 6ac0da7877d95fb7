/*
 * Provides the target mappers with a module that serializes Spring MimeType values. It also
 * reports MimeType as an allowed serializable class and as convertible to String. getModule
 * returns a new module instance on each call.
 */
package com.jalverex.connector.core.transform.platform.serialization;

import com.jalverex.connector.core.transform.platform.customizer.ConvertibleTypePair;
import com.jalverex.connector.core.transform.platform.customizer.TargetMessageJacksonModuleProvider;

import java.util.Set;

import org.springframework.core.convert.TypeDescriptor;
import org.springframework.integration.support.json.MimeTypeJsonSerializer;
import org.springframework.util.MimeType;

import tools.jackson.databind.JacksonModule;
import tools.jackson.databind.module.SimpleModule;

final class SpringTargetMessageJacksonModuleProvider implements TargetMessageJacksonModuleProvider {

    @Override
    public JacksonModule getModule() {
        return new SpringModule();
    }

    @Override
    public Set<TypeDescriptor> getSerializableClasses() {
        // The auto-configuration merges this set into the strict allow-list for targets; without
        // it, MimeType values would hit the failing serializer.
        return Set.of(TypeDescriptor.valueOf(MimeType.class));
    }

    @Override
    public Set<ConvertibleTypePair> getConvertibleTypes() {
        return Set.of(new ConvertibleTypePair(
                TypeDescriptor.valueOf(MimeType.class),
                TypeDescriptor.valueOf(String.class)));
    }

    private static final class SpringModule extends SimpleModule {

        public SpringModule() {
            // The handled type comes from the serializer itself.
            addSerializer(new MimeTypeJsonSerializer());
        }
    }
}
