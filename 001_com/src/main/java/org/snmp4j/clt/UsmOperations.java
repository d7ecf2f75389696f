package org.snmp4j.clt;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.KeyAgreement;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthenticationProtocol;
import org.snmp4j.security.PrivacyProtocol;
import org.snmp4j.security.SecurityProtocol;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.UsmUserEntry;
import org.snmp4j.security.dh.DHOperations;
import org.snmp4j.security.dh.DHParameters;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.PDUFactory;

/**
 * The class {@link UsmOperations} provides basic services for creating, updating, and deleting
 * USM users on remote SNMPv3 engines.
 *
 */
public class UsmOperations {
    // USM specific error codes:
    public static final int USM_USER_EXISTS = 1;
    public static final int USM_SNMP_ERROR = 2;
    public static final int USM_USER_ACTIVATION = 3;
    public static final int USM_REPORT = 4;
    public static final int USM_USER_NOT_FOUND = 5;
    public static final int USM_ENGINE_ID = 6;
    public static final int USM_CONCURRENT_KEY_CHANGE = 7;
    public static final int USM_KEY_CHANGE_FAILED = 8;
    public static final int USM_SECURITY_PROTOCOL_UNKNOWN = 9;


    public static final int MODE_ALL = 0;
    public static final int MODE_AUTH = 1;
    public static final int MODE_PRIV = 2;

    public static final OID usmNoAuthProtocol = new OID("1.3.6.1.6.3.10.1.1.1");
    public static final OID usmNoPrivProtocol = new OID("1.3.6.1.6.3.10.1.2.1");

    public static final OID usmUserAuthProtocol = new OID("1.3.6.1.6.3.15.1.2.2.1.5");
    public static final OID usmUserPrivProtocol = new OID("1.3.6.1.6.3.15.1.2.2.1.8");

    public static final OID usmSpinLock = new OID("1.3.6.1.6.3.15.1.2.1.0");

    public static final OID usmUserPublic = new OID("1.3.6.1.6.3.15.1.2.2.1.11");
    public static final OID usmUserAuthKeyChange = new OID("1.3.6.1.6.3.15.1.2.2.1.6");
    public static final OID usmUserPrivKeyChange = new OID("1.3.6.1.6.3.15.1.2.2.1.9");

	public static final OID usmUserStatus = new OID("1.3.6.1.6.3.15.1.2.2.1.13");
	public static final OID usmUserCloneFrom = new OID("1.3.6.1.6.3.15.1.2.2.1.4");
	public static final OID usmUserSecurityName = new OID("1.3.6.1.6.3.15.1.2.2.1.3");

	public static final OID usmDHParameters = new OID(new int[]{1,3,6,1,3,101,1,1,1,0});
	public static final OID usmUserDHUserAuthKeyChange = new OID(new int[]{1,3,6,1,3,101,1,1,2,1,1});
	public static final OID usmUserDHUserPrivKeyChange = new OID(new int[]{1,3,6,1,3,101,1,1,2,1,3});

	private UsmOperations() {
	}

	/**
     * Deletes the user given by {@code agentEngineID} and {@code userName}.
     * @param session
     *    the {@link Snmp} session.
     * @param pduFactory
     *    the {@link PDUFactory} implementation.
     * @param agentEngineID
     *    the engine ID.
     * @param userName
     *    the USM user to delete.
     * @throws IOException
     *    if the request cannot be sent or response cannot be received.
     * @throws TimeoutException
     *    if the receiving of a {@link ResponseEvent} times out.
     * @throws UsmException
     *    if the USM handling fails for some other reason.
     */
    public static void deleteUser(Snmp session, Target entity, PDUFactory pduFactory, byte[] agentEngineID, OctetString userName)      throws IOException, TimeoutException, UsmException {
        OID rowIndex = getRowIndex(agentEngineID, userName);

        PDU pdu = pduFactory.createPDU(entity);

        VariableBinding vb = new VariableBinding();
        OID statusOID = new OID(usmUserStatus.getValue());
		statusOID.append(rowIndex);
		vb.setOid(statusOID);
		// Setting the RowStatus column to destroy(6) removes the row from the agent's user table.
		vb.setVariable(new Integer32(6));								// destroy(6)

		pdu.add(vb);
		pdu.setType(PDU.SET);

		ResponseEvent responseEvent = session.send(pdu, entity);

		PDU response;
		if ((response = responseEvent.getResponse()) == null) {
			throw new TimeoutException("Timeout while deleting user '" + userName + "'");
		}
		checkForReport(responseEvent.getResponse());

		if (response.getErrorStatus() != PDU.noError) {
			throw new UsmException("User deletion failed with SNMP error " +
					response.getErrorStatusText(), UsmOperations.USM_SNMP_ERROR,
					response.getErrorStatus());
		}
    }

