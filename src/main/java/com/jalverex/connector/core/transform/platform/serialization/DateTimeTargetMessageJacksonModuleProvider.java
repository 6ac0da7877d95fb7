/*
 * Declares the java.time value types that target messages may carry and the conversions to and
 * from String allowed for them, through the TargetMessageJacksonModuleProvider contract. The
 * module it supplies has no serializers of its own. The serializable set is fixed once at class
 * load, while the convertible pairs are rebuilt on each call.
 */
package com.jalverex.connector.core.transform.platform.serialization;

import com.jalverex.connector.core.transform.platform.customizer.ConvertibleTypePair;
import com.jalverex.connector.core.transform.platform.customizer.TargetMessageJacksonModuleProvider;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.MonthDay;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.Period;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Set;

import org.springframework.core.convert.TypeDescriptor;

import tools.jackson.databind.JacksonModule;
import tools.jackson.databind.module.SimpleModule;

final class DateTimeTargetMessageJacksonModuleProvider implements TargetMessageJacksonModuleProvider {
    /**
     * Thirteen types, each wrapped as a TypeDescriptor; Set.of makes the set immutable and would
     * fail class initialisation with IllegalArgumentException if the same type were listed twice.
     */
    static final Set<TypeDescriptor> SERIALIZABLE_CLASSES = Set.of(
            TypeDescriptor.valueOf(Duration.class),
            TypeDescriptor.valueOf(Instant.class),
            TypeDescriptor.valueOf(LocalDate.class),
            TypeDescriptor.valueOf(LocalDateTime.class),
            TypeDescriptor.valueOf(LocalTime.class),
            TypeDescriptor.valueOf(MonthDay.class),
            TypeDescriptor.valueOf(OffsetDateTime.class),
            TypeDescriptor.valueOf(OffsetTime.class),
            TypeDescriptor.valueOf(Period.class),
            TypeDescriptor.valueOf(Year.class),
            TypeDescriptor.valueOf(YearMonth.class),
            TypeDescriptor.valueOf(ZonedDateTime.class),
            TypeDescriptor.valueOf(ZoneId.class)
    );


    /**
     * A new module named DateTimeModule is built on each call rather than shared.
     */
    @Override
    public JacksonModule getModule() {
        // An empty module: no custom serializers are registered for these types.
        return new SimpleModule("DateTimeModule");
    }

    /**
     * Returns the shared immutable set, so callers cannot add types to it.
     */
    @Override
    public Set<TypeDescriptor> getSerializableClasses() {
        return SERIALIZABLE_CLASSES;
    }

    /**
     * Builds 22 pairs, each giving a source type and then a target type. Most types convert both
     * ways. Duration, Instant, Period and ZoneId only have a pair toward String, so a String is
     * not listed as convertible into any of those four. For example, LocalDate has both
     * (LocalDate, String) and (String, LocalDate), while Period appears only as (Period, String).
     * A new set is created on every call.
     */
    @Override
    public Set<ConvertibleTypePair> getConvertibleTypes() {
        return Set.of(
                new ConvertibleTypePair(TypeDescriptor.valueOf(Duration.class), TypeDescriptor.valueOf(String.class)),
                new ConvertibleTypePair(TypeDescriptor.valueOf(Instant.class), TypeDescriptor.valueOf(String.class)),
                new ConvertibleTypePair(TypeDescriptor.valueOf(LocalDate.class), TypeDescriptor.valueOf(String.class)),
                new ConvertibleTypePair(TypeDescriptor.valueOf(String.class), TypeDescriptor.valueOf(LocalDate.class)),
                new ConvertibleTypePair(TypeDescriptor.valueOf(LocalDateTime.class), TypeDescriptor.valueOf(String.class)),
                new ConvertibleTypePair(TypeDescriptor.valueOf(String.class), TypeDescriptor.valueOf(LocalDateTime.class)),
                new ConvertibleTypePair(TypeDescriptor.valueOf(LocalTime.class), TypeDescriptor.valueOf(String.class)),
                new ConvertibleTypePair(TypeDescriptor.valueOf(String.class), TypeDescriptor.valueOf(LocalTime.class)),
                new ConvertibleTypePair(TypeDescriptor.valueOf(MonthDay.class), TypeDescriptor.valueOf(String.class)),
                new ConvertibleTypePair(TypeDescriptor.valueOf(String.class), TypeDescriptor.valueOf(MonthDay.class)),
                new ConvertibleTypePair(TypeDescriptor.valueOf(OffsetDateTime.class), TypeDescriptor.valueOf(String.class)),
                new ConvertibleTypePair(TypeDescriptor.valueOf(String.class), TypeDescriptor.valueOf(OffsetDateTime.class)),
                new ConvertibleTypePair(TypeDescriptor.valueOf(OffsetTime.class), TypeDescriptor.valueOf(String.class)),
                new ConvertibleTypePair(TypeDescriptor.valueOf(String.class), TypeDescriptor.valueOf(OffsetTime.class)),
                new ConvertibleTypePair(TypeDescriptor.valueOf(Period.class), TypeDescriptor.valueOf(String.class)),
                new ConvertibleTypePair(TypeDescriptor.valueOf(Year.class), TypeDescriptor.valueOf(String.class)),
                new ConvertibleTypePair(TypeDescriptor.valueOf(String.class), TypeDescriptor.valueOf(Year.class)),
                new ConvertibleTypePair(TypeDescriptor.valueOf(YearMonth.class), TypeDescriptor.valueOf(String.class)),
                new ConvertibleTypePair(TypeDescriptor.valueOf(String.class), TypeDescriptor.valueOf(YearMonth.class)),
                new ConvertibleTypePair(TypeDescriptor.valueOf(ZonedDateTime.class), TypeDescriptor.valueOf(String.class)),
                new ConvertibleTypePair(TypeDescriptor.valueOf(String.class), TypeDescriptor.valueOf(ZonedDateTime.class)),
                new ConvertibleTypePair(TypeDescriptor.valueOf(ZoneId.class), TypeDescriptor.valueOf(String.class))
        );
    }
}
