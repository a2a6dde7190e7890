package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;

import com.google.android.gms.common.internal.zav;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Field ids are 1 version, 2 account and 3 account request. ResolveAccountResponseCreator must
 * read the same ids.
 */
public final class ResolveAccountResponse extends AbstractSafeParcelable {

    public static final Parcelable.Creator<ResolveAccountResponse> CREATOR = new ResolveAccountResponseCreator();

    final int versionCode;

    private final ConnectionResult account;

    private final zav accountRequest;

    ResolveAccountResponse(int versionCode,
                           ConnectionResult account,
                           zav accountRequest) {
        this.versionCode = versionCode;
        this.account = account;
        this.accountRequest = accountRequest;
    }

    /**
     * May be null when built from a parcel without field 2.
     */
    public final ConnectionResult getAccount() {
        return this.account;
    }

    /**
     * May be null when built from a parcel without field 3.
     */
    public final zav getAccountRequest() {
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
