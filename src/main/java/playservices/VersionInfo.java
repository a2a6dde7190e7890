/*
 * Parcelable pair of a name and a version, in which a version of -1 falls back to a separate int
 * legacy version. Equality, hashing, the text form and the parcelled version field all use the
 * resolved value from getVersion, so two instances built through different constructors can
 * compare equal.
 */
package playservices;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class VersionInfo extends AbstractSafeParcelable {
    public static final Parcelable.Creator<VersionInfo> CREATOR = new VersionInfoCreator();
    private final String name;
    private final int legacyVersion;
    /**
     * A value of -1 marks this as unset, and legacyVersion is reported instead.
     */
    private final long version;

    public VersionInfo(String name, int legacyVersion, long version) {
        this.name = name;
        this.legacyVersion = legacyVersion;
        this.version = version;
    }

    public VersionInfo(String name, long version) {
        this.name = name;
        this.version = version;
        this.legacyVersion = -1;
    }

    public String getName() {
        return this.name;
    }

    public long getVersion() {
        long version = this.version;
        // For example, new VersionInfo("x", 7, -1) reports 7, while new VersionInfo("x", 7, 12)
        // reports 12.
        return version == -1 ? this.legacyVersion : version;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof VersionInfo)) {
            return false;
        } else {
            VersionInfo that = (VersionInfo)obj;
            // Names match when both are null or when they are equal. Because versions are compared
            // after resolution, ("a", 5, -1) equals ("a", 5L).
            return (this.getName() != null && this.getName().equals(that.getName()) || this.getName() == null && that.getName() == null) && this.getVersion() == that.getVersion();
        }
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(this.getName(), this.getVersion());
    }

    @Override
    public final String toString() {
        Objects.ToStringHelper toStringHelper = Objects.toStringHelper(this);
        toStringHelper.add("name", this.getName());
        toStringHelper.add("version", this.getVersion());
        return toStringHelper.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, this.getName(), false);
        // Field 2 carries the raw legacy value and field 3 the resolved version, so a reader of
        // field 3 does not need the -1 fallback.
        SafeParcelWriter.writeInt(parcel, 2, this.legacyVersion);
        SafeParcelWriter.writeLong(parcel, 3, this.getVersion());
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
