package com.quavavio.client.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.quavavio.spark.thirdparty.com.google.common.base.MoreObjects;
import com.quavavio.spark.thirdparty.com.google.common.base.Objects;
import com.quavavio.spark.thirdparty.com.google.common.base.Preconditions;
import com.quavavio.spark.thirdparty.com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable value for the V4 start request. scheduledTime is a required non-null String, and
 * domainKey may be null and is returned as Optional. The JSON names are scheduled_time and
 * domain_key, not the Java names.
 */
@ParametersAreNonnullByDefault
@Immutable
final class ImmutableTDSavedQueryStartRequestV4 extends TDSavedQueryStartRequestV4 {

    /**
     * Kept as text exactly as given; nothing here parses it as a time.
     */
    private final String scheduledTime;
    private final @Nullable String domainKey;

    private ImmutableTDSavedQueryStartRequestV4(
            String scheduledTime,
            @Nullable String domainKey) {
        this.scheduledTime = scheduledTime;
        this.domainKey = domainKey;
    }

    /**
     * @return The value of the {@code scheduledTime} attribute
     */
    @JsonProperty("scheduled_time")
    @Override
    public String scheduledTime() {
        return scheduledTime;
    }

    /**
     * @return The value of the {@code domainKey} attribute
     */
    @JsonProperty("domain_key")
    @Override
    public Optional<String> domainKey() {
        return Optional.ofNullable(domainKey);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link TDSavedQueryStartRequestV4#scheduledTime() scheduledTime} attribute.
     * A value equality check is used to prevent copying of the same value by returning {@code this}.
     * @param value A new value for scheduledTime
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableTDSavedQueryStartRequestV4 withScheduledTime(String value) {
        // Equality is tested first. A null value makes equals false and is then rejected by
        // checkNotNull with "scheduledTime".
        if (this.scheduledTime.equals(value)) return this;
        String newValue = Preconditions.checkNotNull(value, "scheduledTime");
        return new ImmutableTDSavedQueryStartRequestV4(newValue, this.domainKey);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link TDSavedQueryStartRequestV4#domainKey() domainKey} attribute.
     * A value equality check is used to prevent copying of the same value by returning {@code this}.
     * @param value A new value for domainKey
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableTDSavedQueryStartRequestV4 withDomainKey(String value) {
        // Null is rejected before the comparison, so this overload cannot clear domainKey. The
        // Optional overload with an empty value does.
        String newValue = Preconditions.checkNotNull(value, "domainKey");
        if (Objects.equal(this.domainKey, newValue)) return this;
        return new ImmutableTDSavedQueryStartRequestV4(this.scheduledTime, newValue);
    }

    /**
     * Copy the current immutable object by setting an optional value for the {@link TDSavedQueryStartRequestV4#domainKey() domainKey} attribute.
     * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
     * @param optional A value for domainKey
     * @return A modified copy of {@code this} object
     */
    public final ImmutableTDSavedQueryStartRequestV4 withDomainKey(Optional<String> optional) {
        // An empty Optional clears domainKey. The same instance comes back when it is already
        // absent.
        String value = optional.orElse(null);
        if (Objects.equal(this.domainKey, value)) return this;
        return new ImmutableTDSavedQueryStartRequestV4(this.scheduledTime, value);
    }

    /**
     * This instance is equal to all instances of {@code ImmutableTDSavedQueryStartRequestV4} that have equal attribute values.
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(@Nullable Object another) {
        // Only an instance of this exact class can be equal, so a Json holder never equals a built
        // value.
        if (this == another) return true;
        return another instanceof ImmutableTDSavedQueryStartRequestV4
            && equalTo((ImmutableTDSavedQueryStartRequestV4) another);
    }

    private boolean equalTo(ImmutableTDSavedQueryStartRequestV4 another) {
        // scheduledTime is compared as a plain string, so two different texts for the same instant
        // are unequal.
        return scheduledTime.equals(another.scheduledTime)
            && Objects.equal(domainKey, another.domainKey);
    }

    /**
     * Computes a hash code from attributes: {@code scheduledTime}, {@code domainKey}.
     * @return hashCode value
     */
    @Override
    public int hashCode() {
        // Must use the same fields as equalTo. Example: after the first step h is 31 * 17 +
        // scheduledTime.hashCode(), that is 527 plus the string's hash.
        int h = 31;
        h = h * 17 + scheduledTime.hashCode();
        h = h * 17 + Objects.hashCode(domainKey);
        return h;
    }

    /**
     * Prints the immutable value {@code TDSavedQueryStartRequestV4} with attribute values.
     * @return A string representation of the value
     */
    @Override
    public String toString() {
        // omitNullValues leaves domainKey out of the text when it is absent.
        return MoreObjects.toStringHelper("TDSavedQueryStartRequestV4")
            .omitNullValues()
            .add("scheduledTime", scheduledTime)
            .add("domainKey", domainKey)
            .toString();
    }

    /**
     * Creates an immutable copy of a {@link TDSavedQueryStartRequestV4} value.
     * Uses accessors to get values to initialize the new immutable instance.
     * If an instance is already immutable, it is returned as is.
     * @param instance The instance to copy
     * @return A copied immutable TDSavedQueryStartRequestV4 instance
     */
    public static ImmutableTDSavedQueryStartRequestV4 copyOf(TDSavedQueryStartRequestV4 instance) {
        if (instance instanceof ImmutableTDSavedQueryStartRequestV4) {
            return (ImmutableTDSavedQueryStartRequestV4) instance;
        }
        // Copies through the builder. A null scheduledTime() fails with a NullPointerException,
        // and a Json instance fails with UnsupportedOperationException.
        return ImmutableTDSavedQueryStartRequestV4.builder()
            .from(instance)
            .build();
    }

    /**
     * Creates a builder for {@link ImmutableTDSavedQueryStartRequestV4 ImmutableTDSavedQueryStartRequestV4}.
     * <pre>
     * ImmutableTDSavedQueryStartRequestV4.builder()
     *    .scheduledTime(String) // required {@link TDSavedQueryStartRequestV4#scheduledTime() scheduledTime}
     *    .domainKey(Optional&amp;lt;String&amp;gt;) // optional {@link TDSavedQueryStartRequestV4#domainKey() domainKey}
     *    .build();
     * </pre>
     * @return A new ImmutableTDSavedQueryStartRequestV4 builder
     */
    public static ImmutableTDSavedQueryStartRequestV4.Builder builder() {
        return new ImmutableTDSavedQueryStartRequestV4.Builder();
    }

    /**
     * Builds instances of type {@link ImmutableTDSavedQueryStartRequestV4 ImmutableTDSavedQueryStartRequestV4}.
     * Initialize attributes and then invoke the {@link #build()} method to create an
     * immutable instance.
     * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
     * but instead used immediately to create instances.</em>
     */
    @NotThreadSafe
    static final class Builder implements TDSavedQueryStartRequestV4.Builder {
        private static final long INIT_BIT_SCHEDULED_TIME = 0x1L;
        /**
         * Starts with the single required bit set. scheduledTime() clears it, and build() needs 0.
         */
        private long initBits = 0x1L;

        private @Nullable String scheduledTime;
        private @Nullable String domainKey;

        private Builder() {
        }

        /**
         * Fill a builder with attribute values from the provided {@code TDSavedQueryStartRequestV4} instance.
         * Regular attribute values will be replaced with those from the given instance.
         * Absent optional values will not replace present values.
         * @param instance The instance from which to copy values
         * @return {@code this} builder for use in a chained invocation
         */
        public final ImmutableTDSavedQueryStartRequestV4.Builder from(TDSavedQueryStartRequestV4 instance) {
            Preconditions.checkNotNull(instance, "instance");
            // scheduledTime is always overwritten. An absent domainKey keeps any value already in
            // this builder.
            scheduledTime(instance.scheduledTime());
            Optional<String> domainKeyOptional = instance.domainKey();
            if (domainKeyOptional.isPresent()) {
                domainKey(domainKeyOptional);
            }
            return this;
        }

        /**
         * Initializes the value for the {@link TDSavedQueryStartRequestV4#scheduledTime() scheduledTime} attribute.
         * @param scheduledTime The value for scheduledTime 
         * @return {@code this} builder for use in a chained invocation
         */
        @Override
        public final ImmutableTDSavedQueryStartRequestV4.Builder scheduledTime(String scheduledTime) {
            this.scheduledTime = Preconditions.checkNotNull(scheduledTime, "scheduledTime");
            initBits &= ~INIT_BIT_SCHEDULED_TIME;
            return this;
        }

        /**
         * Initializes the value for the {@link TDSavedQueryStartRequestV4#domainKey() domainKey} attribute.
         * @param domainKey The value for domainKey 
         * @return {@code this} builder for use in a chained invocation
         */
        @Override
        public final ImmutableTDSavedQueryStartRequestV4.Builder domainKey(String domainKey) {
            this.domainKey = Preconditions.checkNotNull(domainKey, "domainKey");
            return this;
        }

        /**
         * Initializes the optional value {@link TDSavedQueryStartRequestV4#domainKey() domainKey} to domainKey.
         * @param domainKey The value for domainKey
         * @return {@code this} builder for use in a chained invocation
         */
        @Override
        public final ImmutableTDSavedQueryStartRequestV4.Builder domainKey(Optional<String> domainKey) {
            // An empty Optional clears a previously set domainKey.
            this.domainKey = domainKey.orElse(null);
            return this;
        }

        /**
         * Builds a new {@link ImmutableTDSavedQueryStartRequestV4 ImmutableTDSavedQueryStartRequestV4}.
         * @return An immutable instance of TDSavedQueryStartRequestV4
         * @throws IllegalStateException if any required attributes are missing
         */
        @Override
        public ImmutableTDSavedQueryStartRequestV4 build() {
            // Fails with the list of unset required attributes. The builder is not reset, so
            // build() can be called again.
            if (initBits != 0) {
                throw new IllegalStateException(formatRequiredAttributesMessage());
            }
            return new ImmutableTDSavedQueryStartRequestV4(scheduledTime, domainKey);
        }

        private String formatRequiredAttributesMessage() {
            List<String> attributes = Lists.newArrayList();
            if ((initBits & INIT_BIT_SCHEDULED_TIME) != 0) attributes.add("scheduledTime");
            return "Cannot build TDSavedQueryStartRequestV4, some of required attributes are not set " + attributes;
        }
    }

    /** @deprecated Use {@link #builder()} instead. */
    @Deprecated
    @JsonDeserialize
    @JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE)
    static final class Json extends TDSavedQueryStartRequestV4 {
        /**
         * Jackson binding target. Field detection is off, so only the annotated setters bind. The
         * accessors throw, so it only carries values to fromJson.
         */
        @Nullable String scheduledTime;
        /**
         * Starts empty, so a missing domain_key stays absent.
         */
        Optional<String> domainKey = Optional.empty();
        @JsonProperty("scheduled_time")
        public void setScheduledTime(String scheduledTime) {
            this.scheduledTime = scheduledTime;
        }
        @JsonProperty("domain_key")
        public void setDomainKey(Optional<String> domainKey) {
            this.domainKey = domainKey;
        }
        @Override
        public String scheduledTime() { throw new UnsupportedOperationException(); }
        @Override
        public Optional<String> domainKey() { throw new UnsupportedOperationException(); }
    }

    /**
     * @param json A JSON-bindable data structure
     * @return An immutable value type
     * @deprecated Do not use this constructor, for use by JSON framework only
     */
    @Deprecated
    @JsonCreator
    static ImmutableTDSavedQueryStartRequestV4 fromJson(Json json) {
        ImmutableTDSavedQueryStartRequestV4.Builder builder = ImmutableTDSavedQueryStartRequestV4.builder();
        // A missing scheduled_time is skipped here. build() then reports it as an
        // IllegalStateException rather than a NullPointerException.
        if (json.scheduledTime != null) {
            builder.scheduledTime(json.scheduledTime);
        }
        if (json.domainKey != null) {
            builder.domainKey(json.domainKey);
        }
        return builder.build();
    }
}
