/*
 * Spring Boot auto-configuration that wires the serialization beans. It registers the three target
 * module providers, the TypeDescriptor cache, the interpreter factory and the serializer factory.
 * It also builds the mapper registry from every provider bean in the context.
 */
package com.jalverex.connector.core.transform.platform.serialization;

import com.jalverex.connector.core.transform.platform.customizer.TargetMessageJacksonModuleProvider;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;

import tools.jackson.databind.JacksonModule;

@AutoConfiguration
final class TransformSerializationAutoConfiguration {

    //General
    @Bean
    TypeDescriptorCache typeDescriptorCache() {
        // 32 is only the initial size hint for the map, not a limit.
        return new TypeDescriptorCache(32);
    }

    /**
     * Spring injects every provider bean, including the three declared below. Each target mapper
     * receives the strict module first, then each provider's module, in list order.
     */
    @Bean
    MimeTypeObjectMapperRegistry mimeTypeTypeObjectMapperRegistry(List<TargetMessageJacksonModuleProvider> targetMessageJacksonModuleProviders) {

        // The union of all providers' classes; the same descriptor from two providers collapses
        // into one entry.
        var allowedTargetSerializableClasses = targetMessageJacksonModuleProviders.stream()
                .flatMap(p -> p.getSerializableClasses().stream())
                .collect(Collectors.toUnmodifiableSet());

        // For example, two providers whose modules report the same registration id fail startup
        // with an exception that lists both provider class names. getModule is called again for
        // registration, so providers that create a new module per call are asked twice.
        targetMessageJacksonModuleProviders.stream()
                .collect(Collectors.groupingBy(p -> p.getModule().getRegistrationId()))
                .forEach((typeId, providers) -> {
                    if(providers.size() > 1) {
                        throw new IllegalArgumentException(String.format("Multiple %s were found with the same type ID \"%s\": %s",
                                TargetMessageJacksonModuleProvider.class.getSimpleName(),
                                typeId,
                                providers.stream()
                                        .map(m -> m.getClass().getName())
                                        .collect(Collectors.joining(", "))));
                    }
                });

        //Note that the source is configured without allowed types which will ensure only JSONNode and primitives
        //(incl. their wrappers) are allowed by default.
        return MimeTypeObjectMapperRegistry.builder()
                .addSourceModule(new StrictSerializationModule(Collections.emptySet()))
                .addTargetModule(new StrictSerializationModule(allowedTargetSerializableClasses))
                .addTargetModule(targetMessageJacksonModuleProviders.stream()
                        .map(TargetMessageJacksonModuleProvider::getModule)
                        .toArray(JacksonModule[]::new))
                .build();
    }

    //Source
    @Bean
    MessageTypeInterpreter.Factory messageTypeInterpreterFactory() {
        return new MessageTypeInterpreter.Factory();
    }

    //Target
    @Bean
    SpringTargetMessageJacksonModuleProvider springTargetMessageJacksonModuleProvider() {
        return new SpringTargetMessageJacksonModuleProvider();
    }

    @Bean
    DateTimeTargetMessageJacksonModuleProvider dateTimeTargetMessageJacksonModuleProvider() {
        return new DateTimeTargetMessageJacksonModuleProvider();
    }

    @Bean
    LocaleTargetMessageJacksonModuleProvider localeTargetMessageJacksonModuleProvider() {
        return new LocaleTargetMessageJacksonModuleProvider();
    }

    @Bean
    MessageSerializerFactory messageSerializerFactory(MimeTypeObjectMapperRegistry mimeTypeObjectMapperRegistry,
                                                      TypeDescriptorCache typeDescriptorCache) {
        return new MessageSerializerFactory(mimeTypeObjectMapperRegistry, typeDescriptorCache);
    }
}
