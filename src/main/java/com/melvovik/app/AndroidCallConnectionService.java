/*
 * Hands the Telecom framework a Connection for each incoming or outgoing request, using empty
 * anonymous subclasses that override no callbacks.
 */
package com.melvovik.app;

import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;

public class AndroidCallConnectionService extends ConnectionService {
    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Connection connection = new Connection() {};
        // An incoming connection goes from initializing straight to active, while an outgoing one
        // stops at dialing and is not advanced by this class.
        connection.setInitializing();
        connection.setActive();
        return connection;
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Connection connection = new Connection() {};
        connection.setInitializing();
        connection.setDialing();
        return connection;
    }
}
