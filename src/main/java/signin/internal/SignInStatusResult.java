package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.zat;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Field 1 is the version and field 2 the nested result. SignInStatusResultCreator must use the
 * same ids.
 */
public final class SignInStatusResult extends AbstractSafeParcelable {

    public static final Parcelable.Creator<SignInStatusResult> CREATOR = new SignInStatusResultCreator();

    final int versionCode;

    final zat result;

    SignInStatusResult(int versionCode, zat result) {
        this.versionCode = versionCode;
        this.result = result;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, this.versionCode);
        SafeParcelWriter.writeParcelable(dest, 2, this.result, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
