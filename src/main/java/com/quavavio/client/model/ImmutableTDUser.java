package com.quavavio.client.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.quavavio.spark.thirdparty.com.google.common.base.MoreObjects;
import com.quavavio.spark.thirdparty.com.google.common.base.Objects;
import com.quavavio.spark.thirdparty.com.google.common.base.Preconditions;
import com.quavavio.spark.thirdparty.com.google.common.collect.Lists;
import com.quavavio.spark.thirdparty.com.google.common.primitives.Booleans;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Instances are created only through the builder, the with* methods, copyOf or JSON binding. All
 * fields are final, so every change returns a new instance or this.
 */
@ParametersAreNonnullByDefault
@Immutable
final class ImmutableTDUser extends TDUser {
  /**
   * Required string attributes; never null after construction.
   */
  private final String id;
  private final String name;
  /**
   * Null means absent. The getters expose this as Optional.empty().
   */
  private final @Nullable String firstName;
  private final @Nullable String lastName;
  private final String email;
  private final @Nullable String phone;
  private final String gravatarUrl;
  private final boolean isAdministrator;
  private final String createdAt;
  private final String updatedAt;
  private final boolean isAccountOwner;

  /**
   * No null checks are done here. The builder and the with* methods must have already rejected
   * null for every required attribute; only firstName, lastName and phone may be null.
   */
  private ImmutableTDUser(
      String id,
      String name,
      @Nullable String firstName,
      @Nullable String lastName,
      String email,
      @Nullable String phone,
      String gravatarUrl,
      boolean isAdministrator,
      String createdAt,
      String updatedAt,
      boolean isAccountOwner) {
    this.id = id;
    this.name = name;
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
    this.phone = phone;
    this.gravatarUrl = gravatarUrl;
    this.isAdministrator = isAdministrator;
    this.createdAt = createdAt;
    this.updatedAt = updatedAt;
    this.isAccountOwner = isAccountOwner;
  }

  /**
   * @return The value of the {@code id} attribute
   */
  @JsonSerialize(using=StringToNumberSerializer.class)
  @JsonProperty("id")
  @Override
  public String getId() {
    return id;
  }

  /**
   * @return The value of the {@code name} attribute
   */
  @JsonProperty("name")
  @Override
  public String getName() {
    return name;
  }

  /**
   * @return The value of the {@code firstName} attribute
   */
  @JsonProperty("first_name")
  @Override
  public Optional<String> getFirstName() {
    // A fresh Optional is built on every call, and a stored null maps to Optional.empty().
    return Optional.ofNullable(firstName);
  }

  /**
   * @return The value of the {@code lastName} attribute
   */
  @JsonProperty("last_name")
  @Override
  public Optional<String> getLastName() {
    return Optional.ofNullable(lastName);
  }

  /**
   * @return The value of the {@code email} attribute
   */
  @JsonProperty("email")
  @Override
  public String getEmail() {
    return email;
  }

  /**
   * @return The value of the {@code phone} attribute
   */
  @JsonProperty("phone")
  @Override
  public Optional<String> getPhone() {
    return Optional.ofNullable(phone);
  }

  /**
   * @return The value of the {@code gravatarUrl} attribute
   */
  @JsonProperty("gravatar_url")
  @Override
  public String getGravatarUrl() {
    return gravatarUrl;
  }

  /**
   * @return The value of the {@code isAdministrator} attribute
   */
  @JsonProperty("administrator")
  @Override
  public boolean isAdministrator() {
    return isAdministrator;
  }

  /**
   * @return The value of the {@code createdAt} attribute
   */
  @JsonProperty("created_at")
  @Override
  public String getCreatedAt() {
    return createdAt;
  }

  /**
   * @return The value of the {@code updatedAt} attribute
   */
  @JsonProperty("updated_at")
  @Override
  public String getUpdatedAt() {
    return updatedAt;
  }

