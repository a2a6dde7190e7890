/*
 * Parcelable value holding a list of scope strings and an account name. It writes them as
 * safe-parcel fields 1 and 2, and ConsentScopesCreator reads them back.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ConsentScopes extends AbstractSafeParcelable {

    public static final Parcelable.Creator<ConsentScopes> CREATOR = new ConsentScopesCreator();

    private final List scopes;

    private final String accountName;

    public ConsentScopes(List scopes,
                         String accountName) {
        this.scopes = scopes;
        this.accountName = accountName;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        // Passing false writes nothing for a null value, so the creator then leaves that field
        // null.
        SafeParcelWriter.writeStringList(dest, 1, this.scopes, false);
        SafeParcelWriter.writeString(dest, 2, this.accountName, false);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
