/*
 * Builds and holds two fixed sets of Jackson mappers, keyed by JSON and XML MIME type: one set
 * reads source payloads and the other writes target payloads. The nested Builder collects modules
 * for each direction. For each config it creates a builder for that format and applies the shared
 * date/time defaults. It then adds the collected modules and applies the overrides for that format
 * and direction last, before building. Lookups throw IllegalArgumentException for any MIME type
 * outside the map instead of returning null. The maps that build produces are unmodifiable.
 */
package com.jalverex.connector.core.transform.platform.serialization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JacksonModule;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.cfg.MapperBuilder;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.dataformat.xml.XmlFactory;
import tools.jackson.dataformat.xml.XmlMapper;
import tools.jackson.dataformat.xml.XmlReadFeature;
import tools.jackson.dataformat.xml.XmlWriteFeature;

public final class MimeTypeObjectMapperRegistry {

    /**
     * Has one entry per element of Builder.CONFIGS, currently application/json and
     * application/xml; the same applies to the target map.
     */
    private final Map<MimeType, ObjectMapper> sourceMimeTypeObjectMapperMap;

    private final Map<MimeType, ObjectMapper> targetMimeTypeObjectMapperMap;

    private MimeTypeObjectMapperRegistry(
            Map<MimeType, ObjectMapper> sourceMimeTypeObjectMapperMap,
            Map<MimeType, ObjectMapper> targetMimeTypeObjectMapperMap) {
        this.sourceMimeTypeObjectMapperMap = sourceMimeTypeObjectMapperMap;
        this.targetMimeTypeObjectMapperMap = targetMimeTypeObjectMapperMap;
    }

    /**
     * Package-private, so registries can only be assembled inside this package, as the
     * auto-configuration does.
     */
    static Builder builder() {
        return new Builder();
    }

    //Fail fast if a mime type is not supported
    public ObjectMapper getSourceObjectMapper(MimeType mimeType) {
        // Keys are matched with MimeType equality, which also compares parameters, so
        // application/json with a charset parameter does not equal APPLICATION_JSON and is
        // rejected.
        var objectMapper = sourceMimeTypeObjectMapperMap.get(mimeType);
        if(objectMapper == null) {
            throw new IllegalArgumentException("Unsupported MIME type: " + mimeType);
        }
        return objectMapper;
    }

    //Fail fast if a mime type is not supported
    public ObjectMapper getTargetObjectMapper(MimeType mimeType) {
        var objectMapper = targetMimeTypeObjectMapperMap.get(mimeType);
        if(objectMapper == null) {
            throw new IllegalArgumentException("Unsupported MIME type: " + mimeType);
        }
        return objectMapper;
    }

    /**
     * Gets the source mime types that are supported
     * @return the source mime types.
     */
    @SuppressWarnings("unused")
    Set<MimeType> getSourceMimeTypes() {
        // The key set of an unmodifiable map, so callers cannot add or remove supported types
        // through it.
        return sourceMimeTypeObjectMapperMap.keySet();
    }

    @SuppressWarnings("unused")
    Set<MimeType> getTargetMimeTypes() {
        return targetMimeTypeObjectMapperMap.keySet();
    }

    static final class Builder {

        /**
         * Modules keep their call order and duplicates are not removed; each one is registered on
         * both the JSON and the XML mapper of its direction.
         */
        private final List<JacksonModule> sourceModules = new ArrayList<>();

        private final List<JacksonModule> targetModules = new ArrayList<>();

        private Builder() {
        }

        /**
         * An empty varargs call adds nothing; repeated calls append to the same list.
         */
        Builder addSourceModule(JacksonModule... modules) {
            sourceModules.addAll(Arrays.asList(modules));
            return this;
        }

        Builder addTargetModule(JacksonModule... modules) {
            targetModules.addAll(Arrays.asList(modules));
            return this;
        }

        /**
         * Each config yields one map key, so two configs with the same mimeType would make
         * toUnmodifiableMap throw IllegalStateException during build.
         */
        private static final List<MimeTypeMapperConfig<?, ?>> CONFIGS = List.of(
                new JsonMapperConfig(),
                new XmlMapperConfig()
        );

        /**
         * Each call builds new mappers from the current module lists, so modules added after a
         * build only affect later builds.
         */
        MimeTypeObjectMapperRegistry build() {
            return new MimeTypeObjectMapperRegistry(
                    buildMappers(Direction.SOURCE, sourceModules),
                    buildMappers(Direction.TARGET, targetModules));
        }