    /**
     * Creates a new user by cloning an existing user.
     * @param session
     *    the {@link Snmp} session.
     * @param pduFactory
     *    the {@link PDUFactory} implementation.
     * @param cloneFromEngineID
     *     usmUserEngineID to clone authentication and privacy protocol from.
     * @param cloneFromUserName
     *     usmUserName to clone authentication and privacy protocol from
     * @param agentEngineID
     *    the engine ID of the new user.
     * @param userName
     *    the USM user to create.
     * @param createAndGo
     *     if {@code true} the row is created with createAndGo, otherwise it is created
     *     with createAndWait and activated afterwards.
     * @throws IOException
     *    if the request cannot be sent or response cannot be received.
     * @throws TimeoutException
     *    if the receiving of a {@link ResponseEvent} times out.
     * @throws UsmException
     *    if the USM handling fails for some other reason.
     */
    public static void createUser(Snmp session, Target entity, PDUFactory pduFactory, byte[] cloneFromEngineID, OctetString cloneFromUserName,
                                  byte[] agentEngineID, OctetString userName, boolean createAndGo) throws IOException, TimeoutException, UsmException {
        // 1. Does user exist?
        OID rowIndex = getRowIndex(agentEngineID, userName);

        PDU pdu = pduFactory.createPDU(entity);

        VariableBinding vb = new VariableBinding();
		OID statusOID = new OID(usmUserStatus.getValue());
		statusOID.append(rowIndex);
		vb.setOid(statusOID);

		pdu.add(vb);
		pdu.setType(PDU.GET);

		ResponseEvent responseEvent = session.send(pdu, entity);
		PDU response;
		if ((response = responseEvent.getResponse()) == null) {
			throw new TimeoutException("Timeout on getting user status: " + vb.getOid());
		}

		checkForReport(response);

		// A GET without error and a non-exception value means the row is already present;
		// noSuchInstance or an error status is taken as "user absent".
		if ((response.getErrorStatus() == PDU.noError) &&
				!response.get(0).isException()) {
			throw new UsmException("User exists", UsmOperations.USM_USER_EXISTS);
		}

		// 2. Clone agent's usmUserStatusEntry(clone from) into agentEngineID/userName(create agent side)

		// Clone:
		pdu = pduFactory.createPDU(entity);
        // The status and cloneFrom columns go in one SET so the agent creates the row and copies
        // protocols and keys from the clone source together.
        VariableBinding[] cloneVBs = new VariableBinding[2];
        cloneVBs[0] = new VariableBinding();

		// cloneFrom user:
		cloneVBs[1] = new VariableBinding();
        statusOID = new OID(usmUserCloneFrom.getValue());
		statusOID.append(rowIndex);
		cloneVBs[1].setOid(statusOID);

		OID cloneFromOID = getRowIndex(cloneFromEngineID, cloneFromUserName);
        statusOID = new OID(usmUserSecurityName.getValue());
		statusOID.append(cloneFromOID);
		// usmUserCloneFrom takes a row pointer: the usmUserSecurityName column OID of the source
		// row, not the source row index alone.
		cloneVBs[1].setVariable(statusOID);

        statusOID = new OID(usmUserStatus.getValue());
		statusOID.append(rowIndex);
		cloneVBs[0].setOid(statusOID);

        if (createAndGo) {
            cloneVBs[0].setVariable(new Integer32(4)); // createAndGo(4)
        } else {
            cloneVBs[0].setVariable(new Integer32(5)); // createAndWait(5)
        }


		pdu.addAll(cloneVBs);

		pdu.setType(PDU.SET);

		responseEvent = session.send(pdu, entity);

		if ((response = responseEvent.getResponse()) == null) {
			throw new TimeoutException("Timeout on creating new user");
		}

		if (response.getErrorStatus() != PDU.noError) {
			throw new UsmException("Creating new row failed with error status: " +
					response.getErrorStatusText(), UsmOperations.USM_SNMP_ERROR,
					response.getErrorStatus());
		}

		// With createAndGo the row is already active after the SET, so no activation step follows.
		if (createAndGo) {
            return;
        }
        // 3. Finally activate the new user

		// VariableBinding vb populated above with statusOID on new row...

        pdu = pduFactory.createPDU(entity);
		// statusOID still addresses the new row's usmUserStatus column, set just before the
		// createAndGo/createAndWait choice.
		vb.setOid(statusOID);
		vb.setVariable(new Integer32(1));							// active(1)

		pdu.add(vb);
		pdu.setType(PDU.SET);

		responseEvent = session.send(pdu, entity);

		if ((response = responseEvent.getResponse()) == null) {
			throw new TimeoutException("Timeout on activating new user");
		}

		if (response.getErrorStatus() != PDU.noError) {
			throw new UsmException("Activating new row failed: " +
					response.getErrorStatusText(), UsmOperations.USM_USER_ACTIVATION,
					response.getErrorStatus());
		}
    }

    /**
     * Gets the authentication and privacy protocol OIDs for the user {@code userName}.
     * @param session
     *    the {@link Snmp} session.
     * @param pduFactory
     *    the {@link PDUFactory} implementation.
     * @param agentEngineID
     *    the engine ID to which the requests are send.
     * @param userName
     *    the username for which to retrieve the authentication and privacy protocol OIDs.
     * @return
     *    an array with two elements. The first element is the authentication
     *    protocols {@link OID} and the second element the privacy protocol {@link OID}.
     *    If no such user exists, an {@link UsmException} is thrown with error code
     *    {@link UsmOperations#USM_USER_NOT_FOUND}.
     * @throws IOException
     *    if still IO errors occur after retransmissions.
     * @throws TimeoutException
     *    if the request times out.
     * @throws UsmException
     *    if the USM handling fails for some other reason.
     */
    public static OID[] getAuthPrivProtocols(Snmp session, Target entity, PDUFactory pduFactory, byte[] agentEngineID, OctetString userName)
            throws IOException, TimeoutException, UsmException {

        OID rowIndex = getRowIndex(agentEngineID, userName);

        PDU pdu = pduFactory.createPDU(entity);
        VariableBinding[] vbs = new VariableBinding[2];

        // 1. get current usmUserAuthProtocol and usmUserPrivProtocol
        OID authOID = new OID(usmUserAuthProtocol.getValue());
        authOID.append(rowIndex);
        vbs[0] = new VariableBinding(authOID);
        OID privOID = new OID(usmUserPrivProtocol.getValue());
        privOID.append(rowIndex);
        vbs[1] = new VariableBinding(privOID);

        pdu.addAll(vbs);
		ResponseEvent responseEvent = session.get(pdu, entity);
        PDU response = responseEvent.getResponse();
        checkForReport(response);
        if (response.getErrorStatus() != PDU.noError) {
            throw new UsmException(response.getErrorStatusText(), UsmOperations.USM_SNMP_ERROR, response.getErrorStatus());
        }
        // Fewer than two bindings or non-OID syntax (such as noSuchInstance) is treated as an
        // unknown user.
        if ((response.size() < 2) ||
			(response.get(0).getSyntax() != SMIConstants.SYNTAX_OBJECT_IDENTIFIER) ||
            	(response.get(1).getSyntax() != SMIConstants.SYNTAX_OBJECT_IDENTIFIER)) {
			throw new UsmException("User cannot be found or agent returns invalid response about " +
				"authentication and privacy keys for user '" + userName + "' and engine ID '" +
				new OctetString(agentEngineID).toHexString() + "'",
				UsmOperations.USM_USER_NOT_FOUND);
        } else {
            OID[] protocols = new OID[2];
            protocols[0] = (OID)response.get(0).getVariable();
            protocols[1] = (OID)response.get(1).getVariable();
			return protocols;
        }
    }

