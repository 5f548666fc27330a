/*
 * Holds a server's host, user, Basic Authorization header and SSL mode, and can be passed through
 * a Parcel. The password itself is not kept, only the header built from it. writeToParcel and the
 * Parcel constructor must keep the same field order: host, user, key, authHeader, sslMode.
 */
package pl.renrarex.procesy5.net;

import android.os.Parcel;
import android.os.Parcelable;

public final class ServerSettings implements Parcelable {

    public final String key;      // from host and user
    public final String host;
    public final String user;
    public int sslMode;
    public String authHeader;

    public static final Parcelable.Creator<ServerSettings> CREATOR = new Creator() {
        @Override public Object createFromParcel(Parcel parcel) { return new ServerSettings(parcel); }
        @Override public Object[] newArray(int size) { return new ServerSettings[size]; }
    };

    private ServerSettings(Parcel parcel) {
        host = parcel.readString();
        user = parcel.readString();
        key = parcel.readString();
        authHeader = parcel.readString();
        sslMode = parcel.readInt();
    }


    public ServerSettings(String host, String user, String password, int sslMode) {
        // 0: default trust, 1: one more try through HttpRequest.performHttps on a handshake failure,
        // 2: performHttps (see HttpRequest.execute)
        if (sslMode != 0 && sslMode != 1 && sslMode != 2)
            throw new IllegalArgumentException("Invalid SSL mode param.");

        this.host = host;
        this.user = user;
        this.key = computeKey(host, user);
        this.authHeader = HttpRequest.basicAuth(user, password);
        this.sslMode = sslMode;
    }


    public static String computeKey(final String host, final String user) {
        // Each hashCode is masked to its unsigned 32-bit value, so a hash of -1 becomes 4294967295
        // and a key never holds a minus sign; different host and user pairs can still give the
        // same key.
        return (host.hashCode() & 0xFFFFFFFFL) + "_" + (((long) user.hashCode()) & 0xFFFFFFFFL);
    }


    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(host);
        parcel.writeString(user);
        parcel.writeString(key);
        parcel.writeString(authHeader);
        parcel.writeInt(sslMode);
    }
}
