/*
 * Rebuilds ConsentScopes from a safe parcel. It reads field headers until the object's end
 * position and matches field ids 1 and 2 to the values that ConsentScopes.writeToParcel writes.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ConsentScopesCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        String accountName = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        ArrayList scopes = null;
        // Fields may come in any order. An absent field leaves its variable null, and unknown ids
        // are skipped, so extra fields don't break reading.
        while (parcel.dataPosition() < end) {
            int i = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(i)) {
                case 1:
                    scopes = SafeParcelReader.createStringList(parcel, i);
                    break;
                case 2:
                    accountName = SafeParcelReader.createString(parcel, i);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, i);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ConsentScopes(scopes, accountName);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ConsentScopes[size];
    }
}
