/*
 * Counterpart of SignInResponse.writeToParcel. It reads the end offset from the object header,
 * then dispatches each field header by id until that offset. The connection result and the
 * resolve-account response are each built by their own CREATOR, with version, result and response
 * gathered into locals first.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;

import com.google.android.gms.common.internal.zav;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Fields may arrive in any order. Unknown ids are skipped, and missing fields leave version 0 and
 * both objects null.
 */
public final class SignInResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        zav resolveAccountResponse = null;
        int versionCode = 0;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        ConnectionResult connectionResult = null;
        // Stops at the header's end offset rather than the end of the parcel, so data that follows
        // this object is left for the caller.
        while (parcel.dataPosition() < end) {
            int i = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(i)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, i);
                    break;
                case 2:
                    connectionResult = SafeParcelReader.createParcelable(parcel, i, ConnectionResult.CREATOR);
                    break;
                case 3:
                    resolveAccountResponse = SafeParcelReader.createParcelable(parcel, i, zav.CREATOR);
                    break;
                default:
                    // Skipping uses the size stored in the field header, so an unknown field does
                    // not shift where the next field is read.
                    SafeParcelReader.skipUnknownField(parcel, i);
                    break;
            }
        }
        // Fails when the last field did not end exactly at the offset from the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new SignInResponse(versionCode, connectionResult, resolveAccountResponse);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInResponse[size];
    }
}
