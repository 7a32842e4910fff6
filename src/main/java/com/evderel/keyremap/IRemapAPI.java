/*
 * Defines a binder interface of four calls that take a key code, a string, both, or nothing,
 * usable in the same process or across processes. Stub is the receiving side: onTransact checks
 * the interface token, reads arguments by transaction code and calls the subclass's methods. Proxy
 * is the calling side: it writes the token and arguments in the same order, calls transact and
 * rethrows any remote exception. A static default implementation can stand in when the remote does
 * not handle a call, and Default does nothing.
 */
package com.evderel.keyremap;

import android.os.IBinder;

public interface IRemapAPI extends android.os.IInterface
{
  public void setKey(int originalKeyCode, java.lang.String extraJson) throws android.os.RemoteException;
  public void setShortcut(int originalKeyCode, java.lang.String extraJson) throws android.os.RemoteException;
  public void clear(int originalKeyCode) throws android.os.RemoteException;
  public void clearAll() throws android.os.RemoteException;
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements IRemapAPI
  {
    /**
     * Both ends must use the same value: the proxy writes it as the interface token and
     * enforceInterface on the stub checks it.
     */
    private static final java.lang.String DESCRIPTOR = "com.evderel.keyremap.IRemapAPI";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registers this object under DESCRIPTOR so that asInterface in the same process gets it
      // back directly, with no proxy.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.evderel.keyremap.IRemapAPI interface,
     * generating a proxy if needed.
     */
    public static IRemapAPI asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // This is non-null only when obj is a local Binder that attached this descriptor; a remote
      // binder gives null and is wrapped in a Proxy.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof IRemapAPI))) {
        return ((IRemapAPI)iin);
      }
      return new IRemapAPI.Stub.Proxy(obj);
    }
    public android.os.IBinder asBinder()
    {
      return this;
    }
    /**
     * Returns true for every code listed here. Unknown codes go to Binder.onTransact, which
     * handles the framework's own codes or returns false.
     */
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        // Answers descriptor queries without checking a token.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_setKey:
        {
          // Throws SecurityException if the caller's token differs from the descriptor.
          data.enforceInterface(descriptor);
          int _arg0;
          // Reads must follow the proxy's write order, int then string; swapping them would
          // misread the parcel.
          _arg0 = data.readInt();
          java.lang.String _arg1;
          _arg1 = data.readString();
          this.setKey(_arg0, _arg1);
          // Marks the reply as exception-free so that the proxy's readException returns normally.
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setShortcut:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          java.lang.String _arg1;
          _arg1 = data.readString();
          this.setShortcut(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_clear:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          this.clear(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_clearAll:
        {
          data.enforceInterface(descriptor);
          this.clearAll();
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    /**
     * Used only for remote binders. It holds no state beyond the binder and turns each call into
     * one transact.
     */
    private static class Proxy implements IRemapAPI
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void setKey(int originalKeyCode, java.lang.String extraJson) throws android.os.RemoteException
      {
        // Parcels come from a pool and are returned in the finally block, even when transact or
        // readException throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(originalKeyCode);
          _data.writeString(extraJson);
          // Flag 0 makes this a two-way call, so it blocks until the remote onTransact returns.
          boolean _status = mRemote.transact(Stub.TRANSACTION_setKey, _data, _reply, 0);
          // A false status means the remote did not handle the code, and a registered default
          // implementation then runs locally instead. Without one, readException runs on the reply
          // as usual.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setKey(originalKeyCode, extraJson);
            return;
          }
          // Rethrows an exception the remote wrote into the reply.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setShortcut(int originalKeyCode, java.lang.String extraJson) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(originalKeyCode);
          _data.writeString(extraJson);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setShortcut, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setShortcut(originalKeyCode, extraJson);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void clear(int originalKeyCode) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(originalKeyCode);
          boolean _status = mRemote.transact(Stub.TRANSACTION_clear, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().clear(originalKeyCode);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void clearAll() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_clearAll, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().clearAll();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      /**
       * Shared by every proxy and set at most once, through setDefaultImpl.
       */
      public static com.evderel.keyremap.IRemapAPI sDefaultImpl;
    }
    /**
     * Codes are numbered from FIRST_CALL_TRANSACTION in declaration order. Both sides use these
     * constants, so changing one changes the codes sent between processes.
     */
    static final int TRANSACTION_setKey = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_setShortcut = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_clear = (IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_clearAll = (IBinder.FIRST_CALL_TRANSACTION + 3);
    public static boolean setDefaultImpl(com.evderel.keyremap.IRemapAPI impl)
    {
      // Only the first non-null impl is kept; later calls return false and leave it unchanged.
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static IRemapAPI getDefaultImpl()
    {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  /** Default implementation for IRemapAPI. */
  class Default implements com.evderel.keyremap.IRemapAPI
  {
    /**
     * Every method of Default does nothing and its asBinder returns null, so it can serve as a
     * placeholder or be passed to setDefaultImpl.
     */
    @Override public void setKey(int originalKeyCode, java.lang.String extraJson) throws android.os.RemoteException
    {
    }
    @Override public void setShortcut(int originalKeyCode, java.lang.String extraJson) throws android.os.RemoteException
    {
    }
    @Override public void clear(int originalKeyCode) throws android.os.RemoteException
    {
    }
    @Override public void clearAll() throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
}
