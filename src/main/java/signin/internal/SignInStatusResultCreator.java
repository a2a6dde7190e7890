package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import auth.g0_2;

import r2.SafeParcelReader;

/**
 * Fields may arrive in any order. Unknown ids are skipped, and missing fields leave version 0 and
 * result null.
 */
public final class SignInStatusResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int versionCode = 0;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        g0_2 result = null;
        while (parcel.dataPosition() < end) {
            int i = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(i)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, i);
                    break;
                case 2:
                    result = (g0_2) SafeParcelReader.c(parcel, i, g0_2.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, i);
                    break;
            }
        }
        SafeParcelReader.h(parcel, end);
        return new SignInStatusResult(versionCode, result);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInStatusResult[size];
    }
}
