/*
 * Adds Locale support to target message serialization: it supplies LocaleModule for reading and
 * writing, lists Locale as serializable, and allows conversion between Locale and String in both
 * directions.
 */
package com.jalverex.connector.core.transform.platform.serialization;

import com.jalverex.connector.core.transform.platform.customizer.ConvertibleTypePair;
import com.jalverex.connector.core.transform.platform.customizer.TargetMessageJacksonModuleProvider;

import java.util.Locale;
import java.util.Set;

import org.springframework.core.convert.TypeDescriptor;

import tools.jackson.databind.JacksonModule;

final class LocaleTargetMessageJacksonModuleProvider implements TargetMessageJacksonModuleProvider {
    static final Set<TypeDescriptor> SERIALIZABLE_CLASSES = Set.of(TypeDescriptor.valueOf(Locale.class));


    @Override
    public JacksonModule getModule() {
        // A new LocaleModule is created on each call.
        return new LocaleModule();
    }

    @Override
    public Set<TypeDescriptor> getSerializableClasses() {
        return SERIALIZABLE_CLASSES;
    }

    @Override
    public Set<ConvertibleTypePair> getConvertibleTypes() {
        // Two pairs, one for each direction, so a String can become a Locale and a Locale can
        // become a String.
        return Set.of(
                new ConvertibleTypePair(TypeDescriptor.valueOf(Locale.class), TypeDescriptor.valueOf(String.class)),
                new ConvertibleTypePair(TypeDescriptor.valueOf(String.class), TypeDescriptor.valueOf(Locale.class))
        );
    }
}
