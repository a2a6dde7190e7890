/*
 * Parcelable creator that rebuilds a Status from safe-parcel data, reading header-tagged fields
 * until the object's end position. The newArray method gives typed Status arrays.
 */
package playservices;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StatusCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        int versionCode = 0;
        String message = null;
        int errorCode = 0;
        PendingIntent resolution = null;
        // Fields may arrive in any order. Ids 1 to 4 are version code, error code, resolution
        // PendingIntent and message, and unknown ids are skipped. Absent fields keep their
        // defaults; for example, a parcel holding only field 4 yields error code 0, that message
        // and no resolution.
        while(in.dataPosition() < end) {
            int fieldHeader = SafeParcelReader.readHeader(in);
            switch(SafeParcelReader.getFieldId(fieldHeader)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(in, fieldHeader);
                    break;
                case 2:
                    errorCode = SafeParcelReader.readInt(in, fieldHeader);
                    break;
                case 3:
                    resolution = SafeParcelReader.createParcelable(in, fieldHeader, PendingIntent.CREATOR);
                    break;
                case 4:
                    message = SafeParcelReader.createString(in, fieldHeader);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, fieldHeader);
            }
        }

        // Fails if reading stopped anywhere other than the recorded end.
        SafeParcelReader.ensureAtEnd(in, end);
        // The version code of field 1 is read but not kept.
        return new Status(errorCode, message, resolution);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Status[size];
    }
}
