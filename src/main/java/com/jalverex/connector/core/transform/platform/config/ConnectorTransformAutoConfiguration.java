/*
 * Wires the transform platform into a Spring application as one SpEL evaluation context, one
 * object-mapper registry and the factories built on them. Target-message Jackson module providers
 * feed two places: their modules and serializable classes go into the
 * MimeTypeObjectMapperRegistry, and their convertible type pairs go into the context's type
 * converter. That converter takes the registry's JSON target mapper, so the registry bean is
 * injected into the context bean. The context, the MessageSerializerFactory and a single
 * TypeDescriptorCache are then passed to TransformMessageHandler.Factory, which receives every
 * piece built here.
 */
package com.jalverex.connector.core.transform.platform.config;

import com.jalverex.connector.core.transform.functions.api.ConnectorTransformFunction;
import com.jalverex.connector.core.transform.platform.customizer.ConnectorTransformIndexAccessorProvider;
import com.jalverex.connector.core.transform.platform.customizer.ConnectorTransformPropertyAccessorProvider;
import com.jalverex.connector.core.transform.platform.customizer.ConstrainedReflectivePropertyAccessor;
import com.jalverex.connector.core.transform.platform.customizer.ConvertibleTypePair;
import com.jalverex.connector.core.transform.platform.customizer.MessageType;
import com.jalverex.connector.core.transform.platform.customizer.TargetMessageJacksonModuleProvider;
import com.jalverex.connector.core.transform.platform.expression.spel.support.ConnectorEvaluationContextBuilder;
import com.jalverex.connector.core.transform.platform.expression.spel.writer.lazy.LazyInitializingContainerNodeIndexAccessor;
import com.jalverex.connector.core.transform.platform.expression.spel.writer.lazy.LazyInitializingJsonNodeMessageBuilder;
import com.jalverex.connector.core.transform.platform.expression.spel.writer.lazy.LazyInitializingJsonNodeMessageBuilderPropertyAccessor;
import com.jalverex.connector.core.transform.platform.handler.MessageTransformContext;
import com.jalverex.connector.core.transform.platform.handler.TransformMessageHandler;
import com.jalverex.connector.core.transform.platform.serialization.DateTimeTargetMessageJacksonModuleProvider;
import com.jalverex.connector.core.transform.platform.serialization.JacksonDelegatingTypeConverter;
import com.jalverex.connector.core.transform.platform.serialization.LocaleTargetMessageJacksonModuleProvider;
import com.jalverex.connector.core.transform.platform.serialization.MessageSerializerFactory;
import com.jalverex.connector.core.transform.platform.serialization.MessageTypeInterpreter;
import com.jalverex.connector.core.transform.platform.serialization.MimeTypeObjectMapperRegistry;
import com.jalverex.connector.core.transform.platform.serialization.SpringTargetMessageJacksonModuleProvider;
import com.jalverex.connector.core.transform.platform.serialization.StrictSerializationModule;
import com.jalverex.connector.core.transform.platform.serialization.TypeDescriptorCache;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.expression.EvaluationContext;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.util.MimeTypeUtils;

@AutoConfiguration
final class ConnectorTransformAutoConfiguration {

    @Bean(name = "connectorEvaluationContext")
    EvaluationContext connectorEvaluationContext(
            List<ConnectorTransformFunction> transformFunctions,
            List<ConnectorTransformIndexAccessorProvider> indexAccessorsProviders,
            List<ConnectorTransformPropertyAccessorProvider> propertyAccessorsProviders,
            List<TargetMessageJacksonModuleProvider> targetMessageJacksonModuleProviders,
            MimeTypeObjectMapperRegistry mimeTypeObjectMapperRegistry
    ) {
        ConnectorEvaluationContextBuilder evaluationContextBuilder = new ConnectorEvaluationContextBuilder();
        // The built-in lazy index accessor is added before any provider-supplied index accessor,
        // so it always precedes them in the builder.
        evaluationContextBuilder.addIndexAccessor(new LazyInitializingContainerNodeIndexAccessor());
        indexAccessorsProviders.stream()
                .map(ConnectorTransformIndexAccessorProvider::getIndexAccessor)
                .forEach(evaluationContextBuilder::addIndexAccessor);

        // Each ConstrainedReflectivePropertyAccessor gets an owner type, a result type and one
        // getter name. These five open source, target and var on MessageTransformContext, and
        // headers and payload on Message. For example, the first pairs MessageTransformContext
        // with Message via getSource.
        evaluationContextBuilder
                .addPropertyAccessor(new LazyInitializingJsonNodeMessageBuilderPropertyAccessor())
                .addPropertyAccessor(new ConstrainedReflectivePropertyAccessor(
                        MessageTransformContext.class, // Allow reading of source message
                        Message.class,
                        "getSource"
                ))
                .addPropertyAccessor(new ConstrainedReflectivePropertyAccessor(
                        MessageTransformContext.class, // Allow reading of target message builder
                        LazyInitializingJsonNodeMessageBuilder.class,
                        "getTarget"
                ))
                // Allow reading var map from MessageTransformContext
                .addPropertyAccessor(new ConstrainedReflectivePropertyAccessor(
                        MessageTransformContext.class,
                        Map.class,
                        "getVar"
                ))
                // Allow reading of the headers of a message
                .addPropertyAccessor(new ConstrainedReflectivePropertyAccessor(
                        Message.class, // If a root object property is a message
                        MessageHeaders.class,
                        "getHeaders"
                ))
                // Allow reading of the payload of a message
                .addPropertyAccessor(new ConstrainedReflectivePropertyAccessor(
                        Message.class, // If a root object property is a message
                        Object.class,
                        "getPayload"
                ));


        // Property accessors from providers are appended after the built-in ones above, in list
        // order.
        propertyAccessorsProviders.stream()
                .map(ConnectorTransformPropertyAccessorProvider::getPropertyAccessor)
                .forEach(evaluationContextBuilder::addPropertyAccessor);


        // Each function is registered under its own method name with its method handle.
        // applyContextualization is passed as a method reference rather than called now, so the
        // builder decides when it runs.
        transformFunctions.forEach(f -> evaluationContextBuilder.registerFunction(
                f.getMethodName(),
                f.getMethodHandle(),
                f::applyContextualization
        ));

        // The pairs from all providers are merged into one unmodifiable set, so the same pair
        // listed by two providers counts once.
        Set<ConvertibleTypePair> convertibleTypePairs = targetMessageJacksonModuleProviders.stream()
                .flatMap(p -> p.getConvertibleTypes().stream())
                .collect(Collectors.toUnmodifiableSet());

        // The converter uses the registry's application/json target mapper, so it depends on the
        // registry bean being complete before this context is built.
        evaluationContextBuilder.addTypeConverter(
                new JacksonDelegatingTypeConverter(
                        convertibleTypePairs,
                        mimeTypeObjectMapperRegistry.getTargetObjectMapper(MimeTypeUtils.APPLICATION_JSON)
                )
        );

        return evaluationContextBuilder.build();
    }

