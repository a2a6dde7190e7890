/*
 * Rebuilds a VersionInfo from a safe-parcel. The object header gives the offset where this object
 * ends, and each field header is dispatched by its id until that offset. Unknown ids are skipped,
 * so extra fields do not break reading.
 */
package playservices;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads a VersionInfo written by VersionInfo.writeToParcel: 1 name, 2 legacy version, 3 version.
 */
public final class VersionInfoCreator implements Parcelable.Creator<VersionInfo> {

    @Override
    public VersionInfo createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        String name = null;
        int legacyVersion = 0;
        // Fields absent from the parcel keep these defaults: null name, legacy version 0 and
        // version -1.
        long version = -1;
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    name = SafeParcelReader.createString(in, header);
                    break;
                case 2:
                    legacyVersion = SafeParcelReader.readInt(in, header);
                    break;
                case 3:
                    version = SafeParcelReader.readLong(in, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, header);
            }
        }
        // Fails when the reads did not stop exactly at the end offset that the header gave.
        SafeParcelReader.ensureAtEnd(in, end);
        return new VersionInfo(name, legacyVersion, version);
    }

    @Override
    public VersionInfo[] newArray(int size) {
        return new VersionInfo[size];
    }
}
