/*
 * Parcelable sign-in result holding a version code, a result code and an optional Intent. It
 * writes them as safe-parcel fields 1, 2 and 3, and SignInResultCreator reads them back.
 */
package signin.internal;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class SignInResult extends AbstractSafeParcelable {

    public static final Parcelable.Creator<SignInResult> CREATOR = new SignInResultCreator();

    final int versionCode;

    private int resultCode;

    private Intent data;

    SignInResult(int versionCode, int resultCode, Intent data) {
        this.versionCode = versionCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, this.versionCode);
        SafeParcelWriter.writeInt(dest, 2, this.resultCode);
        // The flags are passed on to the Intent's own writing. With false, a null Intent writes no
        // field and the creator leaves data null.
        SafeParcelWriter.writeParcelable(dest, 3, this.data, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
