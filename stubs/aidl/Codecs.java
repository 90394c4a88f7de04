// Stand-in for aidl.Codecs, the AIDL helper of parcel codecs, as
// app.referrer.InstallReferrerService calls it: a nullable Parcelable written as a presence flag
// (1 or 0) followed by the object, and read back the same way.
package aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class Codecs {
    public static void writeParcelable(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }

    public static <T extends Parcelable> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }
}
