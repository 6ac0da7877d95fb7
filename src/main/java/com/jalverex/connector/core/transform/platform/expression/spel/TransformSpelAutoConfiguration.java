/*
 * Spring Boot auto-configuration that builds the single connectorEvaluationContext bean for
 * transform expressions. It feeds the builder in a fixed order: the lazy JSON index accessor, then
 * the index accessors from providers, then the built-in property accessors, then the property
 * accessors from providers. Next it registers the functions and adds one Jackson-backed converter
 * for the type pairs from all module providers. Only after all of that is the context built, and
 * that last step runs each function's contextualization and sets the function variables.
 */
package com.jalverex.connector.core.transform.platform.expression.spel;

import com.jalverex.connector.core.transform.functions.api.ConnectorTransformFunction;
import com.jalverex.connector.core.transform.platform.customizer.ConnectorTransformIndexAccessorProvider;
import com.jalverex.connector.core.transform.platform.customizer.ConnectorTransformPropertyAccessorProvider;
import com.jalverex.connector.core.transform.platform.customizer.ConstrainedReflectivePropertyAccessor;
import com.jalverex.connector.core.transform.platform.customizer.ConvertibleTypePair;
import com.jalverex.connector.core.transform.platform.customizer.TargetMessageJacksonModuleProvider;
import com.jalverex.connector.core.transform.platform.expression.spel.writer.lazy.LazyInitializingContainerNodeIndexAccessor;
import com.jalverex.connector.core.transform.platform.expression.spel.writer.lazy.LazyInitializingJsonNodeMessageBuilder;
import com.jalverex.connector.core.transform.platform.expression.spel.writer.lazy.LazyInitializingJsonNodeMessageBuilderPropertyAccessor;
import com.jalverex.connector.core.transform.platform.handler.MessageTransformContext;
import com.jalverex.connector.core.transform.platform.serialization.MimeTypeObjectMapperRegistry;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.expression.EvaluationContext;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.util.MimeTypeUtils;

/**
 * Auto-configuration for transform SPEL
 * 
 */
@AutoConfiguration
final class TransformSpelAutoConfiguration {


    /**
     * All beans of each provider type are injected as lists, and each list is passed through in
     * the order it is received.
     */
    @Bean(name = "connectorEvaluationContext")
    EvaluationContext connectorEvaluationContext(List<ConnectorTransformFunction> transformFunctions,
            List<ConnectorTransformIndexAccessorProvider> indexAccessorsProviders,
            List<ConnectorTransformPropertyAccessorProvider> propertyAccessorsProviders,
            List<TargetMessageJacksonModuleProvider> targetMessageJacksonModuleProviders,
            MimeTypeObjectMapperRegistry mimeTypeObjectMapperRegistry) {

        final ConnectorEvaluationContextBuilder evaluationContextBuilder =
                new ConnectorEvaluationContextBuilder();

        // Register the lazy-init'ing json node index accessor for random access
        evaluationContextBuilder
                .addIndexAccessor(new LazyInitializingContainerNodeIndexAccessor());

        // Append registered index accessors
        indexAccessorsProviders.stream().map(ConnectorTransformIndexAccessorProvider::getIndexAccessor)
                .forEach(evaluationContextBuilder::addIndexAccessor);


        // These accessors expose source, target and var on the transform context, and headers and
        // payload on a message, so an expression can read source.payload or source.headers. Each
        // one is read-only because none is given a write method name.
        evaluationContextBuilder
                .addPropertyAccessor(new LazyInitializingJsonNodeMessageBuilderPropertyAccessor())
                .addPropertyAccessor(new ConstrainedReflectivePropertyAccessor(MessageTransformContext.class,
                        Message.class, "getSource"))
                .addPropertyAccessor(new ConstrainedReflectivePropertyAccessor(MessageTransformContext.class,
                        LazyInitializingJsonNodeMessageBuilder.class,
                        "getTarget"))
                .addPropertyAccessor(new ConstrainedReflectivePropertyAccessor(MessageTransformContext.class,
                        Map.class, "getVar"))
                .addPropertyAccessor(new ConstrainedReflectivePropertyAccessor(Message.class,
                        MessageHeaders.class, "getHeaders"))
                .addPropertyAccessor(new ConstrainedReflectivePropertyAccessor(Message.class, Object.class,
                        "getPayload"));


        // Provider accessors are added after the built-in ones, and the builder rejects any
        // ReflectivePropertyAccessor other than the constrained one.
        propertyAccessorsProviders.stream()
                .map(ConnectorTransformPropertyAccessorProvider::getPropertyAccessor)
                .forEach(evaluationContextBuilder::addPropertyAccessor);


        // Each function becomes a variable named after its method, and a duplicate name makes the
        // builder throw IllegalArgumentException. List parameters are wrapped so that their
        // elements are converted.
        transformFunctions.forEach(f -> evaluationContextBuilder.registerFunction(f.getMethodName(),
                f.getMethodHandle(), f.getGenericParameterTypes(), f::applyContextualization));


        // Pairs from all module providers are merged, and equal records collapse into one.
        final Set<ConvertibleTypePair> convertibleTypePairs =
                targetMessageJacksonModuleProviders.stream()
                        .flatMap(p -> p.getConvertibleTypes().stream())
                        .collect(Collectors.toUnmodifiableSet());

        // The converter uses the target object mapper registered for application/json and joins
        // the builder's shared conversion service.
        evaluationContextBuilder
                .addTypeConverter(new JacksonDelegatingTypeConverter(convertibleTypePairs,
                        mimeTypeObjectMapperRegistry.getTargetObjectMapper(MimeTypeUtils.APPLICATION_JSON)));


        return evaluationContextBuilder.build();
    }


}
