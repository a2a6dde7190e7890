package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import auth.g0_2;

import r2.AbstractSafeParcelable;
import r2.SafeParcelWriter;

/**
 * Field 1 is the version and field 2 the nested result. SignInStatusResultCreator must use the
 * same ids.
 */
public final class SignInStatusResult extends AbstractSafeParcelable {

    public static final Parcelable.Creator<SignInStatusResult> CREATOR = new SignInStatusResultCreator();

    final int versionCode;

    final g0_2 result;

    SignInStatusResult(int versionCode, g0_2 result) {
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
