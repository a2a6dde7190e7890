/*
 * Holds a sign-in request for passing between processes as a safe-parcel. beginObjectHeader
 * reserves the object's length, and finishObjectHeader fills it in after the fields are written,
 * so a reader knows where the object stops.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.zat;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Field 1 is the version and field 2 the nested resolve-account request. SignInRequestCreator must
 * use the same ids.
 */
public final class SignInRequest extends AbstractSafeParcelable {

    public static final Parcelable.Creator<SignInRequest> CREATOR = new SignInRequestCreator();

    final int versionCode;

    final zat resolveAccountRequest;

    SignInRequest(int versionCode, zat resolveAccountRequest) {
        this.versionCode = versionCode;
        this.resolveAccountRequest = resolveAccountRequest;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, this.versionCode);
        // With false, a null request is left out of the parcel entirely, so the reader keeps its
        // null default for field 2.
        SafeParcelWriter.writeParcelable(dest, 2, this.resolveAccountRequest, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