    /**
     * Changes the passphrases of the user given by {@code userName} on a remote SNMPv3 engine.
     * @param entity
     *    the {@link Target} holding all information to send PDUs.
     * @param pduFactory
     *    the {@link PDUFactory} implementation.
     * @param agentEngineID
     *    the engine ID to which the requests are send.
     * @param userName
     *    the username for which the passphrases shall be changed.
     * @param current
     *    the current password for this USM user.
     * @param newPassphrase
     *    the new password for this user.
     * @param mode
     *    the mode of password change. Valid values are: {@link UsmOperations#MODE_ALL},
     *    {@link UsmOperations#MODE_AUTH} and {@link UsmOperations#MODE_PRIV}.
     * @param keyChangeMethod
     *    the key change method to use.
     * @throws IOException
     *    if still IO errors occur after retransmissions.
     * @throws TimeoutException
     *    if the request times out.
     * @throws UsmException
     *    if the USM handling fails for some other reason.
     */
    public static void modifyUser(Snmp session, Target entity, PDUFactory pduFactory,
                                  byte[] agentEngineID,
                                  OctetString userName,
                                  OctetString current, OctetString newPassphrase,
                                  int mode, KeyChangeMethod keyChangeMethod) throws IOException, TimeoutException, UsmException {

        OID rowIndex = getRowIndex(agentEngineID, userName);

        //
        // Update auth key
        //
        boolean authKeyChanged = false;
		Random random = new Random();
		// Up to 10 attempts for the non Diffie-Hellman auth change; each failure from a concurrent
		// spin-lock change backs off 0 to 999 ms at random so competing managers do not collide
		// again.
		int keyChangeTries = 10;

        // Also confirms the user exists; throws USM_USER_NOT_FOUND when the agent does not return
        // two OIDs.
        OID[] authPrivProtocols = getAuthPrivProtocols(session, entity, pduFactory, agentEngineID, userName);

		if ((authPrivProtocols == null) || (authPrivProtocols.length < 2)) {
			throw new UsmException("Could not find user: " + userName,
				UsmOperations.USM_USER_NOT_FOUND);
		}

		if ((mode == MODE_ALL) || (mode == MODE_AUTH)) {
			while (!authKeyChanged && (keyChangeTries > 0)) {
				keyChangeTries--;
				if (keyChangeMethod == KeyChangeMethod.usmDiffieHellman) {
					authKeyChanged =
							diffieHellmannKeyChange(session, entity, pduFactory, agentEngineID, userName,
							UsmOperations.usmUserDHUserAuthKeyChange, authPrivProtocols[0], rowIndex, newPassphrase);
					// The Diffie-Hellman change is tried only once; the loop ends whatever the
					// result.
					keyChangeTries = 0;
					// must change user immediately.
					UsmUserEntry userEntry;
					// Once the agent holds the new auth key, the local USM entry is replaced at
					// once so later requests in this session authenticate with the new passphrase
					// while keeping the old privacy passphrase.
					if (authKeyChanged &&
					(userEntry = session.getUSM().getUser(new OctetString(agentEngineID), userName)) != null) {
						session.getUSM().addUser(userEntry.getUserName(), new OctetString(agentEngineID),
								new UsmUser(userEntry.getUserName(), authPrivProtocols[0],
										newPassphrase, authPrivProtocols[1], userEntry.getUsmUser().getPrivacyPassphrase()));
					}
				}
				else {
					authKeyChanged =
							setAuthentication(session, entity, pduFactory, agentEngineID, userName,
							UsmOperations.usmUserAuthKeyChange, authPrivProtocols[0], rowIndex, current, newPassphrase);
					if (!authKeyChanged) {
						// wait 0ms to 999ms
						try {
							Thread.sleep(random.nextInt(1000));
						} catch (InterruptedException ex) {

						}
					}
					if (!authKeyChanged && (keyChangeTries <= 0)) {
						throw new UsmException("Failed to set authentication after "+
								10+" tries", USM_KEY_CHANGE_FAILED);
					}
					// must change user immediately.
					UsmUserEntry userEntry;
					// Same as above: the local user must switch to the new auth passphrase before
					// the privacy change below, which is sent with the new credentials.
					if (authKeyChanged &&
							(userEntry = session.getUSM().getUser(new OctetString(agentEngineID), userName)) != null) {
						session.getUSM().addUser(userEntry.getUserName(), new OctetString(agentEngineID),
								new UsmUser(userEntry.getUserName(), authPrivProtocols[0],
										newPassphrase, authPrivProtocols[1], userEntry.getUsmUser().getPrivacyPassphrase()));
					}
				}
			}
    	}

		//
        // Update priv key
        //
        if ((mode == MODE_ALL) || (mode == MODE_PRIV)) {
            boolean privKeyChanged = false;
            // This loop has no attempt limit; it repeats while setPrivacy returns false
            // (inconsistentValue), with a random 0 to 999 ms pause between tries.
            while (!privKeyChanged) {
                privKeyChanged =
                        setPrivacy(session, entity,
										pduFactory, agentEngineID, userName,
										keyChangeMethod == KeyChangeMethod.usmDiffieHellman ?
												usmUserDHUserPrivKeyChange : usmUserPrivKeyChange, authPrivProtocols[0], authPrivProtocols[1],
										rowIndex, current, newPassphrase);
				if (!privKeyChanged) {
					// wait 0ms to 999ms
					try {
						Thread.sleep(random.nextInt(1000));
					} catch (InterruptedException ex) {

					}
				}
            }
        }
    }

