/*
 * Registers a single TransformMessageHandler.Factory bean from the evaluation context, serializer
 * factory, type-interpreter factory and type-descriptor cache. Handlers are not beans; each one is
 * built later from its own TransformProperties through Factory.create.
 */
package com.jalverex.connector.core.transform.platform.handler;

import com.jalverex.connector.core.transform.platform.serialization.MessageSerializerFactory;
import com.jalverex.connector.core.transform.platform.serialization.MessageTypeInterpreter;
import com.jalverex.connector.core.transform.platform.serialization.TypeDescriptorCache;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.expression.EvaluationContext;

@AutoConfiguration
final class TransformHandlerAutoConfiguration {

    /**
     * The qualifier selects the EvaluationContext bean registered under that name, so injection
     * does not depend on other EvaluationContext beans that may exist.
     */
    @Bean
    TransformMessageHandler.Factory transformMessageHandlerFactory(
            @Qualifier("connectorEvaluationContext") EvaluationContext evaluationContext,
            MessageSerializerFactory messageSerializerFactory,
            MessageTypeInterpreter.Factory messageTypeInterpreterFactory,
            TypeDescriptorCache typeDescriptorCache) {
        return new TransformMessageHandler.Factory(
                evaluationContext,
                messageSerializerFactory,
                messageTypeInterpreterFactory,
                typeDescriptorCache);
    }

}
