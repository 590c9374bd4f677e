package com.lansadex.jdbc.sqlserver.tds;

import com.lansadex.jdbc.base.BaseData;
import com.lansadex.jdbc.base.BaseWarnings;
import com.lansadex.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.lansadex.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import com.lansadex.util.UtilException;
import com.lansadex.util.UtilTransliterator;
import com.lansadex.util.UtilVectorUnsynced;

import java.sql.SQLException;

/**
 * TDSRPCRequest is used to generate and transmit a TDS RPC request
 *
 * @see TDSRPCParameter
 * @see TDSConnection
 */
public class TDSRPCRequest extends TDSRequest {
	private static String footprint = "$Revision:   3.21.1.2  $";

	protected UtilVectorUnsynced baseParamSets;

	protected int maxPrecision;
	protected boolean sendStringParametersAsUnicode;
	protected int receiveStringParameterType;

	// The TDSRPCParameter objects of the current RPC
	protected UtilVectorUnsynced parameters;
	public UtilVectorUnsynced userParameters;
	public String procedureName = null;

	// Options given for the RPC
	protected int RPCOptions = 0;

	private int[] returnValueType;
	private int numReturnedParameters;

	/**
	 * Creates the request with message type 3; only the current RPC's parameter list and the user
	 * parameters start empty, and returnValueType is a one-slot array.
	 */
	public TDSRPCRequest(TDSConnection conn, SQLServerByteOrderedDataReader reader, SQLServerByteOrderedDataWriter writer) {
		super(conn, reader, writer, 3);
		parameters = new UtilVectorUnsynced();
		userParameters = new UtilVectorUnsynced();
		returnValueType = new int[1];
	}
	/**
	 * Clears the current RPC's parameters, name, options and result type, but not userParameters,
	 * so user parameters survive into the next call.
	 */
	public void reset() {
		parameters.removeAllElements();
		procedureName = null;
		RPCOptions = 0;
		resultType = 0;
	}
	
	/**
	 * Copies the user parameters into the current RPC in their stored order, which is the order
	 * they are written and the order output values are matched in.
	 */
	protected void addUserParametersToRPC() {
		for (int i = 0; i < userParameters.size(); i++) {
			addRPCParameter((TDSRPCParameter)userParameters.get(i));
		}
	}
	protected void addUserParameter(TDSRPCParameter param) {
		userParameters.addElement(param);
	}
	public UtilVectorUnsynced getUserParameters() {
		return userParameters;
	}
	
	// Writes the RPC name, options and parameters; procedureName is cleared afterwards
	public void encodeRPCCall(boolean processLast) throws SQLException {
		try {
			conn.setMessageType(messageType);

			// unless processLast is set, write the 0x80 separator byte first
			if (!processLast)
				writer.writeInt8((byte) 0x80);

			// Name length in characters, then the name as UCS-2
			writer.writeInt16(procedureName.length());
			writer.writeStringAsUCS2(procedureName);

			writer.writeInt16(RPCOptions);

			// Write the parameter images
			int nParams = parameters.size();
			for (int i = 0; i < nParams; i++) {
				((TDSRPCParameter) parameters.elementAt(i)).write(conn, writer);
			}

			// reset the procedure name; the parameters are kept
			procedureName = null;
		} catch (UtilException e) {
			throw conn.exceptions.getException(e);
		}
	}

	public void addRPCToBatch(String procName, int options) {
		procedureName = procName;
		RPCOptions = options;
		parameters.removeAllElements();
	}

	public void addRPCParameter(TDSRPCParameter p) {
		parameters.addElement(p);
	}

	public void removeLastRPCFromBatch() {
		procedureName = null;
	}
	
	/**
	 * index is 1-based and counts only output parameters: with parameters [in, out, in, out],
	 * index 2 returns the fourth element. Zero, a negative index or one past the last output gives
	 * null.
	 */
	public TDSRPCParameter getOutputParam(int index) {
		int count = 0;
		TDSRPCParameter p;
		for (int i = 0; i < parameters.size(); i++) {
			p = (TDSRPCParameter)parameters.elementAt(i);
			if (p.isOutput) {
				count++;
				if (count == index) return p;
			}
		}
		return null;
	}

	/**
	 * Same 1-based output-only counting as getOutputParam, but over userParameters instead of the
	 * current RPC's list.
	 */
	public TDSRPCParameter getUserOutputParam(int index) {
		int count = 0;
		TDSRPCParameter p;
		for (int i = 0; i < userParameters.size(); i++) {
			p = (TDSRPCParameter)userParameters.elementAt(i);
			if (p.isOutput) {
				count++;
				if (count == index) return p;
			}
		}
		return null;
	}

