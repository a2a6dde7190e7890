/*
 * Reads back what SignInRequest.writeToParcel writes. It takes the end offset from the object
 * header, then loops over field headers up to that offset. Each header carries a field id and the
 * field's size. Field 2 is built by zat's own CREATOR.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.zat;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Fields may arrive in any order. Unknown ids are skipped, and missing fields leave version 0 and
 * resolveAccountRequest null.
 */
public final class SignInRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int versionCode = 0;
        // Must run before the loop: it consumes the object header and returns where this object's
        // data stops.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        zat resolveAccountRequest = null;
        while (parcel.dataPosition() < end) {
            int i = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(i)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, i);
                    break;
                case 2:
                    resolveAccountRequest = SafeParcelReader.createParcelable(parcel, i, zat.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, i);
                    break;
            }
        }
        // Fails when the last field did not end exactly at the offset from the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new SignInRequest(versionCode, resolveAccountRequest);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInRequest[size];
    }
}
