/*
 * Stand-in for play-services-auth's hidden binder stub base, which lives in a package whose name
 * has a hyphen (com.google.android.gms.internal.auth-api) and so can't be named from Java source.
 * Attaches itself as the given interface and hands each call, once its interface token checks out,
 * to the subclass's a().
 */
package c4;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class b_2 extends Binder implements IInterface {
    protected b_2(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(getInterfaceDescriptor());
        return a(code, data, reply, flags);
    }

    /** Carries out call code; false for a code the interface doesn't have. */
    protected abstract boolean a(int code, Parcel data, Parcel reply, int flags) throws RemoteException;
}
