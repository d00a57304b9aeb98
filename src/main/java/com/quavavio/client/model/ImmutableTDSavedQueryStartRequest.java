package com.quavavio.client.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.quavavio.spark.thirdparty.com.google.common.base.MoreObjects;
import com.quavavio.spark.thirdparty.com.google.common.base.Objects;
import com.quavavio.spark.thirdparty.com.google.common.base.Preconditions;
import com.quavavio.spark.thirdparty.com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable value for starting a saved query. name and scheduledTime are never null once built.
 * id, num and domainKey may be null internally and are returned as Optional. The constructor is
 * private, so instances come only from the builder, the with-methods, copyOf or fromJson.
 */
@ParametersAreNonnullByDefault
@Immutable
final class ImmutableTDSavedQueryStartRequest extends TDSavedQueryStartRequest {

    private final String name;
    private final @Nullable Long id;
    private final Date scheduledTime;
    private final @Nullable Integer num;
    private final @Nullable String domainKey;

    /**
     * Does no checks of its own. Every caller has either validated the required values or copied
     * them from an instance that already holds them.
     */
    private ImmutableTDSavedQueryStartRequest(
            String name,
            @Nullable Long id,
            Date scheduledTime,
            @Nullable Integer num,
            @Nullable String domainKey) {
        this.name = name;
        this.id = id;
        this.scheduledTime = scheduledTime;
        this.num = num;
        this.domainKey = domainKey;
    }

    /**
     * @return The value of the {@code name} attribute
     */
    @JsonProperty("name")
    @Override
    public String name() {
        return name;
    }

    /**
     * @return The value of the {@code id} attribute
     */
    @JsonProperty("id")
    @Override
    public Optional<Long> id() {
        // A null field is returned as Optional.empty(), never as a null Optional.
        return Optional.ofNullable(id);
    }

    /**
     * @return The value of the {@code scheduledTime} attribute
     */
    @JsonProperty("scheduledTime")
    @Override
    public Date scheduledTime() {
        return scheduledTime;
    }

    /**
     * @return The value of the {@code num} attribute
     */
    @JsonProperty("num")
    @Override
    public Optional<Integer> num() {
        return Optional.ofNullable(num);
    }

