/*
 * Reads and writes java.util.Locale as a BCP 47 language tag string. Reading accepts only a
 * non-blank string token that parses as a well-formed tag and names a locale the running JVM
 * reports as available. Each other case goes to the DeserializationContext problem handlers with
 * its own message. Writing checks that the locale is well formed, then emits its language tag.
 */
package com.jalverex.connector.core.transform.platform.serialization;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IllformedLocaleException;
import java.util.Locale;
import java.util.Set;

import org.springframework.util.StringUtils;

import tools.jackson.core.JsonGenerator;
import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonTokenId;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.deser.std.StdDeserializer;
import tools.jackson.databind.module.SimpleModule;
import tools.jackson.databind.ser.std.StdSerializer;

final class LocaleModule extends SimpleModule {
    LocaleModule() {
        addDeserializer(Locale.class, new LocaleDeserializer(Locale.class));
        addSerializer(new LocaleSerializer(Locale.class));
    }

    private static final class LocaleDeserializer extends StdDeserializer<Locale> {
        /**
         * Built once from Locale.getAvailableLocales, so which tags are accepted depends on the
         * JVM running the code.
         */
        private static final Set<Locale> AVAILABLE_LOCALES = Collections.unmodifiableSet(
                new HashSet<>(Arrays.asList(Locale.getAvailableLocales())));

        private LocaleDeserializer(Class<?> valueType) {
            super(valueType);
        }

        @Override
        public Locale deserialize(JsonParser parser, DeserializationContext ctxt) {
            // Numbers, objects and any other non-string token go to handleUnexpectedToken instead
            // of being parsed.
            if (parser.currentToken().id() != JsonTokenId.ID_STRING) {
                return (Locale) ctxt.handleUnexpectedToken(Locale.class, parser);
            }
            String languageTag = parser.getString();

            // Empty and whitespace-only strings are turned away here, before parsing.
            if (!StringUtils.hasText(languageTag)) {
                return (Locale) ctxt.handleWeirdStringValue(Locale.class, languageTag,
                        "Cannot deserialize Locale from empty string");
            }

            try {
                // setLanguageTag parses strictly: en-US is accepted, but en_US throws
                // IllformedLocaleException because underscores are not BCP 47 separators.
                Locale locale = new Locale.Builder().setLanguageTag(languageTag).build();

                // A well-formed tag is still refused unless the built locale equals one in the
                // available set.
                if (AVAILABLE_LOCALES.contains(locale)) {
                    return locale;
                }
                else {
                    return (Locale) ctxt.handleWeirdStringValue(Locale.class, languageTag,
                            "The provided BCP 47 language tag does not exist or is not available");
                }
            }
            catch (IllformedLocaleException e) {
                return (Locale) ctxt.handleInstantiationProblem(Locale.class, languageTag, e);
            }
        }
    }

    private static final class LocaleSerializer extends StdSerializer<Locale> {
        private LocaleSerializer(Class<Locale> type) {
            super(type);
        }

        @Override
        public void serialize(Locale value, JsonGenerator gen, SerializationContext ctxt) {
            // Throws IllformedLocaleException if the locale is not well-formed
            new Locale.Builder().setLocale(value);
            // toLanguageTag gives the hyphenated form, so Locale.US becomes en-US, the same form
            // the deserializer accepts.
            ctxt.writeValue(gen, value.toLanguageTag());
        }
    }
}