	// Store all of the return values coming back from the RPC into the appropriate
	// TDSRPCParameter object
	void processReturnValue() throws SQLException {
		try {
			// Token length; it is only used to skip the token when the status byte is nonzero,
			// discarding dataLen - 1 bytes because that byte is already consumed.
			short dataLen = reader.readInt16();

			if (reader.readInt8() != 0) {
				// skip the rest of this token
				reader.readAndDiscardBytes(dataLen - 1);
				return;
			}

			// These five bytes are read and discarded so the type byte is next.
			reader.readInt8();
			reader.readInt16();
			reader.readInt16();

			// The type decides which length, precision and scale bytes follow
			byte type = reader.readInt8();

			int length = 0;
			// maximum size of a variable column, or the precision of a decimal
			int maxLength = 0;
			short scale = 0;
			// Each branch must consume exactly the type-info bytes for its type, otherwise every
			// later read in the reply is misaligned. Unknown types raise error 7005 with the
			// type's name rather than guess a layout.
			switch (type) {
				case (byte) 0xA5:
				case (byte) 0xA7:
				case (byte) 0xAD:
				case (byte) 0xAF:
				case (byte) 0xE7:
				case (byte) 0xEF:
					maxLength = reader.readUnsignedInt16();
					break;
				case 0x24:
				case 0x26:
				case 0x68:
				case 0x6D:
				case 0x6F:
					reader.readUnsignedInt8();
					break;
				case 0x30:
				case 0x32:
				case 0x34:
				case 0x38:
				case 0x3D:
				case 0x3E:
				case 0x7F:
					break;
				case 0x6A:
				case 0x6C:
					reader.readUnsignedInt8();
					maxLength = reader.readUnsignedInt8();
					scale = reader.readUnsignedInt8();
					break;
				case 0x6E:
					// This type carries no scale byte, so a fixed scale of 4 is used.
					scale = 4;
					reader.readUnsignedInt8();
					break;
				default:
					// do not know how to read the data in units of this type
					String args[] = new String[1];
					args[0] = getNameOfUnhandledDataType(type);
					throw conn.exceptions.getException(7005, args);
			}

			UtilTransliterator translit = null;
			// At TDS version 2 the four long string types carry a 5-byte collation that must be
			// consumed; only 0xA7 and 0xAF use it to pick a transliterator. Otherwise those two
			// types use the connection's non-Unicode transliterator.
			if (conn.getTDSVersion() == 2) {
				// 5-byte collation
				byte[] collation = new byte[5];
				switch (type) {
					case (byte) 0xA7 :
					case (byte) 0xAF :
						reader.readBytes(collation, 0, 5);
						// Map collation to code page.
						translit = conn.getTransliteratorForCodePage(conn.mapCollationToCodePage(collation));
						break;
					case (byte) 0xE7 :
					case (byte) 0xEF :
						// read and discard the collation
						reader.readBytes(collation, 0, 5);
						break;
				}
			}
			else {
				if (type == (byte) 0xAF || type == (byte) 0xA7) 
					translit = conn.nonUnicodeTransliterator;
			}

			// pull off the next param
			TDSRPCParameter p = getOutputParam(++numReturnedParameters);
			if (p != null) {
				getReturnedValue(p.data, type, translit, maxLength, scale, false, 0);
			}
			else {
				// no matching output parameter: read the value and discard it
				getReturnedValue(new BaseData(), type, translit, maxLength, scale, false, 0);
			}
		} catch (UtilException e) {
			throw conn.exceptions.getException(e);
		}
	}

	public void submitRequest() throws SQLException {
		try {
			clearReplyChannel();

			// submitting the request involves writing the header, and sending the appropriate
			// byte buffers representing the parameters
			synchronized (conn) {
				// Finish off this RPC/packet
				if (procedureName != null) {
					// Passing true leaves out the 0x80 separator byte.
					encodeRPCCall(true);
				}

				writer.send();
			}

			// read the reply
			receive();

			// Let getParameter know that if we request one, it comes from the
			// start of the param list
			numReturnedParameters = 0;

			// reset the return value
			returnStatus = 0;
		} catch (UtilException e) {
			throw conn.exceptions.getException(e);
		}
	}

	public boolean processReplyToken(byte token, BaseWarnings warnings)
		throws SQLException {
		switch (token) {

			// Return-value tokens are handled here; every other token goes to TDSRequest.
			case (byte) 0xAC :

				processReturnValue();
				return true;

			default :

				// let the parent handle tokens we don't understand
				return super.processReplyToken(token, warnings);
		}
	}

	public int getReturnStatus() {
		return returnStatus;
	}
}
