/*
 * Starts the library through its auto-configuration in an ApplicationContextRunner and checks what
 * the resulting context holds. One test checks that there is exactly one handler factory and an
 * evaluation context bean named connectorEvaluationContext. The other checks that three kinds of
 * conflicting extension beans each make startup fail with a specific root-cause message.
 */
package com.jalverex.connector.core.transform.platform;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalverex.connector.core.transform.functions.api.ConnectorTransformFunction;
import com.jalverex.connector.core.transform.platform.customizer.ConnectorTransformPropertyAccessorProvider;
import com.jalverex.connector.core.transform.platform.customizer.TargetMessageJacksonModuleProvider;
import com.jalverex.connector.core.transform.platform.handler.TransformMessageHandler;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Type;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.spel.support.ReflectivePropertyAccessor;

import tools.jackson.databind.module.SimpleModule;

class TransformAutoConfigurationTest {

    /**
     * ApplicationContextRunner is immutable and each withBean returns a new runner. The three
     * scenarios below therefore each start from only the test application and do not pick up each
     * other's beans.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(TransformTestSupport.Application.class);

    @Test
    void registrationProvidesTheHandlerFactoryAndEvaluationContext() {
        runner.run(context -> {
            assertThat(context).hasSingleBean(TransformMessageHandler.Factory.class);
            assertThat(context.getBean("connectorEvaluationContext")).isInstanceOf(EvaluationContext.class);
        });
    }

    @Test
    void conflictingExtensionBeansStopStartup() {
        // Both registrations return this provider, whose module name "same" then collides with
        // itself; that is the duplicate-type-ID case.
        TargetMessageJacksonModuleProvider module = () -> new SimpleModule("same");
        // Named "f", with a no-argument handle that returns the constant "f". Registered twice, it
        // collides on the variable name "f" in the evaluation context.
        ConnectorTransformFunction function = new ConnectorTransformFunction() {
            public String getMethodName() {
                return "f";
            }

            public MethodHandle getMethodHandle() {
                return MethodHandles.constant(String.class, "f");
            }

            public Type[] getGenericParameterTypes() {
                return new Type[0];
            }

            public void applyContextualization(EvaluationContext evaluationContext) {
            }
        };

        runner.withBean("m1", TargetMessageJacksonModuleProvider.class, () -> module)
                .withBean("m2", TargetMessageJacksonModuleProvider.class, () -> module)
                .run(context -> assertThat(context).getFailure().rootCause()
                        .hasMessageStartingWith("Multiple TargetMessageJacksonModuleProvider were found with the same type ID \"same\""));
        // A provider of plain ReflectivePropertyAccessor instances must be refused at startup.
        runner.withBean(ConnectorTransformPropertyAccessorProvider.class, () -> ReflectivePropertyAccessor::new)
                .run(context -> assertThat(context).getFailure().rootCause()
                        .hasMessageStartingWith("ReflectivePropertyAccessor (except for ConstrainedReflectivePropertyAccessor) is not allowed"));
        runner.withBean("f1", ConnectorTransformFunction.class, () -> function)
                .withBean("f2", ConnectorTransformFunction.class, () -> function)
                .run(context -> assertThat(context).getFailure().rootCause()
                        .hasMessage("Variable with name \"f\" already exists"));
    }
}
