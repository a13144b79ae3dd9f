/*
 * Declares a Binder IPC interface that adds no calls of its own, only the plumbing to bind to it.
 * The nested Stub is the service-side Binder, and it registers itself under DESCRIPTOR when
 * constructed. Clients pass the IBinder they received to asInterface. That returns the Stub itself
 * when it lives in the same process, or a Proxy wrapping the remote IBinder otherwise. Incoming
 * transactions answer only the interface-descriptor query, and every other code falls through to
 * Binder's default handling.
 */
package org.jalsazo.android.nawrs;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ConnectionServiceCall extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */

    static abstract class Stub extends Binder implements org.jalsazo.android.nawrs.ConnectionServiceCall {
        /**
         * Both sides must use this exact string. queryLocalInterface matches on it, and it is
         * written back for INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "org.jalsazo.android.nawrs.ConnectionServiceCall";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it when caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an org.jalsazo.android.nawrs.ConnectionServiceCall interface,
         * generating a proxy if needed.
         */
        public static org.jalsazo.android.nawrs.ConnectionServiceCall asInterface(IBinder obj) {
            // A null binder, for example before a connection exists, yields null rather than a
            // Proxy.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A non-null local interface means the Stub is in this process, so it is returned
            // directly and calls skip parceling.
            if (((iin != null) && (iin instanceof org.jalsazo.android.nawrs.ConnectionServiceCall))) {
                return ((org.jalsazo.android.nawrs.ConnectionServiceCall) iin);
            }
            // Otherwise the binder belongs to another process, and a Proxy forwards through it.
            return new org.jalsazo.android.nawrs.ConnectionServiceCall.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only INTERFACE_TRANSACTION is handled, by writing DESCRIPTOR into the reply. Any
            // other code goes to Binder.onTransact.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The Proxy holds only the remote binder, because the interface declares no transaction
         * methods to forward.
         */
        private static class Proxy implements org.jalsazo.android.nawrs.ConnectionServiceCall {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }
}
