package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import playservices.a_2;

import auth.i0_2;

import r2.AbstractSafeParcelable;
import r2.SafeParcelWriter;

/**
 * Field ids are 1 version, 2 account and 3 account request. ResolveAccountResponseCreator must
 * read the same ids.
 */
public final class ResolveAccountResponse extends AbstractSafeParcelable {

    public static final Parcelable.Creator<ResolveAccountResponse> CREATOR = new ResolveAccountResponseCreator();

    final int versionCode;

    private final a_2 account;

    private final i0_2 accountRequest;

    ResolveAccountResponse(int versionCode,
                           a_2 account,
                           i0_2 accountRequest) {
        this.versionCode = versionCode;
        this.account = account;
        this.accountRequest = accountRequest;
    }

    /**
     * May be null when built from a parcel without field 2.
     */
    public final a_2 getAccount() {
        return this.account;
    }

    /**
     * May be null when built from a parcel without field 3.
     */
    public final i0_2 getAccountRequest() {
        return this.accountRequest;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, this.versionCode);
        SafeParcelWriter.writeParcelable(dest, 2, this.account, flags, false);
        SafeParcelWriter.writeParcelable(dest, 3, this.accountRequest, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
