/*
 * Carries the outcome of a sign-in as a safe parcel: a version number, a ConnectionResult and a
 * zav response, all fixed in the constructor and read back through the getters. writeToParcel
 * writes the three under numbered fields inside one object header.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;

import com.google.android.gms.common.internal.zav;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Field ids are 1 version, 2 connection result and 3 resolve-account response. SignInResponseCreator
 * must read the same ids.
 */
public final class SignInResponse extends AbstractSafeParcelable {

    /**
     * Android finds a Parcelable's unmarshaller through a public static field with this exact
     * name.
     */
    public static final Parcelable.Creator<SignInResponse> CREATOR = new SignInResponseCreator();

    final int versionCode;

    private final ConnectionResult connectionResult;

    private final zav resolveAccountResponse;

    SignInResponse(int versionCode,
                   ConnectionResult connectionResult,
                   zav resolveAccountResponse) {
        this.versionCode = versionCode;
        this.connectionResult = connectionResult;
        this.resolveAccountResponse = resolveAccountResponse;
    }

    public final ConnectionResult getConnectionResult() {
        return this.connectionResult;
    }

    public final zav getResolveAccountResponse() {
        return this.resolveAccountResponse;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The returned start position lets finishObjectHeader fill in the object's length, so all
        // field writes must come between the two calls.
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, this.versionCode);
        // With writeNull false, a null value writes no field at all.
        SafeParcelWriter.writeParcelable(dest, 2, this.connectionResult, flags, false);
        SafeParcelWriter.writeParcelable(dest, 3, this.resolveAccountResponse, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
