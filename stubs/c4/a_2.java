/*
 * Stand-in for play-services-auth's hidden binder proxy base, which lives in a package whose name
 * has a hyphen (com.google.android.gms.internal.auth-api) and so can't be named from Java source.
 * Holds the remote binder and its interface name; a() starts a call, d() sends it.
 */
package c4;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class a_2 implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected a_2(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /** A call's data, opening with the interface token the other side checks. */
    protected final Parcel a() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /** Sends call code with data, waits for the reply and throws the exception it carries. */
    protected final void d(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
