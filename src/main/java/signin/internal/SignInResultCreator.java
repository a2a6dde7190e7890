/*
 * Rebuilds SignInResult from a safe parcel. It reads each field header until the end position and
 * dispatches on field ids 1 to 3, as SignInResult.writeToParcel writes them.
 */
package signin.internal;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        // Defaults apply when a field is absent: both codes stay 0 and data stays null.
        int versionCode = 0;
        int resultCode = 0;
        Intent data = null;
        int end = SafeParcelReader.validateObjectHeader(source);
        while (source.dataPosition() < end) {
            int i = SafeParcelReader.readHeader(source);
            switch (SafeParcelReader.getFieldId(i)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(source, i);
                    break;
                case 2:
                    resultCode = SafeParcelReader.readInt(source, i);
                    break;
                case 3:
                    data = SafeParcelReader.createParcelable(source, i, Intent.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(source, i);
                    break;
            }
        }
        // ensureAtEnd checks that reading stopped exactly at the end position that
        // validateObjectHeader found, and fails on a mismatch.
        SafeParcelReader.ensureAtEnd(source, end);
        return new SignInResult(versionCode, resultCode, data);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInResult[size];
    }
}
