package com.google.android.gms.internal.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zaa implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    /**
     * Starts a request parcel with the interface token; callers write their arguments after it,
     * and the receiving side checks this token first.
     */
    protected final Parcel D() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    // Sends the given transaction code; the reply parcel is handed to the caller.
    protected final Parcel I(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException | RemoteException e) {
            // On a rethrown exception the caller never receives the reply, so it is freed here.
            reply.recycle();
            throw e;
        } finally {
            // Data is recycled on every path, so callers must not touch it after the call.
            data.recycle();
        }
    }

    protected final void J(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            // No reply is returned here, so both parcels are freed.
            reply.recycle();
        }
    }

    // Sends the given transaction code as a one-way call.
    protected final void p1(int code, Parcel data) throws RemoteException {
        try {
            // A one-way call passes no reply parcel.
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    protected zaa(IBinder binder, String descriptor) {
        this.remote = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }
}
