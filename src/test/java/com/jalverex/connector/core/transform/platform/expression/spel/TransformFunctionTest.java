/*
 * Tests the library's extension points in a Spring Boot context built from the nested Functions
 * configuration. That configuration imports the test application and adds two function beans over
 * static methods of this class, a MapAccessor provider, and a Jackson module provider that allows
 * Point. The first test checks that function arguments are converted to the declared parameter
 * types and that each function's contextualization receives the shared evaluation context bean.
 * The second checks which values the target payload may serialize: listed types and several value
 * types are written, Other is refused, and public fields cannot be read.
 */
package com.jalverex.connector.core.transform.platform.expression.spel;

import static com.jalverex.connector.core.transform.platform.TransformTestSupport.JSON;
import static com.jalverex.connector.core.transform.platform.TransformTestSupport.transform;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;

import com.jalverex.connector.core.transform.functions.api.ConnectorTransformFunction;
import com.jalverex.connector.core.transform.platform.TransformTestSupport;
import com.jalverex.connector.core.transform.platform.customizer.ConnectorTransformPropertyAccessorProvider;
import com.jalverex.connector.core.transform.platform.customizer.TargetMessageJacksonModuleProvider;
import com.jalverex.connector.core.transform.platform.handler.TransformMessageHandler;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.time.LocalDate;
import java.time.Month;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.spel.support.MapAccessor;
import org.springframework.util.MimeTypeUtils;
import org.springframework.util.ReflectionUtils;

import tools.jackson.databind.JacksonModule;
import tools.jackson.databind.module.SimpleModule;

@SpringBootTest(classes = TransformFunctionTest.Functions.class)
class TransformFunctionTest {

    /**
     * Static so the function beans that Spring creates and the test methods share one list; each
     * contextualization call adds the context it received.
     */
    static final List<EvaluationContext> CONTEXTUALIZED = new ArrayList<>();

    @Autowired
    TransformMessageHandler.Factory factory;

    @Autowired
    @Qualifier("connectorEvaluationContext")
    EvaluationContext evaluationContext;

    @Test
    void functionsReceiveConvertedArgumentsAndContext() {
        // The list mixes strings and a number; converted to List<Integer> it becomes [1, 2, 3], so
        // #sum yields 6. The string '2026-12-17' converts to a LocalDate whose day of month is 17.
        var result = transform(factory, "{\"values\":[\"1\",2,\"3\"]}", JSON, JSON,
                "target.payload['sum'] = #sum(source.payload['values'])",
                "target.payload['day'] = #dayOfMonth('2026-12-17')");

        assertThat(result.getPayload()).isEqualTo("{\"sum\":6,\"day\":17}");
        // There are two entries, one per function bean, and both are the very bean injected above.
        // So both functions are contextualized with the shared context itself.
        assertThat(CONTEXTUALIZED).containsExactly(evaluationContext, evaluationContext);
    }

    @Test
    void extensionBeansAndStrictSerializationShapeTheTarget() {
        // The variables read here are set by the dayOfMonth bean's contextualizer, so they are
        // visible even though no expression calls #dayOfMonth.
        var result = transform(factory, "{\"user\":{\"name\":\"Ann\"}}", JSON, JSON,
                "target.payload['name'] = source.payload.user.name",
                "target.payload['point'] = #point",
                "target.payload['year'] = #year",
                "target.payload['month'] = #month",
                "target.payload['locale'] = #locale",
                "target.payload['mime'] = #mime");

        // Point is written as an object because its module provider lists it; Year, Month, Locale
        // and MimeType come out as strings.
        assertThat(result.getPayload()).isEqualTo("{\"name\":\"Ann\",\"point\":{\"x\":1,\"y\":2},\"year\":\"2026\","
                + "\"month\":\"DECEMBER\",\"locale\":\"en-US\",\"mime\":\"application/json\"}");
        // Other has the same shape as Point but no module provider lists it, so serializing it
        // fails.
        assertThatIllegalArgumentException()
                .isThrownBy(() -> transform(factory, "{}", JSON, JSON, "target.payload['other'] = #other"))
                .havingRootCause().withMessageContaining("Serialization of " + Other.class.getName() + " is not allowed");
        // java.awt.Point has a public field x, yet the expression cannot read it.
        assertThatIllegalArgumentException()
                .isThrownBy(() -> transform(factory, "{}", JSON, JSON, "target.payload['x'] = #publicFields.x"))
                .havingCause().withMessageContaining("Property or field 'x' cannot be found");
    }

    record Point(int x, int y) {
    }

    record Other(int x) {
    }

    /**
     * Receives the argument already converted to the declared List<Integer> element type.
     */
    static int sum(List<Integer> values) {
        return values.stream().mapToInt(Integer::intValue).sum();
    }

    static int dayOfMonth(LocalDate date) {
        return date.getDayOfMonth();
    }

    /**
     * A function bean over a static method of this test.
     */
    record StaticMethodFunction(Method method, Consumer<EvaluationContext> contextualizer)
            implements ConnectorTransformFunction {

        /**
         * Finds the static method of this test by name and single parameter type. The method name
         * becomes the function name, so "sum" is called as #sum.
         */
        StaticMethodFunction(String name, Class<?> parameterType, Consumer<EvaluationContext> contextualizer) {
            this(ReflectionUtils.findMethod(TransformFunctionTest.class, name, parameterType), contextualizer);
        }

        @Override
        public String getMethodName() {
            return method.getName();
        }

        @Override
        public MethodHandle getMethodHandle() {
            try {
                // The lookup is created inside this nested record, which gives it access to the
                // enclosing test's package-private static methods. The checked
                // IllegalAccessException is rethrown unchecked because the interface method
                // declares none.
                return MethodHandles.lookup().unreflect(method);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Type[] getGenericParameterTypes() {
            return method.getGenericParameterTypes();
        }

        @Override
        public void applyContextualization(EvaluationContext evaluationContext) {
            contextualizer.accept(evaluationContext);
        }
    }

    @Import(TransformTestSupport.Application.class)
    static class Functions {

        @Bean
        ConnectorTransformFunction sum() {
            return new StaticMethodFunction("sum", List.class, CONTEXTUALIZED::add);
        }

        @Bean
        ConnectorTransformFunction dayOfMonth() {
            // Besides recording the context, this contextualizer sets the variables that the
            // serialization test reads.
            return new StaticMethodFunction("dayOfMonth", LocalDate.class, context -> {
                CONTEXTUALIZED.add(context);
                context.setVariable("point", new Point(1, 2));
                context.setVariable("other", new Other(1));
                context.setVariable("year", Year.of(2026));
                context.setVariable("month", Month.DECEMBER);
                context.setVariable("locale", Locale.US);
                context.setVariable("mime", MimeTypeUtils.APPLICATION_JSON);
                // Lets the serialization test check that a public field cannot be read in an
                // expression.
                context.setVariable("publicFields", new java.awt.Point(1, 2));
            });
        }

        @Bean
        ConnectorTransformPropertyAccessorProvider mapAccessorProvider() {
            // Supplies MapAccessor as an extra property accessor for expressions.
            return MapAccessor::new;
        }

        @Bean
        TargetMessageJacksonModuleProvider pointModuleProvider() {
            return new TargetMessageJacksonModuleProvider() {
                @Override
                public JacksonModule getModule() {
                    return new SimpleModule("point");
                }

                @Override
                public Set<TypeDescriptor> getSerializableClasses() {
                    // Point is the only class this provider lists, which is what separates it from
                    // Other in the test.
                    return Set.of(TypeDescriptor.valueOf(Point.class));
                }
            };
        }
    }
}