    /**
     * Builds the row index for the user given by userName on the given engine ID.
     * @param engineID
     *    the engine ID of the SNMP entity on which the user table exists.
     * @param userName
     *    the name of the user.
     * @return
     *    the {@link OID} with the row index for the given engine ID/user name.
     */
    public static OID getRowIndex(byte[] engineID, OctetString userName) {
        OID index = new OID();
        // The index is length-prefixed per RFC 3414 row indexing: engine ID bytes 80 00 01 and
        // user "ab" give 3.128.0.1.2.97.98; the 0xFF mask keeps bytes 128 and above positive.
        index.append(engineID.length);
        for (int i = 0; i < engineID.length; i++) {
            index.append(engineID[i] & 0xFF);
        }
		index.append(userName.length());
        for (int i = 0; i < userName.length(); i++) {
            index.append(userName.get(i) & 0xFF);
        }
        return index;
    }

    /**
     * Checks a response PDU for a timeout or a REPORT PDU and throws an exception in either case.
     */
    public static void checkForReport(PDU pdu) throws TimeoutException, UsmException {
        if (pdu == null) {
            // No response received; timeout
            throw new TimeoutException("Timeout occurred.");
        }
        if (pdu.getType() == PDU.REPORT) {
            // send current problem:
            String firstVarBind = "";
            if (pdu.size() > 0) {
                firstVarBind =
                        pdu.get(0).getOid().toString() + " = " +
                                pdu.get(0).getVariable().toString();
            }
            throw new UsmException("SNMPv3 report: " + firstVarBind, UsmOperations.USM_REPORT, pdu);
        }
    }

    public static boolean setAuthentication(Snmp session, Target entity, PDUFactory pduFactory, byte[] agentEngineID, OctetString userName,
                                                 OID authKeyChange, OID authProtocol, OID rowIndex, OctetString current, OctetString newPassphrase) throws IOException, TimeoutException, UsmException {
        if ((entity == null) || (agentEngineID == null)) {
            throw new UsmException("Cannot determine SNMP engine ID", UsmOperations.USM_ENGINE_ID);
        }
        if (rowIndex == null) {
            rowIndex = getRowIndex(agentEngineID, userName);
        }

		// A null auth protocol means the user is switched to usmNoAuthProtocol instead of changing
		// a key.
		if (authProtocol == null) {
            PDU pdu = pduFactory.createPDU(entity);
            pdu.setType(PDU.SET);
            VariableBinding vb = new VariableBinding();
            OID authOID = new OID(usmUserAuthProtocol.getValue());
            authOID.append(rowIndex);
            vb.setOid(authOID);
            vb.setVariable(usmNoAuthProtocol);
            pdu.add(vb);
			ResponseEvent responseEvent = session.send(pdu, entity);
            PDU response = responseEvent.getResponse();
            checkForReport(response);
            if (response.getErrorStatus() != PDU.noError) {
                throw new UsmException("Cannot set authentication protocol to 'no authentication': " +
                        response.getErrorStatusText(),
                        UsmOperations.USM_SNMP_ERROR,
                        response.getErrorStatus());
            }
            return true;
        }

		// 1. get current usmSpinLock value to object lock value and usmUserPublic to known public value

        PDU pdu = pduFactory.createPDU(entity);
        VariableBinding[] vbs = new VariableBinding[2];
        vbs[0] = new VariableBinding();
        vbs[1] = new VariableBinding();
        vbs[0].setOid(usmSpinLock);

        OID publicOID = new OID(usmUserPublic.getValue());
        publicOID.append(rowIndex);
        vbs[1].setOid(publicOID);
        pdu.addAll(vbs);
        pdu.setType(PDU.GET);

		ResponseEvent responseEvent = session.send(pdu, entity);

        PDU response = responseEvent.getResponse();
        checkForReport(response);
        if ((response.getErrorStatus() != PDU.noError) ||
                (response.size() != 2)) {
            throw new UsmException("Cannot get usmSpinLock value: " +
						response.getErrorStatusText()
					, USM_SNMP_ERROR, response.getErrorStatus());
        }
        Variable spinLock = response.get(0).getVariable();
        Variable publicVar = response.get(1).getVariable();
        // A negative syntax on usmSpinLock marks an exception value such as noSuchObject.
        if ((publicVar.getSyntax() != SMIConstants.SYNTAX_OCTET_STRING) ||
                (spinLock.getSyntax() < 0)) {
			throw new UsmException("Set authentication failed: " +
					"usmSpinLock.0 or usmUserPublic." + rowIndex.toString() + " does not exists.",
					UsmOperations.USM_USER_NOT_FOUND);
        }

        OctetString usmPublic = (OctetString)publicVar;
        byte[] newPublic = new byte[8];
		// The delta length equals the digest length of the user's auth protocol.
		AuthenticationProtocol authenticationProtocol = SecurityProtocols.getInstance().getAuthenticationProtocol(authProtocol);

		OctetString changeKey = buildAuthKeyChange(agentEngineID, agentEngineID, authenticationProtocol,
				current, newPassphrase, usmPublic, newPublic, authenticationProtocol.getDigestLength());

		// 2. set new password (authKey)

        pdu = pduFactory.createPDU(entity);
        vbs = new VariableBinding[3];
        for (int i=0; i<3; i++) {
            vbs[i] = new VariableBinding();
        }
        // usmSpinLock is sent back with the value just read, so the agent accepts the key change
        // only if nobody else changed the lock since the GET.
        vbs[0].setOid(usmSpinLock);
        vbs[0].setVariable(spinLock);
        OID changeOID = new OID(authKeyChange.getValue());
        changeOID.append(rowIndex);
        vbs[1].setOid(changeOID);
        vbs[1].setVariable(changeKey);
        // Setting usmUserPublic in the same SET gives a marker that can be read back to tell
        // whether this particular SET took effect.
        vbs[2].setOid(publicOID);
		vbs[2].setVariable(new OctetString(newPublic));
		pdu.addAll(vbs);

		pdu.setType(PDU.SET);

		responseEvent = session.send(pdu, entity);
        // A null response means the SET may or may not have reached the agent, so the new
        // usmUserPublic value is read back: if it equals newPublic, this SET was applied;
        // otherwise another manager changed the row in between.
        response = responseEvent.getResponse();
        if (response == null) {
            // read new usmPublic value to check if SET was successful:
            pdu = pduFactory.createPDU(entity);
            vbs[2].setVariable(new Null());
            pdu.add(vbs[2]);
            pdu.setType(PDU.GET);

			responseEvent = session.send(pdu, entity);
            response = responseEvent.getResponse();
            if (response == null) {
                throw new TimeoutException("Timeout on getting usmPublic." +
                        rowIndex.toString() +
                        " after failed key change!");
            }
            if (response.getErrorStatus() != PDU.noError) {
				throw new UsmException("Cannot get usmPublic." +
                        rowIndex.toString() + " after failed key change: " +
                        response.getErrorStatusText(), UsmOperations.USM_SNMP_ERROR, response.getErrorStatus());
			}
			OctetString newUsmPublic = (OctetString)response.get(0).getVariable();
			if (!Arrays.equals(newPublic, newUsmPublic.getValue())) {
				throw new UsmException("Key change failed, may be due to a simultaneous key update by another manager!",
					UsmOperations.USM_CONCURRENT_KEY_CHANGE);
			}
			// otherwise SET succeeded
		}
		else if (response.getErrorStatus() == PDU.inconsistentValue) {
			return false;
		}
		else if (response.getErrorStatus() != SnmpConstants.SNMP_ERROR_SUCCESS) {
            throw new UsmException("Setting new authentication password failed: " +
                    response.getErrorStatusText(), UsmOperations.USM_SNMP_ERROR, response.getErrorStatus());
		}
		return true;
	}

