/*
 * Runs a one-shot Spring Boot application that binds transform settings from the command line,
 * reads one payload from standard input, runs it with the given headers through a handler from the
 * library's factory and prints the result. The configuration supplies the bound properties and a
 * converter that turns configured strings into SpEL expressions. The runner then performs the
 * single transformation once the context has started.
 */
package com.jalverex.connector.example;

import com.jalverex.connector.core.transform.platform.handler.TransformMessageHandler;
import com.jalverex.connector.core.transform.platform.properties.TransformProperties;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.ConfigurationPropertiesBinding;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.env.Environment;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.messaging.MessageHeaders;
import org.springframework.validation.annotation.Validated;

/**
 * Transforms one message: the payload is read from standard input, the headers from --message.headers.NAME=VALUE, and
 * the configuration from --transform.*. Prints the result's headers on one line and its payload on the next.
 */
@SpringBootApplication
public class TransformExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(TransformExampleApplication.class, args);
    }

    @Bean
    @ConfigurationProperties("transform")
    @Validated
    TransformProperties transformProperties() {
        return new TransformProperties();
    }

    /**
     * Registered for configuration-property binding, so each string bound to an Expression
     * property is parsed as SpEL. It is static so the converter can be built without first
     * creating this configuration class.
     */
    @Bean
    @ConfigurationPropertiesBinding
    static Converter<String, Expression> expressionConverter() {
        return new Converter<String, Expression>() {
            @Override
            public Expression convert(String source) {
                return new SpelExpressionParser().parseExpression(source);
            }
        };
    }

    @Bean
    ApplicationRunner transformOneMessage(TransformMessageHandler.Factory factory, TransformProperties properties,
            Environment environment) {
        return args -> {
            // With no --message.headers.* arguments the bind finds nothing, and the empty map is
            // used instead.
            var headers = Binder.get(environment)
                    .bind("message.headers", Bindable.mapOf(String.class, Object.class))
                    .orElse(Map.of());
            // Reads standard input to its end, so the run waits until input is closed, and decodes
            // the bytes as UTF-8.
            var payload = new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
            // Passes empty maps for the three mapping arguments and creates a new handler for this
            // one message.
            var result = factory.create(properties, Map.of(), Map.of(), Map.of())
                    .transform(new MessageHeaders(headers), payload);
            System.out.println(result.getHeaders());
            // A byte[] payload is decoded as UTF-8 so it prints as text, and any other payload
            // prints through its toString.
            System.out.println(result.getPayload() instanceof byte[] bytes
                    ? new String(bytes, StandardCharsets.UTF_8)
                    : result.getPayload());
        };
    }
}