        /**
         * For example, SOURCE with one module gives {application/json: JsonMapper,
         * application/xml: XmlMapper}, and both mappers carry that module.
         */
        private static Map<MimeType, ObjectMapper> buildMappers(Direction direction, List<JacksonModule> modules) {
            return CONFIGS.stream().collect(Collectors.toUnmodifiableMap(
                    MimeTypeMapperConfig::mimeType,
                    cfg -> buildMapper(cfg, direction, modules)));
        }

        /**
         * The shared type parameters tie the config's builder type to its mapper type, so
         * applyOverrides receives the concrete builder, for example XmlMapper.Builder, without a
         * cast.
         */
        private static <M extends ObjectMapper, B extends MapperBuilder<M, B>> M buildMapper(
                MimeTypeMapperConfig<M, B> cfg, Direction direction, List<JacksonModule> modules) {
            var builder = cfg.createBuilder(direction);
            // Jackson style: defaults first, then user modules (user can override defaults)
            applyDefaults(builder);
            modules.forEach(builder::addModule);
            // Overrides must be the very last step in order to perform their role during mapper instantiation
            cfg.applyOverrides(builder, direction);
            return builder.build();
        }

        /**
         * Used for every format and direction: dates and durations are written as text rather than
         * numeric timestamps, and values keep their own offset instead of being shifted to the
         * mapper's context time zone.
         */
        private static void applyDefaults(MapperBuilder<?, ?> builder) {
            builder.addModule(new DefaultOverridesModule());
            builder.disable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS);
            builder.disable(DateTimeFeature.WRITE_DURATIONS_AS_TIMESTAMPS);
            builder.disable(DateTimeFeature.WRITE_DATES_WITH_CONTEXT_TIME_ZONE);
            builder.disable(DateTimeFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE);
        }

        /**
         * Selects the reader setup and overrides for each side; the JSON config ignores it.
         */
        private enum Direction {
            SOURCE,
            TARGET
        }

        /**
         * Sealed to exactly the two records below; applyOverrides defaults to doing nothing, which
         * the JSON config keeps.
         */
        private sealed interface MimeTypeMapperConfig<M extends ObjectMapper, B extends MapperBuilder<M, B>>
                permits JsonMapperConfig, XmlMapperConfig {

            MimeType mimeType();
            B createBuilder(Direction direction);
            default void applyOverrides(B builder, Direction direction) {}
        }

        private record JsonMapperConfig() implements MimeTypeMapperConfig<JsonMapper, JsonMapper.Builder> {

            @Override
            public MimeType mimeType() {
                return MimeTypeUtils.APPLICATION_JSON;
            }

            @Override
            public JsonMapper.Builder createBuilder(Direction direction) {
                // The same Jackson 2-compatible defaults are used for both directions.
                return JsonMapper.builderWithJackson2Defaults();
            }
        }

        @SuppressWarnings("removal")
        private record XmlMapperConfig() implements MimeTypeMapperConfig<XmlMapper, XmlMapper.Builder> {

            @Override
            public MimeType mimeType() {
                return MimeTypeUtils.APPLICATION_XML;
            }

            @Override
            public XmlMapper.Builder createBuilder(Direction direction) {
                return switch (direction) {
                    // Source XML is read through a wrapped StAX input factory decorated by
                    // XmlAttributeDecoratorDelegate; the wrapped one is Jackson's default, with DTDs
                    // and external entities off. The target side uses the plain factory.
                    case SOURCE -> XmlMapper.builder(
                            XmlFactory.builderWithJackson2Defaults()
                                    .xmlInputFactory(new XmlInputFactoryWrapper.XMLInputFactoryWrapper(
                                            XmlFactory.builder().xmlInputFactory(),
                                            XmlInputFactoryWrapper.XmlAttributeDecoratorDelegate::new))
                                    .build()
                    ).configureForJackson2();
                    case TARGET -> XmlMapper.builderWithJackson2Defaults();
                };
            }

            @Override
            public void applyOverrides(XmlMapper.Builder builder, Direction direction) {
                // Applied in both directions, so an empty element is not turned into null.
                builder.disable(XmlReadFeature.EMPTY_ELEMENT_AS_NULL);
                switch (direction) {
                    case SOURCE -> {
	                    builder.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY) // accept both object instances and array of one object instance as array
                                .enable(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS) // return only the single object instance even if array is given
                                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES); //configures to support verbose xml payloads
                    }
                    case TARGET -> {
                        // Runs after the user modules, so this module's registrations come last on
                        // the target mapper. Output starts with an XML declaration, and an object
                        // node with a single property is unwrapped into the root element.
                        builder
                                .addModule(new XmlTargetDefaultOverridesModule())
                                .enable(XmlWriteFeature.WRITE_XML_DECLARATION)
                                .enable(XmlWriteFeature.UNWRAP_ROOT_OBJECT_NODE);
                    }
                }
            }
        }
    }
}