	/**
	 * Builds the value for the usmUserAuthKeyChange variable.
	 * @param newEngineID
	 *    the usm engine ID to which the new password will be used.
	 * @param oldEngineID
	 *    the usm engine ID in which the old password is used.
	 * @param authProtocol
	 *    the authentication used for computing the key from the password.
	 * @param oldPassphrase
	 *    the old password.
	 * @param newPassphrase
	 *    the new password.
	 * @param oldPublic
	 *    the public part of the old key as read from the usmUserPublic variable.
	 * @param newPublic
	 *    a byte array that will hold the public part of the new key. The array must be
	 *    of length 8.
	 * @param keyLen
	 *    the key length, also the length of the key change value.
	 * @return
	 *    the content for the usmUserAuthKeyChange variable.
	 */
	private static OctetString buildAuthKeyChange(byte[] newEngineID, byte[] oldEngineID,
												  AuthenticationProtocol authProtocol,
												  OctetString oldPassphrase, OctetString newPassphrase,
												  OctetString oldPublic, byte[] newPublic,
												  int keyLen) {

		byte[] randomBytes = new byte[keyLen];
		Random random = new SecureRandom();
		random.nextBytes(randomBytes);

		byte[] newAuthKey = authProtocol.passwordToKey(newPassphrase, newEngineID);
		byte[] oldAuthKey = authProtocol.passwordToKey(oldPassphrase, oldEngineID);

		// passwordToKey can produce more bytes than the digest length (keyLen); only the first
		// keyLen bytes are used, so old and new keys have equal length for changeDelta.
		if (oldAuthKey.length > keyLen) {
			oldAuthKey = truncateKey(keyLen, oldAuthKey);
		}
		if (newAuthKey.length > keyLen) {
			newAuthKey = truncateKey(keyLen, newAuthKey);
		}

		byte[] deltaBytes = authProtocol.changeDelta(oldAuthKey, newAuthKey, randomBytes);

		// NOTE: it is highly unlikely that the pseudo random can be repeated always. If that
		// is the case, replace this code here with another implementation.
		Random r = new Random();
		// newPublic must differ from the current usmUserPublic, otherwise reading it back after a
		// lost response could not tell whether this SET was applied.
		do {
			r.nextBytes(newPublic);
		} while (Arrays.equals(newPublic, oldPublic.getValue()));

		return new OctetString(deltaBytes);
	}