    @Bean
    TypeDescriptorCache typeDescriptorCache() {
        // A single cache instance, shared by messageSerializerFactory and
        // transformMessageHandlerFactory, which both inject it.
        return new TypeDescriptorCache(32);
    }

    @Bean
    MimeTypeObjectMapperRegistry mimeTypeTypeObjectMapperRegistry(
            List<TargetMessageJacksonModuleProvider> targetMessageJacksonModuleProviders
    ) {
        // This is the union of the serializable classes of every provider, including the three
        // built-in providers declared below, since Spring injects all beans of this type.
        Set<TypeDescriptor> allowedTargetSerializableClasses = targetMessageJacksonModuleProviders.stream()
                .flatMap(p -> p.getSerializableClasses().stream())
                .collect(Collectors.toUnmodifiableSet());

        // Check for module id collisions
        targetMessageJacksonModuleProviders.stream()
                .collect(Collectors.groupingBy(p -> p.getModule().getTypeId()))
                .forEach((typeId, providers) -> {
                    // For example, two providers whose modules both report the same type ID form a
                    // group of size 2. The exception names both provider classes and stops this
                    // bean from being created.
                    if (providers.size() > 1) {
                        throw new IllegalArgumentException(String.format("Multiple %s were found with the same type ID \"%s\": %s",
                                TargetMessageJacksonModuleProvider.class.getSimpleName(), typeId,
                                providers.stream().map(m -> m.getClass().getName()).collect(Collectors.joining(", "))));
                    }
                });

        MimeTypeObjectMapperRegistry registry = new MimeTypeObjectMapperRegistry();

        // The source side gets a strict module with an empty allow-set, while the target side gets
        // one allowing the merged classes from all providers.
        registry.registerSourceModule(new StrictSerializationModule(Collections.emptySet()));
        registry.registerTargetModule(new StrictSerializationModule(allowedTargetSerializableClasses));

        // Provider modules are registered after the strict target module, in the order Spring
        // supplies the list.
        for (TargetMessageJacksonModuleProvider provider : targetMessageJacksonModuleProviders) {
            registry.registerTargetModule(provider.getModule());
        }

        return registry;
    }

    @Bean
    MessageTypeInterpreter messageTypeInterpreter(List<MessageType> elementTypes) {
        // Receives every MessageType bean in the context as its element types.
        return new MessageTypeInterpreter(elementTypes);
    }

    /**
     * This provider, and the date-time and locale ones below, join the provider list injected
     * above. Their modules are therefore also subject to the type-ID collision check.
     */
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
    MessageSerializerFactory messageSerializerFactory(
            MimeTypeObjectMapperRegistry mimeTypeObjectMapperRegistry,
            MessageTypeInterpreter messageTypeInterpreter,
            TypeDescriptorCache typeDescriptorCache
    ) {
        // Uses the same registry that supplies the context's JSON converter mapper, plus the
        // shared TypeDescriptorCache.
        return new MessageSerializerFactory(
                mimeTypeObjectMapperRegistry,
                messageTypeInterpreter,
                typeDescriptorCache
        );
    }

    @Bean
    TransformMessageHandler.Factory transformMessageHandlerFactory(
            @Qualifier("connectorEvaluationContext")
            EvaluationContext evaluationContext,
            MessageSerializerFactory messageSerializerFactory,
            TypeDescriptorCache typeDescriptorCache
    ) {
        // Combines the qualified evaluation context, the serializer factory and the shared cache
        // into the handler factory.
        return new TransformMessageHandler.Factory(
                evaluationContext,
                messageSerializerFactory,
                typeDescriptorCache
        );
    }
}
