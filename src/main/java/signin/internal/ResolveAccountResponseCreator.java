package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import playservices.a_2;

import auth.i0_2;

import r2.SafeParcelReader;

/**
 * Fields may arrive in any order. Unknown ids are skipped, and missing fields leave version 0 and
 * both objects null.
 */
public final class ResolveAccountResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        i0_2 accountRequest = null;
        int versionCode = 0;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        a_2 account = null;
        while (parcel.dataPosition() < end) {
            int i = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(i)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, i);
                    break;
                case 2:
                    account = (a_2) SafeParcelReader.c(parcel, i, a_2.CREATOR);
                    break;
                case 3:
                    accountRequest = (i0_2) SafeParcelReader.c(parcel, i, i0_2.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, i);
                    break;
            }
        }
        SafeParcelReader.h(parcel, end);
        return new ResolveAccountResponse(versionCode, account, accountRequest);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ResolveAccountResponse[size];
    }
}
