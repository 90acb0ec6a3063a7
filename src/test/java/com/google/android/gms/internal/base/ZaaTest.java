/*
 * Robolectric tests that drive a zaa proxy over an in-process Binder. The Binder records each
 * transaction's code, flags and argument and answers with the argument doubled. When fail is set,
 * it answers with an exception instead. Each request is built from proxy.D() followed by the
 * argument, and the service calls enforceInterface(TOKEN) before reading that argument.
 */
package com.google.android.gms.internal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZaaTest {
    private static final String TOKEN = "com.example.IService";

    /** The remote side: records each call and answers the argument doubled. */
    static class Service extends Binder {
        /**
         * Start at -1, so a call that never reached the service shows up in the assertions.
         */
        int code = -1, flags = -1, arg;
        boolean hadReply, fail;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            this.code = code;
            this.flags = flags;
            data.enforceInterface(TOKEN);
            arg = data.readInt();
            // Records whether the caller supplied a reply parcel at all.
            hadReply = reply != null;
            // With fail set, the reply carries an exception in place of a result.
            if (reply != null && fail) reply.writeException(new IllegalStateException("refused"));
            else if (reply != null) {
                reply.writeNoException();
                reply.writeInt(arg * 2);
            }
            return true;
        }
    }

    private final Service service = new Service();
    private final zaa proxy = new zaa(service, TOKEN) {};

    private Parcel request(int arg) {
        Parcel data = proxy.D();
        data.writeInt(arg);
        return data;
    }

    @Test
    public void eachCallSendsItsCodeWithTheToken() throws Exception {
        Parcel data = request(21);
        // The test expects code 7, flags 0 and a reply of 42, with the request parcel emptied
        // afterwards.
        Parcel reply = proxy.I(7, data);
        assertEquals(7, service.code);
        assertEquals(0, service.flags);
        assertEquals(21, service.arg);
        assertEquals(42, reply.readInt());
        assertEquals(0, data.dataSize());
        reply.recycle();

        data = request(5);
        proxy.J(9, data);
        assertEquals(9, service.code);
        assertEquals(0, service.flags);
        assertEquals(5, service.arg);
        assertEquals(0, data.dataSize());

        data = request(3);
        // This call is expected to arrive with FLAG_ONEWAY and no reply parcel.
        proxy.p1(11, data);
        assertEquals(11, service.code);
        assertEquals(IBinder.FLAG_ONEWAY, service.flags);
        assertFalse(service.hadReply);
        assertEquals(0, data.dataSize());
    }

    @Test
    public void remoteErrorIsRethrownAndTheRequestFreed() {
        service.fail = true;
        Parcel data = request(1);
        // The remote exception is expected to surface as IllegalStateException, with the request
        // still emptied.
        assertThrows(IllegalStateException.class, () -> proxy.I(4, data));
        assertEquals(4, service.code);
        assertEquals(0, data.dataSize());
    }
}
