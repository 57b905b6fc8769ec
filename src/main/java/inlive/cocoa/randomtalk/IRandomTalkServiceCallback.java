/*
 * Defines a Binder callback interface with four event methods and both ends of its transport. Stub
 * is extended by the receiving object: it registers itself under DESCRIPTOR and unpacks each
 * incoming transaction code into a call on its own method. Proxy wraps a remote IBinder and turns
 * each method call into a one-way transaction carrying the interface token and the arguments.
 * asInterface picks between the local object and a new Proxy. The numbering of transaction codes
 * and the order in which Proxy writes arguments must match what onTransact reads.
 */
package inlive.cocoa.randomtalk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRandomTalkServiceCallback extends IInterface{
	public void onReady() throws RemoteException;
	public void receiveMessage(int sender, String message) throws RemoteException;
	public void resultSendDirectMessage(String message) throws RemoteException;
	// 1:1 Message received.
	public void receiveDirectMessage(String message) throws RemoteException;
	
	public static abstract class Stub extends Binder implements IRandomTalkServiceCallback{
		private static final String DESCRIPTOR = "inlive.cocoa.randomtalk.IRandomTalkServiceCallback";
		
	/**
	 * Codes are offsets from FIRST_CALL_TRANSACTION, and both processes must use the same
	 * numbering, so renumbering or reordering them breaks calls between builds.
	 */
	static final int TRANSACTION_onReady = (IBinder.FIRST_CALL_TRANSACTION + 0);
	static final int TRANSACTION_receiveMessage = (IBinder.FIRST_CALL_TRANSACTION + 1);
	static final int TRANSACTION_resultSendDirectMessage = (IBinder.FIRST_CALL_TRANSACTION + 2);
	static final int TRANSACTION_receiveDirectMessage = (IBinder.FIRST_CALL_TRANSACTION + 3);

	/**
	 * Registering under DESCRIPTOR lets queryLocalInterface in the same process return this
	 * object, so asInterface can skip the Proxy.
	 */
	public Stub(){
	    this.attachInterface(this, DESCRIPTOR);	
	}
	
	/**
	 * Returns null for a null binder, the object itself when it lives in this process so calls are
	 * direct, and otherwise a Proxy that sends transactions.
	 */
	public static IRandomTalkServiceCallback asInterface(IBinder obj)
	{
	   if( (obj == null) ) {
		  return null;	
	   }
	   
	   IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
	   if( (iin!= null) && (iin instanceof IRandomTalkServiceCallback) ){
	   	return ((IRandomTalkServiceCallback)iin);
	   }
	   
	   return new IRandomTalkServiceCallback.Stub.Proxy(obj);
	}
	
	@Override
	public IBinder asBinder() {
	   return this;
	}
	
	
	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
	   throws RemoteException {
	   String str = null;
	   // Every known case checks the interface token first, which makes enforceInterface throw on
	   // a mismatched token. No case writes a reply, because the proxies send one-way calls with a
	   // null reply parcel.
	   switch(code) {
	      default:
		 {
		    return super.onTransact(code, data, reply, flags);		
		 }
	      // Answers the framework's descriptor query with the same string that callers write as
	      // their interface token.
	      case INTERFACE_TRANSACTION:
		 {	
		    reply.writeString(DESCRIPTOR);
		    return true;
		 }
	      case TRANSACTION_onReady:
		 {
		    data.enforceInterface(DESCRIPTOR);
		    this.onReady();
		    return true;
		 }
	      case TRANSACTION_receiveMessage:
		 {
		    data.enforceInterface(DESCRIPTOR);
		    // Reads an int and then a string, in the order Proxy.receiveMessage writes them.
		    int sender = data.readInt();
		    str = data.readString();
		    this.receiveMessage(sender, str);
		    return true;
		 }
	      case TRANSACTION_resultSendDirectMessage:
		   {
		      data.enforceInterface(DESCRIPTOR);
		      String message = data.readString();
		      this.resultSendDirectMessage(message);
		      return true;
		   }
	      case TRANSACTION_receiveDirectMessage:
		   {
		      data.enforceInterface(DESCRIPTOR);
		      String message = data.readString();
		      this.receiveDirectMessage(message);
		      return true;
		   }
		} 

    }
    
	/**
	 * mRemote is the peer binder, and every call is forwarded to it as a transaction.
	 */
	private static class Proxy implements IRandomTalkServiceCallback{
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
	
		@Override
		public void onReady() throws RemoteException {
		    Parcel _data = Parcel.obtain();
		    try {
		    _data.writeInterfaceToken(DESCRIPTOR);
		    // FLAG_ONEWAY makes transact return without waiting for the receiver, so there is no
		    // reply and exceptions thrown by the remote method are not seen here. The finally
		    // block returns the parcel to the pool even if transact throws.
		    mRemote.transact(Stub.TRANSACTION_onReady, _data, null, IBinder.FLAG_ONEWAY);
		    }
		    finally {
		    _data.recycle();
		    }
		}
		
		@Override
		public void receiveMessage(int sender, String message) throws RemoteException {
		    Parcel _data = Parcel.obtain();
		    try {
		    _data.writeInterfaceToken(DESCRIPTOR);
		    _data.writeInt(sender);
		    _data.writeString(message);
		    mRemote.transact(Stub.TRANSACTION_receiveMessage, _data, null, IBinder.FLAG_ONEWAY);
		    }
		    finally {
		    _data.recycle();
		    }
		}
	
		@Override
		public void resultSendDirectMessage(String message)
				throws RemoteException {
		    Parcel _data = Parcel.obtain();
		    try {
		    _data.writeInterfaceToken(DESCRIPTOR);
		    _data.writeString(message);
		    mRemote.transact(Stub.TRANSACTION_resultSendDirectMessage, _data, null, IBinder.FLAG_ONEWAY);
		    }
		    finally {
		    _data.recycle();
		    }
		}
	
		@Override
		public void receiveDirectMessage(String message) throws RemoteException {
		    Parcel _data = Parcel.obtain();
		    try {
		    _data.writeInterfaceToken(DESCRIPTOR);
		    _data.writeString(message);
		    mRemote.transact(Stub.TRANSACTION_receiveDirectMessage, _data, null, IBinder.FLAG_ONEWAY);
		    }
		    finally {
		    _data.recycle();
		    }
		}
	
		}		
	}

}
