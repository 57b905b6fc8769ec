/*
 * Defines the binder contract between client screens and the chat service, and implements both
 * ends of it. A client turns a bound IBinder into this interface with Stub.asInterface, which
 * returns the service object itself when it lives in the same process and otherwise wraps it in a
 * Proxy. Each Proxy method writes the interface token and its arguments into a parcel, sends it
 * under a transaction code and reads the result. On the service side, Stub.onTransact checks the
 * token, reads the arguments in the same order, calls the implementation and writes the reply. The
 * transaction codes and the order of fields in each parcel must match on both sides.
 */
package inlive.cocoa.randomtalk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calls from a client screen to the chat service. Written by hand in the same binder style as
 * IRandomTalkServiceCallback; these calls wait for their reply.
 */
public interface IRandomTalkService extends IInterface{
	/**
	 * Callbacks travel as binders, so the service can call the client back across processes.
	 */
	public void registerCallback(IRandomTalkServiceCallback cb) throws RemoteException;
	public void unregisterCallback(IRandomTalkServiceCallback cb) throws RemoteException;
	public void i_start() throws RemoteException;
	/**
	 * Passes data along with the caller's sender tag; the int that the implementation returns
	 * comes back unchanged.
	 */
	public int i_send(String data, int sender) throws RemoteException;
	public void i_c2dm_registration() throws RemoteException;
	public void i_c2dm_unregistration() throws RemoteException;
	public boolean i_isconnect() throws RemoteException;
	public boolean i_islogin() throws RemoteException;
	public void i_playSound(int index) throws RemoteException;
	public void i_reconnect() throws RemoteException;
	
	public static abstract class Stub extends Binder implements IRandomTalkService{
		private static final String DESCRIPTOR = "inlive.cocoa.randomtalk.IRandomTalkService";
		
	/**
	 * Numbered in declaration order from FIRST_CALL_TRANSACTION; changing one value changes which
	 * method that code reaches on the other side.
	 */
	static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
	static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
	static final int TRANSACTION_i_start = (IBinder.FIRST_CALL_TRANSACTION + 2);
	static final int TRANSACTION_i_send = (IBinder.FIRST_CALL_TRANSACTION + 3);
	static final int TRANSACTION_i_c2dm_registration = (IBinder.FIRST_CALL_TRANSACTION + 4);
	static final int TRANSACTION_i_c2dm_unregistration = (IBinder.FIRST_CALL_TRANSACTION + 5);
	static final int TRANSACTION_i_isconnect = (IBinder.FIRST_CALL_TRANSACTION + 6);
	static final int TRANSACTION_i_islogin = (IBinder.FIRST_CALL_TRANSACTION + 7);
	static final int TRANSACTION_i_playSound = (IBinder.FIRST_CALL_TRANSACTION + 8);
	static final int TRANSACTION_i_reconnect = (IBinder.FIRST_CALL_TRANSACTION + 9);

	public Stub(){
	    // Lets queryLocalInterface find this object, which is how asInterface skips the proxy
	    // inside the same process.
	    this.attachInterface(this, DESCRIPTOR);	
	}
	
	public static IRandomTalkService asInterface(IBinder obj)
	{
	   if( (obj == null) ) {
		  return null;	
	   }
	   // Returns the attached local object only when obj belongs to this process; a binder from
	   // another process gives null here and is wrapped in a Proxy instead.
	   IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
	   if( (iin!= null) && (iin instanceof IRandomTalkService) ){
	   	return ((IRandomTalkService)iin);
	   }
	   
	   return new IRandomTalkService.Stub.Proxy(obj);
	}
	
	@Override
	public IBinder asBinder() {
	   return this;
	}
	
	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
	   throws RemoteException {
	   switch(code) {
	      // Answers the framework's descriptor query with the interface name.
	      case INTERFACE_TRANSACTION:
		    reply.writeString(DESCRIPTOR);
		    return true;
	      case TRANSACTION_registerCallback:
		    // Throws SecurityException when the caller wrote a different interface token, so a
		    // parcel built for another interface is rejected.
		    data.enforceInterface(DESCRIPTOR);
		    this.registerCallback(IRandomTalkServiceCallback.Stub.asInterface(data.readStrongBinder()));
		    // Written before any result, because the Proxy reads this exception header first.
		    reply.writeNoException();
		    return true;
	      case TRANSACTION_unregisterCallback:
		    data.enforceInterface(DESCRIPTOR);
		    this.unregisterCallback(IRandomTalkServiceCallback.Stub.asInterface(data.readStrongBinder()));
		    reply.writeNoException();
		    return true;
	      case TRANSACTION_i_start:
		    data.enforceInterface(DESCRIPTOR);
		    this.i_start();
		    reply.writeNoException();
		    return true;
	      case TRANSACTION_i_send:
		    data.enforceInterface(DESCRIPTOR);
		    // Read as string then int, the same order in which the proxy writes them.
		    String str = data.readString();
		    int sender = data.readInt();
		    int result = this.i_send(str, sender);
		    reply.writeNoException();
		    reply.writeInt(result);
		    return true;
	      case TRANSACTION_i_c2dm_registration:
		    data.enforceInterface(DESCRIPTOR);
		    this.i_c2dm_registration();
		    reply.writeNoException();
		    return true;
	      case TRANSACTION_i_c2dm_unregistration:
		    data.enforceInterface(DESCRIPTOR);
		    this.i_c2dm_unregistration();
		    reply.writeNoException();
		    return true;
	      case TRANSACTION_i_isconnect:
		    data.enforceInterface(DESCRIPTOR);
		    boolean connect = this.i_isconnect();
		    reply.writeNoException();
		    // Booleans cross the binder as ints, 1 for true and 0 for false; the proxy treats any
		    // non-zero value as true.
		    reply.writeInt(connect ? 1 : 0);
		    return true;
	      case TRANSACTION_i_islogin:
		    data.enforceInterface(DESCRIPTOR);
		    boolean login = this.i_islogin();
		    reply.writeNoException();
		    reply.writeInt(login ? 1 : 0);
		    return true;
	      case TRANSACTION_i_playSound:
		    data.enforceInterface(DESCRIPTOR);
		    this.i_playSound(data.readInt());
		    reply.writeNoException();
		    return true;
	      case TRANSACTION_i_reconnect:
		    data.enforceInterface(DESCRIPTOR);
		    this.i_reconnect();
		    reply.writeNoException();
		    return true;
	   }
	   // Codes not listed above go to Binder's default handling.
	   return super.onTransact(code, data, reply, flags);
    }
    