	private static OctetString buildPrivKeyChange(byte[] newEngineID, byte[] oldEngineID,
												  AuthenticationProtocol authProtocol,
												  PrivacyProtocol privProtocol,
												  OctetString oldPassphrase, OctetString newPassphrase,
												  OctetString oldPublic, byte[] newPublic,
												  int keyLen) {

		byte[] randomBytes = new byte[keyLen];
		Random random = new SecureRandom();
		random.nextBytes(randomBytes);

		byte[] newPrivKey = SecurityProtocols.getInstance().passwordToKey(privProtocol.getID(), authProtocol.getID(), newPassphrase, newEngineID);
		byte[] oldPrivKey = SecurityProtocols.getInstance().passwordToKey(privProtocol.getID(), authProtocol.getID(), oldPassphrase, oldEngineID);

		// Privacy keys longer than the protocol's maximum key length are cut to keyLen so the
		// delta matches the length the agent expects.
		if (oldPrivKey.length > keyLen) {
			oldPrivKey = truncateKey(keyLen, oldPrivKey);
		}
		if (newPrivKey.length > keyLen) {
			newPrivKey = truncateKey(keyLen, newPrivKey);
		}

		// The delta is computed by the auth protocol's changeDelta, as for the auth key change.
		byte[] deltaBytes = authProtocol.changeDelta(oldPrivKey, newPrivKey, randomBytes);

		// NOTE: it is highly unlikely that the pseudo random can be repeated always. If that
		// is the case, replace this code here with another implementation.
		Random r = new Random();
		// newPublic must differ from the current usmUserPublic, otherwise reading it back after a
		// lost response could not tell whether this SET was applied.
		do {
			r.nextBytes(newPublic);
		} while (Arrays.equals(newPublic, oldPublic.getValue()));

		return new OctetString(deltaBytes);
	}

	/**
	 * Precondition: oldAuthKey holds at least keyLen bytes; callers only call this when it is
	 * longer.
	 */
	private static byte[] truncateKey(int keyLen, byte[] oldAuthKey) {
		byte[] newKey = new byte[keyLen];
		System.arraycopy(oldAuthKey, 0, newKey, 0, keyLen);
		return newKey;
	}

	public static boolean setPrivacy(Snmp session, Target entity,
				   PDUFactory pduFactory, byte[] agentEngineID, OctetString userName,
				   OID privKeyChange, OID authProtocol, OID privProtocol,
				   OID rowIndex,
				   OctetString current, OctetString newPassphrase) throws IOException, TimeoutException, UsmException {
        if ((entity == null) || (agentEngineID == null)) {
            throw new UsmException("Cannot determine SNMP engine ID", UsmOperations.USM_ENGINE_ID);
        }
        if (rowIndex == null) {
	        rowIndex = getRowIndex(agentEngineID, userName);
        }

		// A null privacy protocol switches the user to usmNoPrivProtocol instead of changing a
		// key.
		if (privProtocol == null) {
            PDU pdu = pduFactory.createPDU(entity);
            pdu.setType(PDU.SET);
            VariableBinding vb = new VariableBinding();
            OID privOID = new OID(usmUserPrivProtocol.getValue());
            privOID.append(rowIndex);
            vb.setOid(privOID);
            vb.setVariable(usmNoPrivProtocol);
            pdu.add(vb);

			ResponseEvent responseEvent = session.send(pdu, entity);
            PDU response = responseEvent.getResponse();

            if (response.getErrorStatus() != PDU.noError) {
                throw new UsmException("Cannot set privacy protocol to 'no privacy': " + response.getErrorStatusText(),
                        UsmOperations.USM_SNMP_ERROR,
                        response.getErrorStatus());
            }
            return true;
        }
        // 0. get current usmSpinLock value to object lock value and usmUserPublic to known public value

        PDU pdu = pduFactory.createPDU(entity);
        VariableBinding[] vbs = new VariableBinding[2];
        vbs[0] = new VariableBinding();
        vbs[0].setOid(usmSpinLock);

        OID publicOID = new OID(usmUserPublic.getValue());
        publicOID.append(rowIndex);
        vbs[1] = new VariableBinding();
        vbs[1].setOid(publicOID);
        pdu.addAll(vbs);
        pdu.setType(PDU.GET);

		ResponseEvent responseEvent = session.send(pdu, entity);
        PDU response = responseEvent.getResponse();
        if ((response.getErrorStatus() != PDU.noError) ||
                (response.size() != 2)) {
            if (response.getType() == PDU.REPORT) {
                throw new UsmException("Cannot get usmSpinLock value - received REPORT PDU instead: " + response,
                        UsmOperations.USM_REPORT,
                        response);
            }
            throw new UsmException("Cannot get usmSpinLock value: " +
                    response.getErrorStatusText(), UsmOperations.USM_SNMP_ERROR, response.getErrorStatus());
        }
        Variable spinLock = response.get(0).getVariable();
        Variable publicVar = response.get(1).getVariable();
        if ((publicVar.getSyntax() != SMIConstants.SYNTAX_OCTET_STRING) ||
                (spinLock.getSyntax() < 0)) {
            throw new UsmException("Set privacy failed: " +
                        "usmSpinLock.0 or usmUserPublic." + rowIndex.toString() + " do not exist.",
                    UsmOperations.USM_USER_NOT_FOUND);
        }

        OctetString usmPublic = (OctetString)publicVar;
        byte[] newPublic = new byte[8];
		AuthenticationProtocol authenticationProtocol = SecurityProtocols.getInstance().getAuthenticationProtocol(authProtocol);
		PrivacyProtocol privacyProtocol = SecurityProtocols.getInstance().getPrivacyProtocol(privProtocol);

		// The key length here is the privacy protocol's maximum key length, and the key is
		// localised using both auth and privacy protocol IDs.
		OctetString changeKey = buildPrivKeyChange(agentEngineID, agentEngineID, authenticationProtocol, privacyProtocol,     		current,
				newPassphrase, usmPublic, newPublic, privacyProtocol.getMaxKeyLength());

		// 2. set new password (privKey)

        pdu = pduFactory.createPDU(entity);
        vbs = new VariableBinding[3];
        vbs[0] = new VariableBinding();
        vbs[0].setOid(usmSpinLock);
        vbs[0].setVariable(spinLock);
        OID changeOID = new OID(privKeyChange.getValue());
        changeOID.append(rowIndex);
        vbs[1] = new VariableBinding();
        vbs[1].setOid(changeOID);
        vbs[1].setVariable(changeKey);
        vbs[2] = new VariableBinding();
        vbs[2].setOid(publicOID);
        vbs[2].setVariable(new OctetString(newPublic));
        pdu.addAll(vbs);

        pdu.setType(PDU.SET);

        responseEvent = session.send(pdu, entity);
        response = responseEvent.getResponse();
        if (response == null) {
            // read new usmPublic value to check if SET was successful:
            pdu = pduFactory.createPDU(entity);
            vbs[2].setVariable(new Null());
            pdu.add(vbs[2]);
            pdu.setType(PDU.GET);

			responseEvent = session.send(pdu, entity);
            response = responseEvent.getResponse();
            if (response == null) {
                throw new TimeoutException("Timeout on getting usmPublic." +
                        rowIndex.toString() +
                        " after failed privacy key change");
            }
            if (response.getErrorStatus() != PDU.noError) {
                throw new UsmException("Cannot get usmPublic." +
                        rowIndex.toString() + " after failed privacy key change: " +
                        response.getErrorStatusText(), UsmOperations.USM_SNMP_ERROR, response.getErrorStatus());
            }
            OctetString newUsmPublic = (OctetString)response.get(0).getVariable();
            // A read-back value other than newPublic means this SET did not take effect.
            if (!Arrays.equals(newPublic, newUsmPublic.getValue())) {
                throw new UsmException("Privacy key change failed. May be due to a simultaneous key update by another manager!",
                        UsmOperations.USM_KEY_CHANGE_FAILED);
            }
			// otherwise SET succeeded
            return true;
        }
		else if (response.getErrorStatus() == PDU.inconsistentValue) {
			return false;
		}
		else if (response.getErrorStatus() != SnmpConstants.SNMP_ERROR_SUCCESS) {
            throw new UsmException("Setting new privacy password failed: " +
                    response.getErrorStatusText(), UsmOperations.USM_SNMP_ERROR, response.getErrorStatus());
		}
		return true;
	}