  /**
   * @return The value of the {@code isAccountOwner} attribute
   */
  @JsonProperty("account_owner")
  @Override
  public boolean isAccountOwner() {
    return isAccountOwner;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link TDUser#getId() id} attribute.
   * An equality check is used to prevent copying of the same value by returning
   * {@code this}.
   * @param value A new value for id
   * @return A modified copy or the {@code this} object
   */
  public final ImmutableTDUser withId(String value) {
    // The field is never null, so equals is safe to call first. A null argument compares unequal,
    // reaches checkNotNull below and throws NullPointerException. Passing an equal value returns
    // this without allocating a copy.
    if (this.id.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "id");
    return new ImmutableTDUser(
        newValue,
        this.name,
        this.firstName,
        this.lastName,
        this.email,
        this.phone,
        this.gravatarUrl,
        this.isAdministrator,
        this.createdAt,
        this.updatedAt,
        this.isAccountOwner);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link TDUser#getName() name} attribute.
   * An equality check is used to prevent copying of the same value by returning
   * {@code this}.
   * @param value A new value for name
   * @return A modified copy or the {@code this} object
   */
  public final ImmutableTDUser withName(String value) {
    if (this.name.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "name");
    return new ImmutableTDUser(
        this.id,
        newValue,
        this.firstName,
        this.lastName,
        this.email,
        this.phone,
        this.gravatarUrl,
        this.isAdministrator,
        this.createdAt,
        this.updatedAt,
        this.isAccountOwner);
  }

  /**
   * Copy the current immutable object by setting a present value for the optional {@link TDUser#getFirstName() firstName} attribute.
   * An equality check is used to prevent copying of the same value by returning
   * {@code this}.
   * @param value The value for firstName
   * @return A modified copy or {@code this} object
   */
  public final ImmutableTDUser withFirstName(String value) {
    // The null check runs before the comparison because the current firstName may itself be null.
    // Checking afterwards would let withFirstName(null) return this on an absent field instead of
    // throwing.
    String newValue = Preconditions.checkNotNull(value, "firstName");
    // Objects.equal treats two nulls as equal, so the current value may be absent.
    if (Objects.equal(this.firstName, newValue)) return this;
    return new ImmutableTDUser(
        this.id,
        this.name,
        newValue,
        this.lastName,
        this.email,
        this.phone,
        this.gravatarUrl,
        this.isAdministrator,
        this.createdAt,
        this.updatedAt,
        this.isAccountOwner);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link TDUser#getFirstName() firstName} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for firstName
   * @return A modified copy of {@code this} object
   */
  public final ImmutableTDUser withFirstName(Optional<String> optional) {
    // An empty Optional clears the attribute to null. When it is already absent, this is returned
    // unchanged.
    String value = optional.orElse(null);
    if (Objects.equal(this.firstName, value)) return this;
    return new ImmutableTDUser(
        this.id,
        this.name,
        value,
        this.lastName,
        this.email,
        this.phone,
        this.gravatarUrl,
        this.isAdministrator,
        this.createdAt,
        this.updatedAt,
        this.isAccountOwner);
  }

  /**
   * Copy the current immutable object by setting a present value for the optional {@link TDUser#getLastName() lastName} attribute.
   * An equality check is used to prevent copying of the same value by returning
   * {@code this}.
   * @param value The value for lastName
   * @return A modified copy or {@code this} object
   */
  public final ImmutableTDUser withLastName(String value) {
    String newValue = Preconditions.checkNotNull(value, "lastName");
    if (Objects.equal(this.lastName, newValue)) return this;
    return new ImmutableTDUser(
        this.id,
        this.name,
        this.firstName,
        newValue,
        this.email,
        this.phone,
        this.gravatarUrl,
        this.isAdministrator,
        this.createdAt,
        this.updatedAt,
        this.isAccountOwner);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link TDUser#getLastName() lastName} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for lastName
   * @return A modified copy of {@code this} object
   */
  public final ImmutableTDUser withLastName(Optional<String> optional) {
    String value = optional.orElse(null);
    if (Objects.equal(this.lastName, value)) return this;
    return new ImmutableTDUser(
        this.id,
        this.name,
        this.firstName,
        value,
        this.email,
        this.phone,
        this.gravatarUrl,
        this.isAdministrator,
        this.createdAt,
        this.updatedAt,
        this.isAccountOwner);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link TDUser#getEmail() email} attribute.
   * An equality check is used to prevent copying of the same value by returning
   * {@code this}.
   * @param value A new value for email
   * @return A modified copy or the {@code this} object
   */
  public final ImmutableTDUser withEmail(String value) {
    if (this.email.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "email");
    return new ImmutableTDUser(
        this.id,
        this.name,
        this.firstName,
        this.lastName,
        newValue,
        this.phone,
        this.gravatarUrl,
        this.isAdministrator,
        this.createdAt,
        this.updatedAt,
        this.isAccountOwner);
  }

  /**
   * Copy the current immutable object by setting a present value for the optional {@link TDUser#getPhone() phone} attribute.
   * An equality check is used to prevent copying of the same value by returning
   * {@code this}.
   * @param value The value for phone
   * @return A modified copy or {@code this} object
   */
  public final ImmutableTDUser withPhone(String value) {
    String newValue = Preconditions.checkNotNull(value, "phone");
    if (Objects.equal(this.phone, newValue)) return this;
    return new ImmutableTDUser(
        this.id,
        this.name,
        this.firstName,
        this.lastName,
        this.email,
        newValue,
        this.gravatarUrl,
        this.isAdministrator,
        this.createdAt,
        this.updatedAt,
        this.isAccountOwner);
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link TDUser#getPhone() phone} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for phone
   * @return A modified copy of {@code this} object
   */
  public final ImmutableTDUser withPhone(Optional<String> optional) {
    String value = optional.orElse(null);
    if (Objects.equal(this.phone, value)) return this;
    return new ImmutableTDUser(
        this.id,
        this.name,
        this.firstName,
        this.lastName,
        this.email,
        value,
        this.gravatarUrl,
        this.isAdministrator,
        this.createdAt,
        this.updatedAt,
        this.isAccountOwner);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link TDUser#getGravatarUrl() gravatarUrl} attribute.
   * An equality check is used to prevent copying of the same value by returning
   * {@code this}.
   * @param value A new value for gravatarUrl
   * @return A modified copy or the {@code this} object
   */
  public final ImmutableTDUser withGravatarUrl(String value) {
    if (this.gravatarUrl.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "gravatarUrl");
    return new ImmutableTDUser(
        this.id,
        this.name,
        this.firstName,
        this.lastName,
        this.email,
        this.phone,
        newValue,
        this.isAdministrator,
        this.createdAt,
        this.updatedAt,
        this.isAccountOwner);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link TDUser#isAdministrator() isAdministrator} attribute.
   * A value strict bits equality used to compare values.
   * @param value A new value for isAdministrator
   * @return A modified copy or the {@code this} object
   */
  public final ImmutableTDUser withIsAdministrator(boolean value) {
    // Booleans compare with ==, and this is returned when the value is unchanged.
    if (this.isAdministrator == value) return this;
    return new ImmutableTDUser(
        this.id,
        this.name,
        this.firstName,
        this.lastName,
        this.email,
        this.phone,
        this.gravatarUrl,
        value,
        this.createdAt,
        this.updatedAt,
        this.isAccountOwner);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link TDUser#getCreatedAt() createdAt} attribute.
   * An equality check is used to prevent copying of the same value by returning
   * {@code this}.
   * @param value A new value for createdAt
   * @return A modified copy or the {@code this} object
   */
  public final ImmutableTDUser withCreatedAt(String value) {
    if (this.createdAt.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "createdAt");
    return new ImmutableTDUser(
        this.id,
        this.name,
        this.firstName,
        this.lastName,
        this.email,
        this.phone,
        this.gravatarUrl,
        this.isAdministrator,
        newValue,
        this.updatedAt,
        this.isAccountOwner);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link TDUser#getUpdatedAt() updatedAt} attribute.
   * An equality check is used to prevent copying of the same value by returning
   * {@code this}.
   * @param value A new value for updatedAt
   * @return A modified copy or the {@code this} object
   */
  public final ImmutableTDUser withUpdatedAt(String value) {
    if (this.updatedAt.equals(value)) return this;
    String newValue = Preconditions.checkNotNull(value, "updatedAt");
    return new ImmutableTDUser(
        this.id,
        this.name,
        this.firstName,
        this.lastName,
        this.email,
        this.phone,
        this.gravatarUrl,
        this.isAdministrator,
        this.createdAt,
        newValue,
        this.isAccountOwner);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link TDUser#isAccountOwner() isAccountOwner} attribute.
   * A value strict bits equality used to compare values.
   * @param value A new value for isAccountOwner
   * @return A modified copy or the {@code this} object
   */
  public final ImmutableTDUser withIsAccountOwner(boolean value) {
    if (this.isAccountOwner == value) return this;
    return new ImmutableTDUser(
        this.id,
        this.name,
        this.firstName,
        this.lastName,
        this.email,
        this.phone,
        this.gravatarUrl,
        this.isAdministrator,
        this.createdAt,
        this.updatedAt,
        value);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableTDUser} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    // The instanceof check excludes Json and any other TDUser implementation. Such an object never
    // equals an ImmutableTDUser even when its values match; copyOf it first.
    if (this == another) return true;
    return another instanceof ImmutableTDUser
        && equalTo((ImmutableTDUser) another);
  }

  private boolean equalTo(ImmutableTDUser another) {
    // Each attribute used here must also feed hashCode, so that equal instances always hash alike.
    return id.equals(another.id)
        && name.equals(another.name)
        && Objects.equal(firstName, another.firstName)
        && Objects.equal(lastName, another.lastName)
        && email.equals(another.email)
        && Objects.equal(phone, another.phone)
        && gravatarUrl.equals(another.gravatarUrl)
        && isAdministrator == another.isAdministrator
        && createdAt.equals(another.createdAt)
        && updatedAt.equals(another.updatedAt)
        && isAccountOwner == another.isAccountOwner;
  }

  /**
   * Computes a hash code from attributes: {@code id}, {@code name}, {@code firstName}, {@code lastName}, {@code email}, {@code phone}, {@code gravatarUrl}, {@code isAdministrator}, {@code createdAt}, {@code updatedAt}, {@code isAccountOwner}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    // The arithmetic overflows silently in int, which is harmless for hashing. The first step
    // gives 31 * 17 + id.hashCode() = 527 + id.hashCode().
    int h = 31;
    h = h * 17 + id.hashCode();
    h = h * 17 + name.hashCode();
    // Objects.hashCode yields 0 for null, so an absent optional attribute still hashes
    // consistently.
    h = h * 17 + Objects.hashCode(firstName);
    h = h * 17 + Objects.hashCode(lastName);
    h = h * 17 + email.hashCode();
    h = h * 17 + Objects.hashCode(phone);
    h = h * 17 + gravatarUrl.hashCode();
    // Booleans.hashCode gives 1231 for true and 1237 for false, matching Boolean.hashCode.
    h = h * 17 + Booleans.hashCode(isAdministrator);
    h = h * 17 + createdAt.hashCode();
    h = h * 17 + updatedAt.hashCode();
    h = h * 17 + Booleans.hashCode(isAccountOwner);
    return h;
  }

  /**
   * Prints the immutable value {@code TDUser} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    // Absent optional attributes are left out of the output; required strings and both booleans
    // always appear.
    return MoreObjects.toStringHelper("TDUser")
        .omitNullValues()
        .add("id", id)
        .add("name", name)
        .add("firstName", firstName)
        .add("lastName", lastName)
        .add("email", email)
        .add("phone", phone)
        .add("gravatarUrl", gravatarUrl)
        .add("isAdministrator", isAdministrator)
        .add("createdAt", createdAt)
        .add("updatedAt", updatedAt)
        .add("isAccountOwner", isAccountOwner)
        .toString();
  }

  /**
   * Utility type used to correctly read immutable object from JSON representation.
   * @deprecated Do not use this type directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonDeserialize
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  static final class Json extends TDUser {
    /**
     * A mutable carrier that Jackson fills through the annotated setters. fromJson converts it,
     * and required values it lacks are reported by build().
     */
    @Nullable String id;
    @Nullable String name;
    Optional<String> firstName = Optional.empty();
    Optional<String> lastName = Optional.empty();
    @Nullable String email;
    Optional<String> phone = Optional.empty();
    @Nullable String gravatarUrl;
    boolean isAdministrator;
    /**
     * A primitive boolean cannot tell a missing "administrator" key from false, so this flag
     * records that the setter ran. Without it, fromJson would default a missing key to false
     * instead of letting build() report it as required.
     */
    boolean isAdministratorIsSet;
    @Nullable String createdAt;
    @Nullable String updatedAt;
    boolean isAccountOwner;
    /**
     * This flag plays the same role for "account_owner": only a key actually present in the JSON
     * clears the builder's bit.
     */
    boolean isAccountOwnerIsSet;
    @JsonSerialize(using=StringToNumberSerializer.class)
    @JsonProperty("id")
    public void setId(String id) {
      this.id = id;
    }
    @JsonProperty("name")
    public void setName(String name) {
      this.name = name;
    }
    @JsonProperty("first_name")
    public void setFirstName(Optional<String> firstName) {
      this.firstName = firstName;
    }
    @JsonProperty("last_name")
    public void setLastName(Optional<String> lastName) {
      this.lastName = lastName;
    }
    @JsonProperty("email")
    public void setEmail(String email) {
      this.email = email;
    }
    @JsonProperty("phone")
    public void setPhone(Optional<String> phone) {
      this.phone = phone;
    }
    @JsonProperty("gravatar_url")
    public void setGravatarUrl(String gravatarUrl) {
      this.gravatarUrl = gravatarUrl;
    }
    @JsonProperty("administrator")
    public void setIsAdministrator(boolean isAdministrator) {
      this.isAdministrator = isAdministrator;
      this.isAdministratorIsSet = true;
    }
    @JsonProperty("created_at")
    public void setCreatedAt(String createdAt) {
      this.createdAt = createdAt;
    }
    @JsonProperty("updated_at")
    public void setUpdatedAt(String updatedAt) {
      this.updatedAt = updatedAt;
    }
    @JsonProperty("account_owner")
    public void setIsAccountOwner(boolean isAccountOwner) {
      this.isAccountOwner = isAccountOwner;
      this.isAccountOwnerIsSet = true;
    }
    /**
     * These accessors always throw, because this object only carries parsed values and is never
     * read as a TDUser. Passing it to copyOf or Builder.from therefore throws
     * UnsupportedOperationException.
     */
    @Override
    public String getId() { throw new UnsupportedOperationException(); }
    @Override
    public String getName() { throw new UnsupportedOperationException(); }
    @Override
    public Optional<String> getFirstName() { throw new UnsupportedOperationException(); }
    @Override
    public Optional<String> getLastName() { throw new UnsupportedOperationException(); }
    @Override
    public String getEmail() { throw new UnsupportedOperationException(); }
    @Override
    public Optional<String> getPhone() { throw new UnsupportedOperationException(); }
    @Override
    public String getGravatarUrl() { throw new UnsupportedOperationException(); }
    @Override
    public boolean isAdministrator() { throw new UnsupportedOperationException(); }
    @Override
    public String getCreatedAt() { throw new UnsupportedOperationException(); }
    @Override
    public String getUpdatedAt() { throw new UnsupportedOperationException(); }
    @Override
    public boolean isAccountOwner() { throw new UnsupportedOperationException(); }
  }

  /**
   * @param json A JSON-bindable data structure
   * @return An immutable value type
   * @deprecated Do not use this method directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonCreator
  static ImmutableTDUser fromJson(Json json) {
    ImmutableTDUser.Builder builder = ImmutableTDUser.builder();
    // Missing or null required strings are skipped here, not passed on, so build() reports every
    // absent required attribute in one IllegalStateException. Passing them on would make the
    // builder's null check throw at the first one.
    if (json.id != null) {
      builder.id(json.id);
    }
    if (json.name != null) {
      builder.name(json.name);
    }
    // The Optional fields start as Optional.empty(), but a setter can still store null. This guard
    // keeps builder.firstName(Optional) from dereferencing null.
    if (json.firstName != null) {
      builder.firstName(json.firstName);
    }
    if (json.lastName != null) {
      builder.lastName(json.lastName);
    }
    if (json.email != null) {
      builder.email(json.email);
    }
    if (json.phone != null) {
      builder.phone(json.phone);
    }
    if (json.gravatarUrl != null) {
      builder.gravatarUrl(json.gravatarUrl);
    }
    // The builder is fed only when the key was present. A missing key leaves
    // INIT_BIT_IS_ADMINISTRATOR set, so build() throws IllegalStateException naming
    // isAdministrator rather than assuming false.
    if (json.isAdministratorIsSet) {
      builder.isAdministrator(json.isAdministrator);
    }
    if (json.createdAt != null) {
      builder.createdAt(json.createdAt);
    }
    if (json.updatedAt != null) {
      builder.updatedAt(json.updatedAt);
    }
    if (json.isAccountOwnerIsSet) {
      builder.isAccountOwner(json.isAccountOwner);
    }
    // Throws IllegalStateException if any required attribute was absent from the JSON. Absent
    // optional attributes stay null and read back as Optional.empty().
    return builder.build();
  }

  /**
   * Creates an immutable copy of a {@link TDUser} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable TDUser instance
   */
  public static ImmutableTDUser copyOf(TDUser instance) {
    // An instance that is already immutable is returned without copying. Any other TDUser is
    // copied through its accessors, so its required accessors must return non-null values.
    if (instance instanceof ImmutableTDUser) {
      return (ImmutableTDUser) instance;
    }
    // Throws IllegalStateException only if an accessor somehow left a required bit set. It throws
    // NullPointerException if a required accessor returns null.
    return ImmutableTDUser.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableTDUser ImmutableTDUser}.
   * <pre>
   * ImmutableTDUser.builder()
   *    .id(String) // required {@link TDUser#getId() id}
   *    .name(String) // required {@link TDUser#getName() name}
   *    .firstName(String) // optional {@link TDUser#getFirstName() firstName}
   *    .lastName(String) // optional {@link TDUser#getLastName() lastName}
   *    .email(String) // required {@link TDUser#getEmail() email}
   *    .phone(String) // optional {@link TDUser#getPhone() phone}
   *    .gravatarUrl(String) // required {@link TDUser#getGravatarUrl() gravatarUrl}
   *    .isAdministrator(boolean) // required {@link TDUser#isAdministrator() isAdministrator}
   *    .createdAt(String) // required {@link TDUser#getCreatedAt() createdAt}
   *    .updatedAt(String) // required {@link TDUser#getUpdatedAt() updatedAt}
   *    .isAccountOwner(boolean) // required {@link TDUser#isAccountOwner() isAccountOwner}
   *    .build();
   * </pre>
   * @return A new ImmutableTDUser builder
   */
  public static ImmutableTDUser.Builder builder() {
    return new ImmutableTDUser.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableTDUser ImmutableTDUser}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @NotThreadSafe
  static final class Builder implements TDUser.Builder {
    /**
     * Only required attributes have a bit. firstName, lastName and phone may be left unset.
     */
    private static final long INIT_BIT_ID = 0x1L;
    private static final long INIT_BIT_NAME = 0x2L;
    private static final long INIT_BIT_EMAIL = 0x4L;
    private static final long INIT_BIT_GRAVATAR_URL = 0x8L;
    private static final long INIT_BIT_IS_ADMINISTRATOR = 0x10L;
    private static final long INIT_BIT_CREATED_AT = 0x20L;
    private static final long INIT_BIT_UPDATED_AT = 0x40L;
    private static final long INIT_BIT_IS_ACCOUNT_OWNER = 0x80L;
    /**
     * Each required attribute owns one bit, and eight bits (0xff) start set. Every required setter
     * clears its bit and build() accepts only 0. For example, after only id() and name(), initBits
     * is 0xff & ~0x1 & ~0x2 = 0xfc, so build() fails and lists the other six. A new required
     * attribute needs the next bit (0x100) and a wider start mask (0x1ff), or it would never be
     * checked.
     */
    private long initBits = 0xffL;

    private @Nullable String id;
    private @Nullable String name;
    private @Nullable String firstName;
    private @Nullable String lastName;
    private @Nullable String email;
    private @Nullable String phone;
    private @Nullable String gravatarUrl;
    private boolean isAdministrator;
    private @Nullable String createdAt;
    private @Nullable String updatedAt;
    private boolean isAccountOwner;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code TDUser} instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final ImmutableTDUser.Builder from(TDUser instance) {
      // Throws NullPointerException on a null instance. Required values from the source still pass
      // through the checked setters below.
      Preconditions.checkNotNull(instance, "instance");
      id(instance.getId());
      name(instance.getName());
      // Optional attributes are copied only when present. An absent value in the source therefore
      // leaves anything already set on this builder in place, rather than clearing it.
      Optional<String> firstNameOptional = instance.getFirstName();
      if (firstNameOptional.isPresent()) {
        firstName(firstNameOptional);
      }
      Optional<String> lastNameOptional = instance.getLastName();
      if (lastNameOptional.isPresent()) {
        lastName(lastNameOptional);
      }
      email(instance.getEmail());
      Optional<String> phoneOptional = instance.getPhone();
      if (phoneOptional.isPresent()) {
        phone(phoneOptional);
      }
      gravatarUrl(instance.getGravatarUrl());
      // Copying through the setters also clears each required bit, so from() followed by build()
      // succeeds for any source whose required accessors return non-null values.
      isAdministrator(instance.isAdministrator());
      createdAt(instance.getCreatedAt());
      updatedAt(instance.getUpdatedAt());
      isAccountOwner(instance.isAccountOwner());
      return this;
    }

    /**
     * Initializes the value for the {@link TDUser#getId() id} attribute.
     * @param id The value for id 
     * @return {@code this} builder for use in a chained invocation
     */
    @Override
    public final ImmutableTDUser.Builder id(String id) {
      // Null is rejected here, so required fields that reach build() are never null. equals,
      // hashCode and the with* methods rely on that when they call methods on them directly.
      this.id = Preconditions.checkNotNull(id, "id");
      // Clearing the bit marks id as supplied. Calling id() again replaces the value and leaves
      // the bit cleared.
      initBits &= ~INIT_BIT_ID;
      return this;
    }

    /**
     * Initializes the value for the {@link TDUser#getName() name} attribute.
     * @param name The value for name 
     * @return {@code this} builder for use in a chained invocation
     */
    @Override
    public final ImmutableTDUser.Builder name(String name) {
      this.name = Preconditions.checkNotNull(name, "name");
      initBits &= ~INIT_BIT_NAME;
      return this;
    }

    /**
     * Initializes the optional value {@link TDUser#getFirstName() firstName} to firstName.
     * @param firstName The value for firstName
     * @return {@code this} builder for use in a chained invocation
     */
    @Override
    public final ImmutableTDUser.Builder firstName(String firstName) {
      // This overload rejects null. Use the Optional overload to clear the value.
      this.firstName = Preconditions.checkNotNull(firstName, "firstName");
      return this;
    }

    /**
     * Initializes the optional value {@link TDUser#getFirstName() firstName} to firstName.
     * @param firstName The value for firstName
     * @return {@code this} builder for use in a chained invocation
     */
    public final ImmutableTDUser.Builder firstName(Optional<String> firstName) {
      // An empty Optional stores null, which clears any earlier value. Optional attributes have no
      // init bit, so leaving them unset never blocks build().
      this.firstName = firstName.orElse(null);
      return this;
    }

    /**
     * Initializes the optional value {@link TDUser#getLastName() lastName} to lastName.
     * @param lastName The value for lastName
     * @return {@code this} builder for use in a chained invocation
     */
    @Override
    public final ImmutableTDUser.Builder lastName(String lastName) {
      this.lastName = Preconditions.checkNotNull(lastName, "lastName");
      return this;
    }

    /**
     * Initializes the optional value {@link TDUser#getLastName() lastName} to lastName.
     * @param lastName The value for lastName
     * @return {@code this} builder for use in a chained invocation
     */
    public final ImmutableTDUser.Builder lastName(Optional<String> lastName) {
      this.lastName = lastName.orElse(null);
      return this;
    }

    /**
     * Initializes the value for the {@link TDUser#getEmail() email} attribute.
     * @param email The value for email 
     * @return {@code this} builder for use in a chained invocation
     */
    @Override
    public final ImmutableTDUser.Builder email(String email) {
      this.email = Preconditions.checkNotNull(email, "email");
      initBits &= ~INIT_BIT_EMAIL;
      return this;
    }

    /**
     * Initializes the optional value {@link TDUser#getPhone() phone} to phone.
     * @param phone The value for phone
     * @return {@code this} builder for use in a chained invocation
     */
    @Override
    public final ImmutableTDUser.Builder phone(String phone) {
      this.phone = Preconditions.checkNotNull(phone, "phone");
      return this;
    }

    /**
     * Initializes the optional value {@link TDUser#getPhone() phone} to phone.
     * @param phone The value for phone
     * @return {@code this} builder for use in a chained invocation
     */
    public final ImmutableTDUser.Builder phone(Optional<String> phone) {
      this.phone = phone.orElse(null);
      return this;
    }

    /**
     * Initializes the value for the {@link TDUser#getGravatarUrl() gravatarUrl} attribute.
     * @param gravatarUrl The value for gravatarUrl 
     * @return {@code this} builder for use in a chained invocation
     */
    @Override
    public final ImmutableTDUser.Builder gravatarUrl(String gravatarUrl) {
      this.gravatarUrl = Preconditions.checkNotNull(gravatarUrl, "gravatarUrl");
      initBits &= ~INIT_BIT_GRAVATAR_URL;
      return this;
    }

    /**
     * Initializes the value for the {@link TDUser#isAdministrator() isAdministrator} attribute.
     * @param isAdministrator The value for isAdministrator 
     * @return {@code this} builder for use in a chained invocation
     */
    @Override
    public final ImmutableTDUser.Builder isAdministrator(boolean isAdministrator) {
      this.isAdministrator = isAdministrator;
      initBits &= ~INIT_BIT_IS_ADMINISTRATOR;
      return this;
    }

    /**
     * Initializes the value for the {@link TDUser#getCreatedAt() createdAt} attribute.
     * @param createdAt The value for createdAt 
     * @return {@code this} builder for use in a chained invocation
     */
    @Override
    public final ImmutableTDUser.Builder createdAt(String createdAt) {
      this.createdAt = Preconditions.checkNotNull(createdAt, "createdAt");
      initBits &= ~INIT_BIT_CREATED_AT;
      return this;
    }

    /**
     * Initializes the value for the {@link TDUser#getUpdatedAt() updatedAt} attribute.
     * @param updatedAt The value for updatedAt 
     * @return {@code this} builder for use in a chained invocation
     */
    @Override
    public final ImmutableTDUser.Builder updatedAt(String updatedAt) {
      this.updatedAt = Preconditions.checkNotNull(updatedAt, "updatedAt");
      initBits &= ~INIT_BIT_UPDATED_AT;
      return this;
    }

    /**
     * Initializes the value for the {@link TDUser#isAccountOwner() isAccountOwner} attribute.
     * @param isAccountOwner The value for isAccountOwner 
     * @return {@code this} builder for use in a chained invocation
     */
    @Override
    public final ImmutableTDUser.Builder isAccountOwner(boolean isAccountOwner) {
      this.isAccountOwner = isAccountOwner;
      initBits &= ~INIT_BIT_IS_ACCOUNT_OWNER;
      return this;
    }

    /**
     * Builds a new {@link ImmutableTDUser ImmutableTDUser}.
     * @return An immutable instance of TDUser
     * @throws IllegalStateException if any required attributes are missing
     */
    @Override
    public ImmutableTDUser build() {
      // Any set bit means a required setter was never called. The message lists each missing
      // attribute in the fixed order shown in formatRequiredAttributesMessage.
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableTDUser(
          id,
          name,
          firstName,
          lastName,
          email,
          phone,
          gravatarUrl,
          isAdministrator,
          createdAt,
          updatedAt,
          isAccountOwner);
    }

    /**
     * Reports names in declaration order, not call order. For example, initBits 0x44 produces
     * "[email, updatedAt]".
     */
    private String formatRequiredAttributesMessage() {
      List<String> attributes = Lists.newArrayList();
      if ((initBits & INIT_BIT_ID) != 0) attributes.add("id");
      if ((initBits & INIT_BIT_NAME) != 0) attributes.add("name");
      if ((initBits & INIT_BIT_EMAIL) != 0) attributes.add("email");
      if ((initBits & INIT_BIT_GRAVATAR_URL) != 0) attributes.add("gravatarUrl");
      if ((initBits & INIT_BIT_IS_ADMINISTRATOR) != 0) attributes.add("isAdministrator");
      if ((initBits & INIT_BIT_CREATED_AT) != 0) attributes.add("createdAt");
      if ((initBits & INIT_BIT_UPDATED_AT) != 0) attributes.add("updatedAt");
      if ((initBits & INIT_BIT_IS_ACCOUNT_OWNER) != 0) attributes.add("isAccountOwner");
      // The list prints in brackets, for example "... are not set [email, updatedAt]".
      return "Cannot build TDUser, some of required attributes are not set " + attributes;
    }
  }
}