	private static class Proxy implements IRandomTalkService{
		private IBinder mRemote;
		Proxy(IBinder remote) 
		{
		    mRemote = remote;
		}
	
		@Override
		public IBinder asBinder() {
		   return mRemote;
		}
	
		public String getInterfaceDescriptor() {
		   return DESCRIPTOR;
		}
		
		/**
		 * Sends one call and waits for its reply; the returned parcel is positioned after the
		 * exception header, and the caller recycles it.
		 */
		private Parcel call(int code, Parcel _data) throws RemoteException {
		    Parcel _reply = Parcel.obtain();
		    try {
		    // Flags of 0 make this a blocking two-way call.
		    mRemote.transact(code, _data, _reply, 0);
		    // Rethrows on this side any exception that the service reported in the reply header.
		    _reply.readException();
		    }
		    catch (RemoteException e) {
		    // The reply is freed here only on failure; on success the caller owns it and must
		    // recycle it after reading.
		    _reply.recycle();
		    throw e;
		    }
		    finally {
		    // The request parcel is freed whether the call succeeded or failed.
		    _data.recycle();
		    }
		    return _reply;
		}
		
		/**
		 * Every request begins with the interface token that onTransact checks with
		 * enforceInterface.
		 */
		private Parcel start() {
		    Parcel _data = Parcel.obtain();
		    _data.writeInterfaceToken(DESCRIPTOR);
		    return _data;
		}
	
		@Override
		public void registerCallback(IRandomTalkServiceCallback cb) throws RemoteException {
		    Parcel _data = start();
		    // A null callback is sent as a null binder instead of failing on the client side.
		    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
		    call(Stub.TRANSACTION_registerCallback, _data).recycle();
		}
		
		@Override
		public void unregisterCallback(IRandomTalkServiceCallback cb) throws RemoteException {
		    Parcel _data = start();
		    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
		    call(Stub.TRANSACTION_unregisterCallback, _data).recycle();
		}
		
		@Override
		public void i_start() throws RemoteException {
		    call(Stub.TRANSACTION_i_start, start()).recycle();
		}
		
		@Override
		public int i_send(String data, int sender) throws RemoteException {
		    Parcel _data = start();
		    _data.writeString(data);
		    _data.writeInt(sender);
		    Parcel _reply = call(Stub.TRANSACTION_i_send, _data);
		    // The int is read after call() has already consumed the exception header.
		    int result = _reply.readInt();
		    _reply.recycle();
		    return result;
		}
		
		@Override
		public void i_c2dm_registration() throws RemoteException {
		    call(Stub.TRANSACTION_i_c2dm_registration, start()).recycle();
		}
		
		@Override
		public void i_c2dm_unregistration() throws RemoteException {
		    call(Stub.TRANSACTION_i_c2dm_unregistration, start()).recycle();
		}
		
		@Override
		public boolean i_isconnect() throws RemoteException {
		    Parcel _reply = call(Stub.TRANSACTION_i_isconnect, start());
		    boolean result = _reply.readInt() != 0;
		    _reply.recycle();
		    return result;
		}
		
		@Override
		public boolean i_islogin() throws RemoteException {
		    Parcel _reply = call(Stub.TRANSACTION_i_islogin, start());
		    boolean result = _reply.readInt() != 0;
		    _reply.recycle();
		    return result;
		}
		
		@Override
		public void i_playSound(int index) throws RemoteException {
		    Parcel _data = start();
		    _data.writeInt(index);
		    call(Stub.TRANSACTION_i_playSound, _data).recycle();
		}
		
		@Override
		public void i_reconnect() throws RemoteException {
		    call(Stub.TRANSACTION_i_reconnect, start()).recycle();
		}
		}		
	}

}
