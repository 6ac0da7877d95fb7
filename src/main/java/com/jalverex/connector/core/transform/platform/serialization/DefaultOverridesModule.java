/*
 * Overrides how Month and Year are written by registering two serializers when the module is
 * built, each writing a JSON string.
 */
package com.jalverex.connector.core.transform.platform.serialization;

import java.time.Month;
import java.time.Year;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.module.SimpleModule;
import tools.jackson.databind.ser.std.StdSerializer;

final class DefaultOverridesModule extends SimpleModule {
    DefaultOverridesModule() {
        addSerializer(Month.class, new MonthNameSerializer());
        addSerializer(Year.class, new YearStringSerializer());
    }

    private static final class MonthNameSerializer extends StdSerializer<Month> {
        private MonthNameSerializer() {
            super(Month.class);
        }

        @Override
        public void serialize(Month value, JsonGenerator gen, SerializationContext ctxt) {
            // Writes the enum constant name in upper case, for example MARCH, rather than a month
            // number.
            gen.writeString(value.name());
        }
    }

    private static final class YearStringSerializer extends StdSerializer<Year> {
        private YearStringSerializer() {
            super(Year.class);
        }

        @Override
        public void serialize(Year value, JsonGenerator gen, SerializationContext ctxt) {
            // Year.toString gives the year's digits, so the value lands as a JSON string rather
            // than a number.
            gen.writeString(value.toString());
        }
    }
}