	public static DHParameters getDHParameters(Snmp session, Target entity, PDUFactory pduFactory)
		throws IOException, UsmException {
		PDU pdu = pduFactory.createPDU(entity);
		VariableBinding[] vbs = new VariableBinding[1];
		vbs[0] = new VariableBinding();
		vbs[0].setOid(usmDHParameters);
		pdu.addAll(vbs);
		pdu.setType(PDU.GET);

		ResponseEvent responseEvent = session.send(pdu, entity);
		PDU response = responseEvent.getResponse();

		if ((response.getErrorStatus() != PDU.noError) ||
				(response.size() != 1)) {
			if (response.getType() == PDU.REPORT) {
				throw new UsmException("Cannot get usmDHParameters value - received REPORT PDU instead: " + response,
						UsmOperations.USM_REPORT,
						response);
			}
			throw new UsmException("Cannot get usmDHParameters: " +
					response.getErrorStatusText(), UsmOperations.USM_SNMP_ERROR, response.getErrorStatus());
		}

		Variable dhParameters = response.get(0).getVariable();
		// The parameters come BER encoded in one OctetString.
		return DHParameters.getDHParametersFromBER((OctetString)dhParameters);
	}

	/**
	 * Performs a key change using the Diffie-Hellmann key exchange. The new key is not stored in the
	 * local USM; it is returned in {@code privKey}.
	 * @param rowIndex the row index for the user. If null, this will be generated using the agentEngineID and userName.
	 * @param privKey a OctetString to receive the new private key. The new key computed is LOST, if you do not get this
	 *                parameter back.
	 * @return true on success, false if the agent reports an inconsistent value or the key agreement fails.
	 */
	public static boolean diffieHellmannKeyChange(Snmp session, Target entity, PDUFactory pduFactory,
											   byte[] agentEngineID, OctetString userName,
											   OID privKeyChange, OID privProtocol,
											   OID rowIndex, OctetString privKey)
			throws IOException, TimeoutException, UsmException {
		if ((entity == null) || (agentEngineID == null)) {
            throw new UsmException("Cannot determine SNMP engine ID", UsmOperations.USM_ENGINE_ID);
        }
		if (rowIndex == null) {
            rowIndex = getRowIndex(agentEngineID, userName);
        }

		// For the no-auth or no-privacy protocol OID a plain protocol SET is sent and no
		// Diffie-Hellman exchange takes place.
		if ((UsmOperations.usmNoPrivProtocol.equals(privProtocol) ||
				UsmOperations.usmNoAuthProtocol.equals(privProtocol))) {
			PDU pdu = pduFactory.createPDU(entity);
			pdu.setType(PDU.SET);
			VariableBinding vb = new VariableBinding();
			OID privKeyChangeOID = new OID(privProtocol);
			privKeyChangeOID.append(rowIndex);
			vb.setOid(privKeyChangeOID);
			vb.setVariable(privProtocol);
			ResponseEvent response = session.send(pdu, entity);
			PDU responsePDU;
			if ((responsePDU = response.getResponse()).getErrorStatus() != PDU.noError) {
				throw new UsmException("Cannot set security protocol '" + privProtocol + "': " +
					responsePDU.getErrorStatusText(), UsmOperations.USM_SNMP_ERROR, responsePDU.getErrorStatus());
			}
			return true;
		}

		// The protocol's maximum key length sets the length of the derived key at the end.
		SecurityProtocol securityProtocol = SecurityProtocols.getInstance().getSecurityProtocol(privProtocol);
		if (securityProtocol == null) {
			throw new UsmException("Given security protocol " + privProtocol + " is unknown",
					UsmOperations.USM_SECURITY_PROTOCOL_UNKNOWN);
		}
		// Create PDU to request peer dh parameter and current peer public value
		PDU pdu = pduFactory.createPDU(entity);
		VariableBinding[] vbs = new VariableBinding[2];
		vbs[0] = new VariableBinding();
		vbs[0].setOid(usmDHParameters);
		// The remote public value
		OID publicOID = new OID(privKeyChange);
		publicOID.append(rowIndex);
		vbs[1] = new VariableBinding();
		vbs[1].setOid(publicOID);
		pdu.addAll(vbs);
		pdu.setType(PDU.GET);

		////////////////////////////////////////////
		// Request peer Diffie Hellman parameters //
		////////////////////////////////////////////
		ResponseEvent responseEvent = session.send(pdu, entity);
		PDU response = responseEvent.getResponse();
		if ((response.getErrorStatus() != PDU.noError) ||
				(response.size() != 2)) {
			if (response.getType() == PDU.REPORT) {
				throw new UsmException("Cannot get usmDHParameters value - received REPORT PDU instead: " + response,
						UsmOperations.USM_REPORT,
						response);
			}
			throw new UsmException("Cannot get usmDHParameters and usmUserDHUserPrivKeyChange public value: " +
					response.getErrorStatusText(), UsmOperations.USM_SNMP_ERROR, response.getErrorStatus());
		}
		Variable dhParameters = response.get(0).getVariable();
		Variable peerPublicValueVariable = response.get(1).getVariable();
		if ((peerPublicValueVariable.getSyntax() != SMIConstants.SYNTAX_OCTET_STRING) ||
			(dhParameters.getSyntax() != SMIConstants.SYNTAX_OCTET_STRING)) {
			throw new UsmException("Set privacy failed: " +
					"usmDHParameters.0 or usmUserDHUserPrivKeyChange." + rowIndex.toString() + " do not exist.",
					UsmOperations.USM_USER_NOT_FOUND);
		}

		try {
			//////////////////////////////////////////
			// Compute a shared private key and ours //
			//////////////////////////////////////////
			DHParameters peerDHParams = DHParameters.getDHParametersFromBER((OctetString)dhParameters);
			KeyAgreement keyAgreement;
			KeyPair ourPublicKey = DHOperations.generatePublicKey(peerDHParams);
			keyAgreement = DHOperations.getInitializedKeyAgreement(ourPublicKey);
			// The shared secret comes from our new key pair and the agent's public value under the
			// agent's published DH parameters.
			byte[] sharedKey = DHOperations.computeSharedKey(keyAgreement, ((OctetString)peerPublicValueVariable).toByteArray(), peerDHParams);

			// Send public DH parameters and build Diffie Hellman privacy key
			OctetString ourPublicDHKey = DHOperations.derivePublicKey(ourPublicKey);
			OctetString peerPublicDHKey = (OctetString)peerPublicValueVariable;
			// build the key-exchange parameters
			OctetString ourKeyExchangePublicBER =
					new OctetString(peerPublicDHKey.getValue(), ourPublicDHKey.getValue());

			/////////////////////////////////////////////////////////
			// Request peer for private key change and final value //
			//
			pdu = pduFactory.createPDU(entity);
			vbs = new VariableBinding[1];
			vbs[0] = new VariableBinding();
			vbs[0].setOid(publicOID);
			vbs[0].setVariable(ourKeyExchangePublicBER);
			pdu.addAll(vbs);
			pdu.setType(PDU.SET);			// perform a SET request
			////////////////////////////////////////////////

			responseEvent = session.send(pdu, entity);
			response = responseEvent.getResponse();
			if (response == null) {
				// read new usmPublic value to check if SET was successful:
				pdu = pduFactory.createPDU(entity);
				vbs[0].setVariable(new Null());
				pdu.add(vbs[0]);
				pdu.setType(PDU.GET);

				responseEvent = session.send(pdu, entity);
				response = responseEvent.getResponse();
				if (response == null) {
					throw new TimeoutException("Timeout on getting usmUserDHUserPrivKeyChange." +
							rowIndex.toString() +
							" after failed privacy key change");
				}
				if (response.getErrorStatus() != PDU.noError) {
					throw new UsmException("Cannot get usmUserDHUserPrivKeyChange." +
							rowIndex.toString() + " after failed privacy key change: " +
							response.getErrorStatusText(), UsmOperations.USM_SNMP_ERROR, response.getErrorStatus());
				}

				OctetString newPublic = (OctetString)response.get(0).getVariable();
				// After a lost response the column is read back; if it still holds the agent's old
				// public value the SET was not applied.
				if (Arrays.equals(((OctetString)peerPublicValueVariable).toByteArray(), newPublic.getValue())) {
					throw new UsmException("Privacy key change failed for unknown reason.",
							UsmOperations.USM_KEY_CHANGE_FAILED);
				}
				// otherwise SET succeeded
				return true;
			}
			else if (response.getErrorStatus() == PDU.inconsistentValue) {
				return false;
			}
			else if (response.getErrorStatus() != SnmpConstants.SNMP_ERROR_SUCCESS) {
				throw new UsmException("Setting new privacy password failed: " +
						response.getErrorStatusText(), UsmOperations.USM_SNMP_ERROR, response.getErrorStatus());
			}

			// The derived key is returned only through privKey and is written only when the SET
			// succeeded.
			privKey.setValue(DHOperations.deriveKey(sharedKey, securityProtocol.getMaxKeyLength()));

			return true;
		} catch (IOException ex) {
			ex.printStackTrace();
			return false;
		} catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		}
	}

}