    /**
     * @return The value of the {@code domainKey} attribute
     */
    @JsonProperty("domainKey")
    @Override
    public Optional<String> domainKey() {
        return Optional.ofNullable(domainKey);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link TDSavedQueryStartRequest#name() name} attribute.
     * A value equality check is used to prevent copying of the same value by returning {@code this}.
     * @param value A new value for name
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableTDSavedQueryStartRequest withName(String value) {
        // The equality test runs first. A null value gets past it only because name.equals(null)
        // is false, and checkNotNull then rejects it with a NullPointerException naming "name".
        if (this.name.equals(value)) return this;
        String newValue = Preconditions.checkNotNull(value, "name");
        return new ImmutableTDSavedQueryStartRequest(newValue, this.id, this.scheduledTime, this.num, this.domainKey);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link TDSavedQueryStartRequest#id() id} attribute.
     * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
     * @param value The value for id
     * @return A modified copy of {@code this} object
     */
    public final ImmutableTDSavedQueryStartRequest withId(long value) {
        // Boxing lets Objects.equal compare by value, so withId(5) on an instance whose id is
        // already 5 returns this.
        Long newValue = value;
        if (Objects.equal(this.id, newValue)) return this;
        return new ImmutableTDSavedQueryStartRequest(this.name, newValue, this.scheduledTime, this.num, this.domainKey);
    }

    /**
     * Copy the current immutable object by setting an optional value for the {@link TDSavedQueryStartRequest#id() id} attribute.
     * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
     * @param optional A value for id
     * @return A modified copy of {@code this} object
     */
    public final ImmutableTDSavedQueryStartRequest withId(Optional<Long> optional) {
        // An empty Optional clears id. If id is already absent, the same instance comes back.
        Long value = optional.orElse(null);
        if (Objects.equal(this.id, value)) return this;
        return new ImmutableTDSavedQueryStartRequest(this.name, value, this.scheduledTime, this.num, this.domainKey);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link TDSavedQueryStartRequest#scheduledTime() scheduledTime} attribute.
     * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
     * @param value A new value for scheduledTime
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableTDSavedQueryStartRequest withScheduledTime(Date value) {
        // This compares references only. A different Date object holding the same time still
        // builds a new instance, which equals the old one. A null value fails this test and is
        // then rejected by checkNotNull.
        if (this.scheduledTime == value) return this;
        Date newValue = Preconditions.checkNotNull(value, "scheduledTime");
        return new ImmutableTDSavedQueryStartRequest(this.name, this.id, newValue, this.num, this.domainKey);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link TDSavedQueryStartRequest#num() num} attribute.
     * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
     * @param value The value for num
     * @return A modified copy of {@code this} object
     */
    public final ImmutableTDSavedQueryStartRequest withNum(int value) {
        Integer newValue = value;
        if (Objects.equal(this.num, newValue)) return this;
        return new ImmutableTDSavedQueryStartRequest(this.name, this.id, this.scheduledTime, newValue, this.domainKey);
    }

    /**
     * Copy the current immutable object by setting an optional value for the {@link TDSavedQueryStartRequest#num() num} attribute.
     * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
     * @param optional A value for num
     * @return A modified copy of {@code this} object
     */
    public final ImmutableTDSavedQueryStartRequest withNum(Optional<Integer> optional) {
        Integer value = optional.orElse(null);
        if (Objects.equal(this.num, value)) return this;
        return new ImmutableTDSavedQueryStartRequest(this.name, this.id, this.scheduledTime, value, this.domainKey);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link TDSavedQueryStartRequest#domainKey() domainKey} attribute.
     * A value equality check is used to prevent copying of the same value by returning {@code this}.
     * @param value A new value for domainKey
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableTDSavedQueryStartRequest withDomainKey(String value) {
        // Null is rejected before the comparison, so this overload can never clear domainKey. The
        // Optional overload with an empty value does that.
        String newValue = Preconditions.checkNotNull(value, "domainKey");
        if (Objects.equal(this.domainKey, newValue)) return this;
        return new ImmutableTDSavedQueryStartRequest(this.name, this.id, this.scheduledTime, this.num, newValue);
    }

    /**
     * Copy the current immutable object by setting an optional value for the {@link TDSavedQueryStartRequest#domainKey() domainKey} attribute.
     * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
     * @param optional A value for domainKey
     * @return A modified copy of {@code this} object
     */
    public final ImmutableTDSavedQueryStartRequest withDomainKey(Optional<String> optional) {
        String value = optional.orElse(null);
        if (Objects.equal(this.domainKey, value)) return this;
        return new ImmutableTDSavedQueryStartRequest(this.name, this.id, this.scheduledTime, this.num, value);
    }

    /**
     * This instance is equal to all instances of {@code ImmutableTDSavedQueryStartRequest} that have equal attribute values.
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(@Nullable Object another) {
        // Only an instance of this exact class can be equal. Other TDSavedQueryStartRequest
        // implementations, including Json, always compare unequal.
        if (this == another) return true;
        return another instanceof ImmutableTDSavedQueryStartRequest
            && equalTo((ImmutableTDSavedQueryStartRequest) another);
    }

    private boolean equalTo(ImmutableTDSavedQueryStartRequest another) {
        // name and scheduledTime are dereferenced directly because they are never null. The
        // optional fields go through Objects.equal to tolerate null. Date equality compares the
        // time value, not the reference.
        return name.equals(another.name)
            && Objects.equal(id, another.id)
            && scheduledTime.equals(another.scheduledTime)
            && Objects.equal(num, another.num)
            && Objects.equal(domainKey, another.domainKey);
    }

    /**
     * Computes a hash code from attributes: {@code name}, {@code id}, {@code scheduledTime}, {@code num}, {@code domainKey}.
     * @return hashCode value
     */
    @Override
    public int hashCode() {
        // Must cover the same five fields as equalTo so that equal instances hash alike. Example:
        // after the first step h is 31 * 17 + name.hashCode(), that is 527 + name.hashCode().
        // Overflow simply wraps.
        int h = 31;
        h = h * 17 + name.hashCode();
        h = h * 17 + Objects.hashCode(id);
        h = h * 17 + scheduledTime.hashCode();
        h = h * 17 + Objects.hashCode(num);
        h = h * 17 + Objects.hashCode(domainKey);
        return h;
    }

    /**
     * Prints the immutable value {@code TDSavedQueryStartRequest} with attribute values.
     * @return A string representation of the value
     */
    @Override
    public String toString() {
        // The label has no Immutable prefix. omitNullValues drops absent optional fields, so an
        // instance without an id prints no id entry.
        return MoreObjects.toStringHelper("TDSavedQueryStartRequest")
            .omitNullValues()
            .add("name", name)
            .add("id", id)
            .add("scheduledTime", scheduledTime)
            .add("num", num)
            .add("domainKey", domainKey)
            .toString();
    }

    /**
     * Creates an immutable copy of a {@link TDSavedQueryStartRequest} value.
     * Uses accessors to get values to initialize the new immutable instance.
     * If an instance is already immutable, it is returned as is.
     * @param instance The instance to copy
     * @return A copied immutable TDSavedQueryStartRequest instance
     */
    public static ImmutableTDSavedQueryStartRequest copyOf(TDSavedQueryStartRequest instance) {
        // Already immutable, so the same instance is returned without copying.
        if (instance instanceof ImmutableTDSavedQueryStartRequest) {
            return (ImmutableTDSavedQueryStartRequest) instance;
        }
        // Copies through the builder. An instance whose name() or scheduledTime() returns null
        // fails with a NullPointerException. A Json instance fails with
        // UnsupportedOperationException from its accessors.
        return ImmutableTDSavedQueryStartRequest.builder()
            .from(instance)
            .build();
    }

    /**
     * Creates a builder for {@link ImmutableTDSavedQueryStartRequest ImmutableTDSavedQueryStartRequest}.
     * <pre>
     * ImmutableTDSavedQueryStartRequest.builder()
     *    .name(String) // required {@link TDSavedQueryStartRequest#name() name}
     *    .id(Optional&amp;lt;Long&amp;gt;) // optional {@link TDSavedQueryStartRequest#id() id}
     *    .scheduledTime(java.util.Date) // required {@link TDSavedQueryStartRequest#scheduledTime() scheduledTime}
     *    .num(Optional&amp;lt;Integer&amp;gt;) // optional {@link TDSavedQueryStartRequest#num() num}
     *    .domainKey(Optional&amp;lt;String&amp;gt;) // optional {@link TDSavedQueryStartRequest#domainKey() domainKey}
     *    .build();
     * </pre>
     * @return A new ImmutableTDSavedQueryStartRequest builder
     */
    public static ImmutableTDSavedQueryStartRequest.Builder builder() {
        return new ImmutableTDSavedQueryStartRequest.Builder();
    }

    /**
     * Builds instances of type {@link ImmutableTDSavedQueryStartRequest ImmutableTDSavedQueryStartRequest}.
     * Initialize attributes and then invoke the {@link #build()} method to create an
     * immutable instance.
     * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
     * but instead used immediately to create instances.</em>
     */
    @NotThreadSafe
    static final class Builder implements TDSavedQueryStartRequest.Builder {
        /**
         * One bit per required attribute; optional attributes have none.
         */
        private static final long INIT_BIT_NAME = 0x1L;
        private static final long INIT_BIT_SCHEDULED_TIME = 0x2L;
        /**
         * Starts at 0x3, with both required bits set. name() clears 0x1, scheduledTime() clears
         * 0x2, and build() succeeds only at 0. Example: after only name(...), initBits is 0x2 and
         * the error lists [scheduledTime].
         */
        private long initBits = 0x3L;

        private @Nullable String name;
        private @Nullable Long id;
        private @Nullable Date scheduledTime;
        private @Nullable Integer num;
        private @Nullable String domainKey;

        private Builder() {
        }

        /**
         * Fill a builder with attribute values from the provided {@code TDSavedQueryStartRequest} instance.
         * Regular attribute values will be replaced with those from the given instance.
         * Absent optional values will not replace present values.
         * @param instance The instance from which to copy values
         * @return {@code this} builder for use in a chained invocation
         */
        public final ImmutableTDSavedQueryStartRequest.Builder from(TDSavedQueryStartRequest instance) {
            // Required values are always overwritten. Optional ones are copied only when present,
            // so an absent value in instance keeps whatever this builder already holds.
            Preconditions.checkNotNull(instance, "instance");
            name(instance.name());
            Optional<Long> idOptional = instance.id();
            if (idOptional.isPresent()) {
                id(idOptional);
            }
            scheduledTime(instance.scheduledTime());
            Optional<Integer> numOptional = instance.num();
            if (numOptional.isPresent()) {
                num(numOptional);
            }
            Optional<String> domainKeyOptional = instance.domainKey();
            if (domainKeyOptional.isPresent()) {
                domainKey(domainKeyOptional);
            }
            return this;
        }

        /**
         * Initializes the value for the {@link TDSavedQueryStartRequest#name() name} attribute.
         * @param name The value for name 
         * @return {@code this} builder for use in a chained invocation
         */
        @Override
        public final ImmutableTDSavedQueryStartRequest.Builder name(String name) {
            // Calling this again replaces the value, and the bit stays cleared.
            this.name = Preconditions.checkNotNull(name, "name");
            initBits &= ~INIT_BIT_NAME;
            return this;
        }

        /**
         * Initializes the optional value {@link TDSavedQueryStartRequest#id() id} to id.
         * @param id The value for id
         * @return {@code this} builder for use in a chained invocation
         */
        @Override
        public final ImmutableTDSavedQueryStartRequest.Builder id(long id) {
            // Optional setters never touch initBits, so leaving them unset is allowed.
            this.id = id;
            return this;
        }

        /**
         * Initializes the optional value {@link TDSavedQueryStartRequest#id() id} to id.
         * @param id The value for id
         * @return {@code this} builder for use in a chained invocation
         */
        public final ImmutableTDSavedQueryStartRequest.Builder id(Optional<Long> id) {
            // An empty Optional clears a previously set id.
            this.id = id.orElse(null);
            return this;
        }

        /**
         * Initializes the value for the {@link TDSavedQueryStartRequest#scheduledTime() scheduledTime} attribute.
         * @param scheduledTime The value for scheduledTime 
         * @return {@code this} builder for use in a chained invocation
         */
        @Override
        public final ImmutableTDSavedQueryStartRequest.Builder scheduledTime(Date scheduledTime) {
            this.scheduledTime = Preconditions.checkNotNull(scheduledTime, "scheduledTime");
            initBits &= ~INIT_BIT_SCHEDULED_TIME;
            return this;
        }

        /**
         * Initializes the optional value {@link TDSavedQueryStartRequest#num() num} to num.
         * @param num The value for num
         * @return {@code this} builder for use in a chained invocation
         */
        @Override
        public final ImmutableTDSavedQueryStartRequest.Builder num(int num) {
            this.num = num;
            return this;
        }

        /**
         * Initializes the optional value {@link TDSavedQueryStartRequest#num() num} to num.
         * @param num The value for num
         * @return {@code this} builder for use in a chained invocation
         */
        @Override
        public final ImmutableTDSavedQueryStartRequest.Builder num(Optional<Integer> num) {
            this.num = num.orElse(null);
            return this;
        }

        /**
         * Initializes the value for the {@link TDSavedQueryStartRequest#domainKey() domainKey} attribute.
         * @param domainKey The value for domainKey 
         * @return {@code this} builder for use in a chained invocation
         */
        @Override
        public final ImmutableTDSavedQueryStartRequest.Builder domainKey(String domainKey) {
            // Null is rejected here. Clear domainKey through the Optional overload instead.
            this.domainKey = Preconditions.checkNotNull(domainKey, "domainKey");
            return this;
        }

        /**
         * Initializes the optional value {@link TDSavedQueryStartRequest#domainKey() domainKey} to domainKey.
         * @param domainKey The value for domainKey
         * @return {@code this} builder for use in a chained invocation
         */
        @Override
        public final ImmutableTDSavedQueryStartRequest.Builder domainKey(Optional<String> domainKey) {
            this.domainKey = domainKey.orElse(null);
            return this;
        }

        /**
         * Builds a new {@link ImmutableTDSavedQueryStartRequest ImmutableTDSavedQueryStartRequest}.
         * @return An immutable instance of TDSavedQueryStartRequest
         * @throws IllegalStateException if any required attributes are missing
         */
        @Override
        public ImmutableTDSavedQueryStartRequest build() {
            // build() does not reset the builder, so calling it again yields another instance with
            // the same values.
            if (initBits != 0) {
                throw new IllegalStateException(formatRequiredAttributesMessage());
            }
            return new ImmutableTDSavedQueryStartRequest(name, id, scheduledTime, num, domainKey);
        }

        /**
         * Lists only the required attributes still unset, in declaration order.
         */
        private String formatRequiredAttributesMessage() {
            List<String> attributes = Lists.newArrayList();
            if ((initBits & INIT_BIT_NAME) != 0) attributes.add("name");
            if ((initBits & INIT_BIT_SCHEDULED_TIME) != 0) attributes.add("scheduledTime");
            return "Cannot build TDSavedQueryStartRequest, some of required attributes are not set " + attributes;
        }
    }

    /** @deprecated Use {@link #builder()} instead. */
    @Deprecated
    @JsonDeserialize
    @JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE)
    static final class Json extends TDSavedQueryStartRequest {
        @Nullable String name;
        /**
         * Optional fields start empty, so a property missing from the JSON stays absent.
         */
        Optional<Long> id = Optional.empty();
        @Nullable Date scheduledTime;
        Optional<Integer> num = Optional.empty();
        Optional<String> domainKey = Optional.empty();
        @JsonProperty("name")
        public void setName(String name) {
            this.name = name;
        }
        @JsonProperty("id")
        public void setId(Optional<Long> id) {
            this.id = id;
        }
        @JsonProperty("scheduledTime")
        public void setScheduledTime(Date scheduledTime) {
            this.scheduledTime = scheduledTime;
        }
        @JsonProperty("num")
        public void setNum(Optional<Integer> num) {
            this.num = num;
        }
        @JsonProperty("domainKey")
        public void setDomainKey(Optional<String> domainKey) {
            this.domainKey = domainKey;
        }
        @Override
        public String name() { throw new UnsupportedOperationException(); }
        @Override
        public Optional<Long> id() { throw new UnsupportedOperationException(); }
        @Override
        public Date scheduledTime() { throw new UnsupportedOperationException(); }
        @Override
        public Optional<Integer> num() { throw new UnsupportedOperationException(); }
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
    static ImmutableTDSavedQueryStartRequest fromJson(Json json) {
        // Each value is forwarded only if non-null. A missing name or scheduledTime therefore
        // reaches build() and raises an IllegalStateException that lists it, not a
        // NullPointerException from a setter. The checks on the Optional fields also cover a
        // setter that stored null.
        ImmutableTDSavedQueryStartRequest.Builder builder = ImmutableTDSavedQueryStartRequest.builder();
        if (json.name != null) {
            builder.name(json.name);
        }
        if (json.id != null) {
            // Resolves to the Optional overload, so an empty Optional leaves id absent.
            builder.id(json.id);
        }
        if (json.scheduledTime != null) {
            builder.scheduledTime(json.scheduledTime);
        }
        if (json.num != null) {
            builder.num(json.num);
        }
        if (json.domainKey != null) {
            builder.domainKey(json.domainKey);
        }
        return builder.build();
    }
}
