/*
 * Holds the bound configuration for message transforms: an ordered list of SpEL transform
 * expressions and the declared content types of the source and target payloads. Validation runs
 * from this object down. The class-level constraints get the whole object, and @Valid carries
 * checks into each nested settings object and each list entry. Every nested field starts with a
 * default instance, so an empty configuration still yields both payload settings with the
 * unspecified content type and no expressions.
 */
package com.jalverex.connector.core.transform.platform.properties;

import com.jalverex.connector.core.transform.platform.constraint.BannedSpelContextVariableAssignment;
import com.jalverex.connector.core.transform.platform.constraint.BannedSpelMethodReferences;
import com.jalverex.connector.core.transform.platform.constraint.BannedSpelPropertyReference;
import com.jalverex.connector.core.transform.platform.constraint.BannedSpelTypeReferences;
import com.jalverex.connector.core.transform.platform.constraint.MatchingPayloadContentTypes;
import com.jalverex.connector.core.transform.platform.constraint.MatchingPayloadContentTypesWhenNoTargetPayloadTransforms;
import com.jalverex.connector.core.transform.platform.constraint.SpelPropertyReferenceAccessMode;
import com.jalverex.connector.core.transform.platform.constraint.SupportedMimeTypes;
import com.jalverex.connector.core.transform.platform.expression.spel.support.ConnectorTransformUtils;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.context.properties.DeprecatedConfigurationProperty;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.expression.Expression;
import org.springframework.util.MimeType;

/**
 * These constraints sit on the class rather than on a field, so Bean Validation hands them the
 * whole object and they can look at the source and target content types together with the
 * expressions.
 */
@BannedSpelPropertyReference.List(value = {
        @BannedSpelPropertyReference(value = {"source", "payload"}, contentType = "application/vnd.solace.micro-integration.unspecified"),
        @BannedSpelPropertyReference(value = {"target", "payload"}, contentType = "application/vnd.solace.micro-integration.unspecified")
})
@MatchingPayloadContentTypes("application/vnd.solace.micro-integration.unspecified")
@MatchingPayloadContentTypesWhenNoTargetPayloadTransforms
public final class TransformProperties {

    /**
     * @deprecated The ability to turn off transforms is only available for backward compatibility
     * with the legacy header and payload transforms. Set to {@code true} to enable transformation.
     */
    @Deprecated(since = "2.12.13", forRemoval = true)
    private boolean enabled = true;

    // Starts as an empty list, so a configuration with no expressions gives an empty list rather
    // than null; @Valid on the element type makes validation check each entry's transform
    // constraints.
    @NestedConfigurationProperty
    private List<@Valid ExpressionProperties> expressions = new ArrayList<>();

    // @Valid sends validation into the nested content type checks, and the default instance keeps
    // the unspecified type when nothing is configured.
    @NestedConfigurationProperty
    @Valid
    private SourcePayloadProperties sourcePayload = new SourcePayloadProperties();

    // Validated and defaulted the same way as the source payload settings.
    @NestedConfigurationProperty
    @Valid
    private TargetPayloadProperties targetPayload = new TargetPayloadProperties();


    public List<ExpressionProperties> getExpressions() {
        return expressions;
    }

    // Keeps the caller's list itself, not a copy, so later changes to that list are seen here.
    public void setExpressions(List<ExpressionProperties> expressions) {
        this.expressions = expressions;
    }

    @Deprecated(since = "2.12.13", forRemoval = true)
    @DeprecatedConfigurationProperty(reason = "always true unless working with an old micro-integrations that still " +
            "supports legacy header and payload transforms.", since = "2.12.13")
    public boolean isEnabled() {
        return enabled;
    }

    @Deprecated(since = "2.12.13", forRemoval = true)
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public SourcePayloadProperties getSourcePayload() {
        return sourcePayload;
    }

    public void setSourcePayload(SourcePayloadProperties sourcePayload) {
        this.sourcePayload = sourcePayload;
    }

    public TargetPayloadProperties getTargetPayload() {
        return targetPayload;
    }

    public void setTargetPayload(TargetPayloadProperties targetPayload) {
        this.targetPayload = targetPayload;
    }

    // The content type starts as the unspecified type, and setting it to null later fails the
    // @NotNull check at validation.
    public static final class SourcePayloadProperties {
        @NotNull
        @SupportedMimeTypes(
                value = {"application/vnd.solace.micro-integration.unspecified", "application/json", "application/xml"})
        private MimeType contentType = ConnectorTransformUtils.MIME_TYPE_SOLACE_MI_UNSPECIFIED;

        public MimeType getContentType() {
            return contentType;
        }

        public void setContentType(MimeType contentType) {
            this.contentType = contentType;
        }
    }

    // Mirrors the source payload settings field for field, and each TransformProperties holds its
    // own instance.
    public static final class TargetPayloadProperties {
        @NotNull
        @SupportedMimeTypes(
                value = {"application/vnd.solace.micro-integration.unspecified", "application/json", "application/xml"})
        private MimeType contentType = ConnectorTransformUtils.MIME_TYPE_SOLACE_MI_UNSPECIFIED;

        public MimeType getContentType() {
            return contentType;
        }

        public void setContentType(MimeType contentType) {
            this.contentType = contentType;
        }
    }

    // One entry in the expressions list; the field constraints below are checked for each entry
    // when the list is validated.
    public static final class ExpressionProperties {

        /**
         * A SpEL expression that describes the transformation.
         * For example: {@code #{target.payload.foo = source.payload.bar}}
         * This example transformation reads the {@code bar} property from the source payload
         * and writes it to the {@code foo} property of the target payload.
         * <p/>
         * All expressions are written in the SpEL expression language.
         */
        @BannedSpelContextVariableAssignment(
                alternativeMessage = "Please write variables to var['<variableName>'] instead.")
        @BannedSpelMethodReferences
        @BannedSpelTypeReferences
        @SpelPropertyReferenceAccessMode.List(
                value = {
                        @SpelPropertyReferenceAccessMode(value = "source", mode =
                                SpelPropertyReferenceAccessMode.AccessMode.READ_ONLY),
                        @SpelPropertyReferenceAccessMode(value = "target", mode =
                                SpelPropertyReferenceAccessMode.AccessMode.WRITE_ONLY)
                }
        )
        private @Nullable Expression transform;

        /**
         * Returns null when this entry has no transform set, so callers must check before
         * evaluating it.
         */
        public @Nullable Expression getTransform() {
            return transform;
        }

        public void setTransform(@Nullable Expression transform) {
            this.transform = transform;
        }
    }
}
