/*
 * Exercises the IBoostApi and IBoostListener binder interfaces in a single process. RemoteBinder
 * makes a stub look remote, so calls go through the generated proxies and parcels, while
 * BoostService and Listener record what arrives. The tests then check the order of the listener
 * callbacks and how a null package list and a local binder are handled.
 */
package com.alterel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IBoostApiTest {

    /** A binder of "another process": it has no local interface, so asInterface builds a Proxy. */
    private static class RemoteBinder extends Binder {
        private final Binder mTarget;

        RemoteBinder(Binder target) {
            mTarget = target;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each transaction is handed to the wrapped stub, whose onTransact unmarshals the
            // parcel, calls the real method and writes any reply back.
            return mTarget.transact(code, data, reply, flags);
        }
    }

    /** The boost service, played by the test: it reports each package to the listener. */
    private static class BoostService extends IBoostApi.Stub {
        IBoostListener listener;
        List<String> received = new ArrayList<String>();
        boolean nullList;

        @Override
        public void setBoostListener(IBoostListener boostListener) {
            listener = boostListener;
        }

        @Override
        public void startBoost(List<String> pn) throws RemoteException {
            nullList = pn == null;
            // The callbacks run synchronously inside startBoost, so all of them have reached the
            // listener when the call returns.
            listener.onBoostStart();
            if (pn != null) {
                for (String name : pn) {
                    received.add(name);
                    listener.onBoosting(name);
                }
            }
            // received keeps growing across calls, so the reported count is the running total, not
            // the size of this call's list.
            listener.onBoostFinished(received.size());
        }
    }

    private static class Listener extends IBoostListener.Stub {
        List<String> events = new ArrayList<String>();

        @Override
        public void onBoostStart() {
            events.add("start");
        }

        @Override
        public void onBoosting(String processName) {
            events.add("boosting " + processName);
        }

        @Override
        public void onBoostFinished(int result) {
            events.add("finished " + result);
        }
    }

    @Test
    public void boostGoesThroughProxiesAndReportsToTheListener() throws RemoteException {
        BoostService service = new BoostService();
        IBoostApi api = IBoostApi.Stub.asInterface(new RemoteBinder(service));
        // Confirms that the call really goes through a proxy and not straight to the service
        // object.
        assertFalse(api instanceof BoostService);
        Listener listener = new Listener();
        // The listener is wrapped too, so its callbacks also cross a proxy.
        IBoostListener remoteListener = IBoostListener.Stub.asInterface(new RemoteBinder(listener));

        api.setBoostListener(remoteListener);
        api.startBoost(Arrays.asList("com.a", "com.b"));

        assertEquals(Arrays.asList("com.a", "com.b"), service.received);
        assertEquals(Arrays.asList("start", "boosting com.a", "boosting com.b", "finished 2"), listener.events);
    }

    @Test
    public void nullListArrivesAsNullAndLocalBinderIsUsedDirectly() throws RemoteException {
        BoostService service = new BoostService();
        // A binder that is itself the stub is returned as is, and a null binder gives null.
        assertTrue(IBoostApi.Stub.asInterface(service) == service);
        assertNull(IBoostApi.Stub.asInterface(null));
        Listener listener = new Listener();
        IBoostApi api = IBoostApi.Stub.asInterface(new RemoteBinder(service));

        api.setBoostListener(listener);
        // A null list must stay distinct from an empty one on the far side: the service sees null,
        // and the listener only hears start and finished 0.
        api.startBoost(null);

        assertTrue(service.nullList);
        assertEquals(Arrays.asList("start", "finished 0"), listener.events);
    }
}
